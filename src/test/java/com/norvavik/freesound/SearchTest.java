/*
 * Drives the app's search screens and checks what they show: result names, toolbar titles, the
 * first row's fields and every field of the sound details screen. Two tests edit rows in the app's
 * SQLite database and then repeat a step, so a changed value on screen proves that the step read
 * the stored copy instead of asking the server. The last test also writes search_queries rows of
 * different ages to check how loadSearchQuery and clearSearchQueries treat them.
 */
package com.norvavik.freesound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;

/**
 * Jobs 2 (quick search), 3 (saved filter), 7 (sound details) and 9 (user, pack and similar
 * searches), and the search cache.
 */
public class SearchTest extends AppCase {

    <T extends View> T sound(int id) {
        // Generic so that callers assign the found view to its real type without a cast, as
        // description does in longDescriptionIsCutUntilTapped.
        return await(SoundFragment.class, id);
    }

    String text(int id) {
        return ((TextView) sound(id)).getText().toString();
    }

    @Test
    public void quickSearchListsMatchesOrNothingFound() throws Exception {
        start();
        quickSearch("piano");
        assertEquals(List.of("Grand piano C4.wav", "Upright piano chord.mp3"), results());
        assertEquals("piano", activity.mToolbar.getTitle().toString());
        // Asks the adapter for the first row directly, with no parent, to read its username and
        // duration fields without depending on the list's layout.
        View row = ((ListView) activity.findViewById(R.id.lvResults)).getAdapter().getView(0, null, null);
        assertEquals("bob", ((TextView) row.findViewById(R.id.tvUsername)).getText().toString());
        assertEquals("0:04.250", ((TextView) row.findViewById(R.id.tvDuration)).getText().toString());

        back();
        quickSearch("zebra");
        assertEquals(List.of(), results());
        // With no match the list stays empty and the tvEmpty text in the top fragment's view is
        // shown instead.
        assertEquals(View.VISIBLE, top().getView().findViewById(R.id.tvEmpty).getVisibility());

        back();
        // The ampersand must reach ApiServer as part of the query text rather than split the
        // parameters; the server splits the text on non-word characters into rain and thunder and
        // keeps only sounds holding both.
        quickSearch("rain & thunder");
        assertEquals(List.of("Heavy rain storm.flac"), results());
    }

    @Test
    public void savedFilterListsItsResults() throws Exception {
        start();
        clickRow(activity.findViewById(R.id.lvFilters), 3);
        assertEquals(List.of("Morning birds.wav"), results());
        assertEquals("Birds", activity.mToolbar.getTitle().toString());
    }

    @Test
    public void soundDetailsShowAndComeFromCacheTheSecondTime() throws Exception {
        start();
        open("grand");
        assertEquals("Grand piano C4.wav", activity.mToolbar.getTitle().toString());
        assertEquals("bob", text(R.id.tVusername));
        assertEquals("Creative Commons 0", text(R.id.tVlicense));
        assertEquals("WAV", text(R.id.tVtype));
        assertEquals("0.74 MB", text(R.id.tVfilesize));
        assertEquals("0:04.250", text(R.id.tVduration));
        assertEquals("44100 Hz", text(R.id.tVsamplerate));
        assertEquals("2/16", text(R.id.tVchannels_depth));
        assertEquals("900", text(R.id.tVdownloads));
        assertEquals("4.80/30", text(R.id.tVrating));
        assertEquals("2016-01-21 14:00:00", text(R.id.tVcreated));
        assertEquals("Middle C on a grand piano, soft touch.", text(R.id.tVDescription));
        // Both show with the default settings; SettingsTest checks that turning the waveform
        // setting off hides imageFrame.
        assertEquals(View.VISIBLE, sound(R.id.imageFrame).getVisibility());
        assertEquals(View.VISIBLE, sound(R.id.btnPackSounds).getVisibility());

        // Edits the stored details of sound 4, the grand piano, in place; had reopening fetched
        // from the server, the description would still end in soft touch.
        SQLiteDatabase db = new DBHelper(activity).getWritableDatabase();
        db.execSQL("UPDATE sound SET sound_data = replace(sound_data, 'soft touch', 'from the cache') WHERE sound_id = ?",
            new Object[]{4});
        back();
        clickRow(activity.findViewById(R.id.lvResults), 0);
        assertEquals("Middle C on a grand piano, from the cache.", text(R.id.tVDescription));
    }

    @Test
    public void longDescriptionIsCutUntilTapped() throws Exception {
        start();
        open("roof");
        TextView description = sound(R.id.tVDescription);
        // The cut text is 101 characters long, counting the ellipsis that ends it.
        assertEquals(101, description.getText().length());
        assertTrue(description.getText().toString().endsWith("\u2026"));
        click(description);
        assertTrue(description.getText().toString().endsWith("windows closed."));
        assertEquals(View.VISIBLE, sound(R.id.btnSimilarSounds).getVisibility());
    }

    @Test
    public void userPackAndSimilarButtonsListTheirSounds() throws Exception {
        start();
        open("grand");

        // Each button opens a result list with its own toolbar title, and back() returns to the
        // details so that the next button can be found.
        click(sound(R.id.btnUserSounds));
        assertEquals("Sounds from bob", activity.mToolbar.getTitle().toString());
        assertEquals(List.of("Grand piano C4.wav", "Upright piano chord.mp3", "Thunder clap.wav"), results());
        back();
        click(sound(R.id.btnPackSounds));
        assertEquals("Pack of Grand-piano-C4", activity.mToolbar.getTitle().toString());
        assertEquals(List.of("Grand piano C4.wav", "Upright piano chord.mp3"), results());
        back();
        click(sound(R.id.btnSimilarSounds));
        assertEquals(List.of("Upright piano chord.mp3"), results());
    }

    @Test
    public void searchRepliesAreReusedForTwoHours() throws Exception {
        start();
        quickSearch("thunder");
        assertEquals(List.of("Heavy rain storm.flac", "Thunder clap.wav"), results());
        DBHelper helper = new DBHelper(activity);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Renames the sound inside every stored reply, so Kept clap can only appear if the reply
        // is read from the database.
        db.execSQL("UPDATE search_queries SET search_query = replace(search_query, 'Thunder clap', 'Kept clap')");
        back();
        click(activity.findViewById(R.id.btnSearch));
        assertEquals(List.of("Heavy rain storm.flac", "Kept clap.wav"), results());

        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.DAY_OF_YEAR);
        db = helper.getWritableDatabase();
        // Rows are query, day of year, minute of day and reply; old is two days back and yesterday
        // one day back, both stamped at minute 0, and today is stamped with the current minute.
        db.execSQL("INSERT INTO search_queries VALUES (?, ?, ?, ?)", new Object[]{"old", today - 2, 0, "{}"});
        db.execSQL("INSERT INTO search_queries VALUES (?, ?, ?, ?)", new Object[]{"yesterday", today - 1, 0, "{}"});
        db.execSQL("INSERT INTO search_queries VALUES (?, ?, ?, ?)", new Object[]{"today", today,
            now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE), "{}"});
        // A reply from two days back gives the empty string, while today's row from this minute is
        // returned as stored.
        assertEquals("", helper.loadSearchQuery("old"));
        assertEquals("{}", helper.loadSearchQuery("today"));
        // Clearing drops yesterday's row but keeps today's fresh one.
        helper.clearSearchQueries();
        assertEquals("", helper.loadSearchQuery("yesterday"));
        assertEquals("{}", helper.loadSearchQuery("today"));
    }
}
