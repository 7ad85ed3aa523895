/*
 * Runs FreesoundClient against ApiServer, started once for the class on a local port, and checks
 * search filters, sorting and paging, sound parsing, the pack, similar and bookmark lists, sign-in
 * and the client's error results. Replies become lists of sound ids through ids(), which reads
 * each result with SearchResult and Sound, so every id list also checks that parsing. The last two
 * tests need no server: they pin how SearchResult treats bad or uncounted replies and how
 * SearchQuery writes its query string and restores it from its text form.
 */
package org.valmevan.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.ApiServer;

/**
 * FreesoundClient against the API stand-in, and the rules of SearchQuery and SearchResult.
 */
public class ApiTest {
    /**
     * ApiServer's page keeps only these fields in each result, and ids() needs id among them.
     */
    static final String[] FIELDS = {"id", "name", "type", "duration", "filesize", "samplerate", "username"};
    static FreesoundClient client;

    @BeforeClass
    public static void startApi() throws Exception {
        ApiServer.start();
        client = new FreesoundClient("key");
    }

    static List<Integer> ids(String reply) {
        SearchResult result = new SearchResult(reply);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < result.length(); i++)
            ids.add(new Sound(result.get(i)).id());
        return ids;
    }

    static List<Integer> search(SearchQuery query) {
        return ids(client.searchSounds(query.formQuery(), FIELDS));
    }

    @Test
    public void searchAppliesEveryFilterTermAndSort() {
        SearchQuery query = new SearchQuery();
        query.setQuery("rain");
        query.setType("wav");
        assertEquals(List.of(1), search(query));

        query = new SearchQuery();
        query.setLicense("Creative Commons 0");
        query.setRating("4.5");
        assertEquals(List.of(4), search(query));

        query = new SearchQuery();
        query.addTag("storm");
        query.setDuration("10");
        // The duration is an upper bound, so this asks for storm sounds of 10 or less.
        assertEquals(List.of(8), search(query));

        query = new SearchQuery();
        query.setPack("Rain Pack");
        query.setFileSize("1000000");
        query.setSampleRate("44100");
        assertEquals(List.of(3), search(query));

        query = new SearchQuery();
        query.setUserName("bob");
        query.setSort("Downloads Desc");
        // Sorted by download count, most first; the server reads downloads as the num_downloads
        // field.
        assertEquals(List.of(4, 8, 5), search(query));

        query = new SearchQuery();
        query.setDescription("forest");
        // Any and Any License must add no type or license term, or the server would demand a sound
        // whose type is literally any.
        query.setType("Any");
        query.setLicense("Any License");
        query.setSort("Score");
        assertEquals(List.of(6), search(query));

        query = new SearchQuery();
        query.setQuery("piano");
        query.setSoundsPerPage(1);
        SearchResult page = new SearchResult(client.searchSounds(query.formQuery(), FIELDS));
        // One result per page out of two matches; the server's page gives a next URL with page=2
        // because 1 times 1 is less than 2.
        assertEquals(1, page.length());
        assertEquals(2, page.numResults());
        assertTrue(page.next().contains("page=2"));
    }

    @Test
    public void soundPackSimilarAndBookmarksParse() throws Exception {
        Sound sound = new Sound(client.sound(2));
        assertTrue(sound.isValid());
        assertEquals("Heavy rain storm.flac", sound.name());
        assertEquals(700f, sound.duration(), 0);
        assertEquals(48000f, sound.sampleRate(), 0);
        assertEquals(24, sound.depth());
        assertEquals("http://creativecommons.org/publicdomain/zero/1.0/", sound.license());
        assertTrue(sound.previewHQ().endsWith("/previews/2-hq.mp3"));
        assertTrue(sound.imageHQ().endsWith("_m.png"));

        assertEquals(List.of(1, 2, 3), ids(client.searchPack(sound.pack(), FIELDS)));
        // Ordered by how many tags each sound shares with sound 2, most first; sound 2 itself
        // never counts a shared tag, so it is not listed.
        assertEquals(List.of(8, 1, 3), ids(client.searchSimilarSounds(sound.similarSounds(), FIELDS)));
        // With no fields list the ids are expected to be the same, as the server then returns
        // whole sounds.
        assertEquals(List.of(1, 2, 3), ids(client.searchPack(sound.pack(), null)));
        assertEquals(List.of(8, 1, 3), ids(client.searchSimilarSounds(sound.similarSounds(), null)));
        // Both of alice's categories, merged into one page.
        assertEquals(List.of(4, 6, 8), ids(client.searchBookmarks("alice", FIELDS)));
    }

    @Test
    public void refusedCodeGivesStatusAndGoodCodeAToken() throws Exception {
        JSONObject refused = client.auth("mallory");
        // ApiServer answers 400 with a detail for a code that names no catalogue user.
        assertEquals("Error 400 Bad Request", refused.getString(FreesoundClient.STATUS));
        assertEquals(400, refused.getInt(FreesoundClient.STATUS_CODE));
        assertFalse(refused.getString(FreesoundClient.DETAIL).isEmpty());

        // bob is a catalogue user, so his name works as the code and the token maps to him.
        JSONObject granted = client.auth("bob");
        assertFalse(granted.has(FreesoundClient.STATUS));
        String token = granted.getString("access_token");
        JSONObject me = client.getUser(token);
        assertEquals("bob", new User(me).username());
        assertEquals(3, new User(me).numsounds());
    }

    @Test
    public void clientErrorPathsGiveNullInvalidOrDetail() throws Exception {
        assertFalse(new Sound(client.sound(999)).isValid());
        assertNull(client.auth(null));
        // An unknown bearer token passes the header check but maps to no user, so the user
        // endpoint gets 401 with the detail Invalid token.
        assertEquals("Invalid token.", client.getUser("forged").getString(FreesoundClient.DETAIL));
        assertFalse(new User(client.getUser("forged")).isValid());
        assertTrue(new JSONObject(client.addBookmark(1, "forged")).has(FreesoundClient.DETAIL));
        assertNull(client.searchBookmarks("carol", FIELDS));
        assertEquals("{}", client.searchBookmarks("nobody", FIELDS));
    }

    @Test
    public void searchResultReadsPagesAndNothingWithoutCount() {
        SearchResult broken = new SearchResult("not json");
        assertEquals(0, broken.length());
        assertNull(broken.next());
        SearchResult uncounted = new SearchResult("{\"count\": 0, \"next\": null, \"results\": [{\"id\": 1}]}");
        assertEquals(1, uncounted.length());
        // Length follows the results array, but with a count of 0 get is expected to give null
        // even for an entry that exists.
        assertNull(uncounted.get(0));
    }

    @Test
    public void formQueryWritesTermsAndParseRestoresThem() {
        SearchQuery query = new SearchQuery();
        query.setQuery("rain");
        query.setType("wav");
        query.setLicense("Attribution");
        query.addTag("roof");
        query.addTag("water");
        query.setSampleRate("44100");
        query.setDuration("30");
        query.setPack("Rain Pack");
        query.setFileSize("1000");
        query.setRating("3");
        query.setUserName("a b");
        query.setDescription("tin");
        query.setSort("Duration (Long First)");
        // Spaces between terms are written %20, spaces inside ranges and the quoted pack name are
        // +, and once decoded the ranges read [* TO 30] for duration and file size and [3 TO *]
        // for rating; Duration (Long First) becomes duration_long_first and page_size defaults to
        // 50.
        String expected = "query=rain&filter=type:wav%20license:%22Attribution%22%20tag:%22roof%22"
            + "%20tag:%22water%22%20samplerate:44100%20duration:%5B*+TO+30%5D"
            + "%20pack_tokenized:%22Rain+Pack%22%20filesize:%5B*+TO+1000%5D%20avg_rating:%5B3+TO+*%5D"
            + "%20username:a%20b%20description:tin&sort=duration_long_first&page_size=50";
        assertEquals(expected, query.formQuery());
        assertEquals(expected, SearchQuery.parse(query.toString()).formQuery());
        // Unparsable text gives an empty query with the default page size.
        assertEquals("query=&page_size=50", SearchQuery.parse("not json").formQuery());
    }
}
