/*
 * Stand-in for the sound-search web API, which can't be reached here: a small working server on
 * 127.0.0.1 (the JDK's com.sun.net.httpserver) for the requests the app sends. It searches,
 * serves and bookmarks the sounds of its catalogue (stubs/api/catalogue.json), and its token
 * exchange stands in for the sign-in service: a code that names a catalogue user gets a token
 * for that user. Tests and the start command run it in-process; start() points the app's API
 * setting, the JVM property "valmevan.api", at it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
    private static ApiServer sServer;

    /**
     * One filter term: a field, then a quoted value, a [from TO to] range or a plain word.
     */
    private static final Pattern TERM = Pattern.compile("(\\w+):(\"[^\"]*\"|\\[[^\\]]*\\]|\\S+)");

    public final String root;
    public final String base;
    private final JSONObject mCatalogue;
    private final List<JSONObject> mSounds = new ArrayList<>();
    /**
     * Access token to user name.
     */
    private final Map<String, String> mTokens = new ConcurrentHashMap<>();

    /**
     * Starts the server once and points the app's API setting at it.
     */
    public static synchronized ApiServer start() throws IOException, JSONException {
        if (sServer == null) {
            sServer = new ApiServer();
            System.setProperty("valmevan.api", sServer.base);
        }
        return sServer;
    }

    private ApiServer() throws IOException, JSONException {
        mCatalogue = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/api/catalogue.json")),
            StandardCharsets.UTF_8));
        JSONArray sounds = mCatalogue.getJSONArray("sounds");
        for (int i = 0; i < sounds.length(); i++)
            mSounds.add(sounds.getJSONObject(i));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        root = "http://127.0.0.1:" + server.getAddress().getPort();
        base = root + "/apiv2";
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = params(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/images/")) {
                // Any path under /images/, waveform or avatar, gets a plain one-colour PNG whose
                // colour comes from the path's hash, where the real API serves a drawn waveform or
                // the user's picture.
                send(ex, 200, "image/png", png(path.hashCode()));
                return;
            }
            if (path.equals("/apiv2/oauth2/access_token/")) {
                token(ex);
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null) {
                reply(ex, 401, detail("Authentication credentials were not provided."));
                return;
            }
            String user = auth.startsWith("Bearer ") ? mTokens.get(auth.substring(7)) : null;
            Matcher m;

            if (path.equals("/apiv2/search/text/")) {
                List<JSONObject> found = new ArrayList<>();
                // Every query word must occur as a plain substring of the name, the tags array's
                // JSON text or the description; the real service ranks full-text matches, so its
                // results and their order can differ.
                String[] words = params.getOrDefault("query", "").trim().toLowerCase().split("\\W+");
                for (JSONObject sound : mSounds) {
                    if (hasWords(sound, words) && matches(sound, params.getOrDefault("filter", "")))
                        found.add(sound);
                }
                sort(found, params.get("sort"));
                reply(ex, 200, page(found, params, ex));
            } else if ((m = match("/apiv2/sounds/(\\d+)/", path)) != null) {
                reply(ex, 200, render(sound(m)));
            } else if ((m = match("/apiv2/sounds/(\\d+)/similar/", path)) != null) {
                reply(ex, 200, page(similar(sound(m)), params, ex));
            } else if ((m = match("/apiv2/packs/(\\d+)/", path)) != null) {
                reply(ex, 200, pack(Integer.parseInt(m.group(1))).put("url", base + "/packs/" + m.group(1) + "/"));
            } else if ((m = match("/apiv2/packs/(\\d+)/sounds/", path)) != null) {
                reply(ex, 200, page(packSounds(pack(Integer.parseInt(m.group(1))).getInt("id")), params, ex));
            } else if ((m = match("/apiv2/users/([^/]+)/bookmark_categories/", path)) != null) {
                reply(ex, 200, categories(m.group(1)));
            } else if ((m = match("/apiv2/users/([^/]+)/bookmark_categories/(\\d+)/sounds/", path)) != null) {
                JSONArray ids = categoryList(m.group(1)).getJSONObject(Integer.parseInt(m.group(2)))
                    .getJSONArray("sounds");
                List<JSONObject> sounds = new ArrayList<>();
                for (int i = 0; i < ids.length(); i++)
                    sounds.add(sound(ids.getInt(i)));
                reply(ex, 200, page(sounds, params, ex));
            } else if (path.equals("/apiv2/oauth2/logout_and_authorize/")) {
                // Only a fixed page comes back: no token is removed from mTokens and no sign-in
                // form follows, unlike the real service.
                send(ex, 200, "text/html", "<html><body>Signed out</body></html>".getBytes(StandardCharsets.UTF_8));
            } else if (user == null) {
                reply(ex, 401, detail("Invalid token."));
            } else if (path.equals("/apiv2/me/")) {
                reply(ex, 200, me(user));
            } else if ((m = match("/apiv2/sounds/(\\d+)/bookmark/", path)) != null) {
                // A POST files the sound in the user's first category and never reads the request
                // body, so a name or category sent with it is ignored, where the real API can take
                // them.
                if ("POST".equals(ex.getRequestMethod()))
                    reply(ex, 200, bookmark(user, sound(m)));
                else
                    reply(ex, 405, detail("Method \"" + ex.getRequestMethod() + "\" not allowed."));
            } else if ((m = match("/apiv2/sounds/(\\d+)/download/", path)) != null) {
                JSONObject sound = sound(m);
                // The body is zero bytes, as many as filesize but at most 4096, not the audio file
                // the real API sends; a filesize of 0 sends no body at all.
                send(ex, 200, "audio/" + sound.getString("type"), new byte[Math.min(sound.getInt("filesize"), 4096)]);
            } else if ((m = match("/apiv2/packs/(\\d+)/download", path)) != null) {
                // The zip's entries are empty rather than the pack's audio files.
                send(ex, 200, "application/zip", zip(packSounds(pack(Integer.parseInt(m.group(1))).getInt("id"))));
            } else {
                reply(ex, 404, detail("Not found."));
            }
        } catch (NotFound e) {
            reply(ex, 404, detail("Not found."));
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, detail(String.valueOf(e)));
        }
    }

    /**
     * The token exchange: a form with the client's id and secret and a code. A code that names a
     * catalogue user gets a new token for that user; any other is refused.
     */
    private void token(HttpExchange ex) throws IOException, JSONException {
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, String> form = params(new String(body, StandardCharsets.UTF_8));
        // Only a POST with a non-empty client_secret passes; neither the secret's value nor
        // client_id is checked, unlike the real service.
        if (!"POST".equals(ex.getRequestMethod()) || form.getOrDefault("client_secret", "").isEmpty()) {
            reply(ex, 401, new JSONObject().put("error", "invalid_client").put("detail", "Client not accepted."));
        } else if (!mCatalogue.getJSONObject("users").has(form.getOrDefault("code", ""))) {
            reply(ex, 400, new JSONObject().put("error", "invalid_grant").put("detail", "Invalid authorization code."));
        } else {
            String token = UUID.randomUUID().toString();
            // Tokens last as long as the server runs; the expires_in in the reply is not enforced.
            mTokens.put(token, form.get("code"));
            reply(ex, 200, new JSONObject().put("access_token", token).put("token_type", "Bearer")
                .put("expires_in", 86400).put("refresh_token", UUID.randomUUID().toString())
                .put("scope", "read write"));
        }
    }

    private static boolean hasWords(JSONObject sound, String[] words) {
        String text = (sound.optString("name") + " " + sound.optJSONArray("tags") + " "
            + sound.optString("description")).toLowerCase();
        for (String word : words) {
            if (!text.contains(word)) return false;
        }
        return true;
    }

    /**
     * The filter, URL-decoded once, holds terms such as license:"Attribution"; ranges are
     * [from TO to] with * for no bound.
     */
    private boolean matches(JSONObject sound, String filter) throws JSONException {
        Matcher m = TERM.matcher(filter);
        while (m.find()) {
            String field = m.group(1);
            String value = m.group(2).replace("\"", "").toLowerCase();
            Object actual = !field.equals("pack_tokenized") ? sound.opt(field.equals("tag") ? "tags" : field)
                : sound.has("pack") ? pack(sound.getInt("pack")).getString("name") : null;
            if (actual == null) return false;

            boolean ok;
            if (value.startsWith("[")) {
                String[] range = value.substring(1, value.length() - 1).split(" to ");
                double number = Double.parseDouble(actual.toString());
                ok = (range[0].equals("*") || number >= Double.parseDouble(range[0]))
                    && (range[1].equals("*") || number <= Double.parseDouble(range[1]));
            } else if (actual instanceof JSONArray) {
                ok = actual.toString().toLowerCase().contains("\"" + value + "\"");
            } else if (actual instanceof Number) {
                ok = ((Number) actual).doubleValue() == Double.parseDouble(value);
            } else if (field.equals("description")) {
                ok = actual.toString().toLowerCase().contains(value);
            } else {
                ok = actual.toString().equalsIgnoreCase(value);
            }
            if (!ok) return false;
        }
        return true;
    }

    /**
     * sort is score (the catalogue's order) or field_asc / field_desc; downloads and rating name
     * num_downloads and avg_rating.
     */
    private static void sort(List<JSONObject> sounds, String sort) {
        if (sort == null || sort.equals("score")) return;
        int cut = sort.lastIndexOf('_');
        String field = sort.substring(0, cut);
        String key = field.equals("downloads") ? "num_downloads" : field.equals("rating") ? "avg_rating" : field;
        Comparator<JSONObject> order = Comparator.comparing(sound -> {
            Object value = sound.opt(key);
            return value instanceof Number ? String.format("%020.4f", ((Number) value).doubleValue())
                : String.valueOf(value);
        });
        sounds.sort(sort.endsWith("_desc") ? order.reversed() : order);
    }

    /**
     * One page of sounds (page_size, page) with only the requested fields, and the URLs of the
     * pages around it.
     */
    private JSONObject page(List<JSONObject> sounds, Map<String, String> params, HttpExchange ex)
        throws JSONException {
        int size = Integer.parseInt(params.getOrDefault("page_size", "15"));
        int page = Integer.parseInt(params.getOrDefault("page", "1"));
        String[] fields = params.containsKey("fields") ? params.get("fields").split(",") : null;
        JSONArray results = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(page * size, sounds.size()); i++) {
            JSONObject sound = render(sounds.get(i));
            if (fields != null) {
                JSONObject some = new JSONObject();
                for (String field : fields)
                    some.putOpt(field, sound.opt(field));
                sound = some;
            }
            results.put(sound);
        }
        String url = root + ex.getRequestURI().getRawPath() + "?"
            + String.valueOf(ex.getRequestURI().getRawQuery()).replaceAll("&?page=\\d+", "") + "&page=";
        return new JSONObject().put("count", sounds.size())
            .put("next", page * size < sounds.size() ? url + (page + 1) : JSONObject.NULL)
            .put("previous", page > 1 ? url + (page - 1) : JSONObject.NULL)
            .put("results", results);
    }

    /**
     * A sound as the API shows it: licence URL, preview and waveform URLs, pack and similar-sounds
     * URLs.
     */
    private JSONObject render(JSONObject sound) throws JSONException {
        JSONObject out = new JSONObject(sound.toString());
        int id = sound.getInt("id");
        out.put("license", mCatalogue.getJSONObject("licenses").getString(sound.getString("license")));
        out.put("previews", new JSONObject()
            .put("preview-hq-mp3", root + "/previews/" + id + "-hq.mp3")
            .put("preview-lq-mp3", root + "/previews/" + id + "-lq.mp3"));
        out.put("images", new JSONObject()
            .put("waveform_m", root + "/images/waveform/" + id + "_m.png")
            .put("waveform_l", root + "/images/waveform/" + id + "_l.png"));
        out.put("pack", sound.has("pack") ? base + "/packs/" + sound.getInt("pack") + "/" : JSONObject.NULL);
        out.put("similar_sounds", base + "/sounds/" + id + "/similar/");
        return out;
    }

    /**
     * The other sounds that share a tag with sound, most shared tags first.
     */
    private List<JSONObject> similar(JSONObject sound) {
        // Similarity here is counting shared tags, where the real API compares the audio itself,
        // so which sounds come back and their order can differ.
        List<JSONObject> found = new ArrayList<>();
        Map<JSONObject, Integer> shared = new HashMap<>();
        JSONArray tags = sound.optJSONArray("tags");
        for (JSONObject other : mSounds) {
            int count = 0;
            for (int i = 0; i < tags.length() && other != sound; i++) {
                if (other.optJSONArray("tags").toString().contains("\"" + tags.optString(i) + "\""))
                    count++;
            }
            if (count > 0) {
                found.add(other);
                shared.put(other, count);
            }
        }
        found.sort(Comparator.comparing(shared::get).reversed());
        return found;
    }

    private JSONObject pack(int id) throws JSONException {
        JSONArray packs = mCatalogue.getJSONArray("packs");
        for (int i = 0; i < packs.length(); i++) {
            if (packs.getJSONObject(i).getInt("id") == id)
                return new JSONObject(packs.getJSONObject(i).toString()).put("num_sounds", packSounds(id).size());
        }
        throw new NotFound();
    }

    private List<JSONObject> packSounds(int pack) {
        List<JSONObject> sounds = new ArrayList<>();
        for (JSONObject sound : mSounds) {
            if (sound.optInt("pack") == pack) sounds.add(sound);
        }
        return sounds;
    }

    private JSONArray categoryList(String user) throws JSONException {
        JSONObject all = mCatalogue.getJSONObject("bookmark_categories");
        if (!all.has(user)) throw new NotFound();
        return all.getJSONArray(user);
    }

    private JSONObject categories(String user) throws JSONException {
        JSONArray results = new JSONArray();
        synchronized (mCatalogue) {
            JSONArray list = categoryList(user);
            for (int i = 0; i < list.length(); i++) {
                String url = base + "/users/" + user + "/bookmark_categories/" + i + "/";
                results.put(new JSONObject().put("name", list.getJSONObject(i).getString("name"))
                    .put("url", url).put("num_sounds", list.getJSONObject(i).getJSONArray("sounds").length())
                    .put("sounds", url + "sounds/"));
            }
        }
        return new JSONObject().put("count", results.length()).put("next", JSONObject.NULL)
            .put("previous", JSONObject.NULL).put("results", results);
    }

    /**
     * Adds the sound to the user's first bookmark category, made when the user has none.
     */
    private JSONObject bookmark(String user, JSONObject sound) throws JSONException {
        synchronized (mCatalogue) {
            JSONArray list = categoryList(user);
            if (list.length() == 0)
                list.put(new JSONObject().put("name", "Bookmarks").put("sounds", new JSONArray()));
            JSONObject category = list.getJSONObject(0);
            JSONArray ids = category.getJSONArray("sounds");
            boolean has = false;
            for (int i = 0; i < ids.length(); i++)
                has |= ids.getInt(i) == sound.getInt("id");
            if (!has) ids.put(sound.getInt("id"));
            return detail("Bookmarked " + sound.getString("name") + " in " + category.getString("name") + ".");
        }
    }

    private JSONObject me(String user) throws JSONException {
        int sounds = 0;
        for (JSONObject sound : mSounds) {
            if (sound.getString("username").equals(user)) sounds++;
        }
        int packs = 0;
        JSONArray all = mCatalogue.getJSONArray("packs");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("username").equals(user)) packs++;
        }
        JSONObject info = mCatalogue.getJSONObject("users").getJSONObject(user);
        String avatar = root + "/images/avatar/" + user;
        return new JSONObject().put("username", user).put("about", info.getString("about"))
            .put("date_joined", info.getString("date_joined")).put("num_sounds", sounds)
            .put("num_packs", packs).put("num_posts", info.getInt("num_posts"))
            .put("num_comments", info.getInt("num_comments"))
            .put("avatar", new JSONObject().put("small", avatar + "_s.png")
                .put("medium", avatar + "_m.png").put("large", avatar + "_l.png"));
    }

    private JSONObject sound(Matcher m) throws JSONException {
        return sound(Integer.parseInt(m.group(1)));
    }

    private JSONObject sound(int id) {
        for (JSONObject sound : mSounds) {
            if (sound.optInt("id") == id) return sound;
        }
        throw new NotFound();
    }

    /**
     * A zip with one entry per sound, named as the sound.
     */
    private static byte[] zip(List<JSONObject> sounds) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (JSONObject sound : sounds) {
                zip.putNextEntry(new ZipEntry(sound.optString("name")));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * A 64x16 PNG in one colour taken from seed.
     */
    private static byte[] png(int seed) throws IOException {
        byte[] row = new byte[1 + 64 * 3];
        for (int x = 0; x < 64; x++) {
            row[1 + x * 3] = (byte) (seed >> 16);
            row[2 + x * 3] = (byte) (seed >> 8);
            row[3 + x * 3] = (byte) seed;
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        for (int y = 0; y < 16; y++)
            pixels.write(row);
        Deflater deflater = new Deflater();
        deflater.setInput(pixels.toByteArray());
        deflater.finish();
        byte[] packed = new byte[8192];
        int length = deflater.deflate(packed);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[]{0, 0, 0, 64, 0, 0, 0, 16, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", java.util.Arrays.copyOf(packed, length));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static JSONObject detail(String text) {
        try {
            return new JSONObject().put("detail", text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange ex, int status, JSONObject body) throws IOException {
        send(ex, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static class NotFound extends RuntimeException {
    }
}
