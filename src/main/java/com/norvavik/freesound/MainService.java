package com.norvavik.freesound;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.valmevan.api.FreesoundClient;
import org.valmevan.api.SearchQuery;
import org.valmevan.api.SearchResult;
import org.valmevan.api.Sound;
import org.valmevan.api.User;

/**
 * Runs the network and database requests off the main thread, one at a time. A caller starts it
 * with the action CMD_EXEC, the request in EXTRA_ID and a SafeResultReceiver in EXTRA_RECEIVER,
 * which gets the reply. Requests (reply codes in brackets): 1 search (2), 3 sound (4), 5 sign-in
 * (5), 6 is a token stored (6), 7 download a sound (7), 8 logout (8), 9 download a pack (9),
 * 10 bookmark a sound (11, or 10 when no token is stored), 13 first run (13). An intent without a
 * known EXTRA_ID gets no reply.
 */
public class MainService extends IntentService {
    public static final String CMD_EXEC = "com.norvavik.freesound.CMD_EXEC";
    public static final String EXTRA_ID = "com.norvavik.freesound.EXTRA_ID";
    public static final String EXTRA_RECEIVER = "com.norvavik.freesound.EXTRA_RECEIVER";
    public static final String EXTRA_RESULT = "com.norvavik.freesound.EXTRA_RESULT";
    public static final String EXTRA_IS_AUTH = "com.norvavik.freesound.EXTRA_IS_AUTH";
    public static final String EXTRA_DETAIL = "com.norvavik.freesound.EXTRA_DETAIL";
    public static final String EXTRA_SOUND_ID = "com.norvavik.freesound.EXTRA_SOUND_ID";
    public static final String EXTRA_SOUND_NAME = "com.norvavik.freesound.EXTRA_SOUND_NAME";
    public static final String EXTRA_PACK = "com.norvavik.freesound.EXTRA_PACK";
    public static final String EXTRA_MODE = "com.norvavik.freesound.EXTRA_MODE";
    public static final String EXTRA_DATA = "com.norvavik.freesound.EXTRA_DATA";
    public static final String EXTRA_CODE = "com.norvavik.freesound.EXTRA_CODE";
    public static final String EXTRA_USERNAME = "com.norvavik.freesound.EXTRA_USERNAME";
    public static final String EXTRA_AVATAR = "com.norvavik.freesound.EXTRA_AVATAR";

    /**
     * The access token of the signed-in user, in the default preferences.
     */
    static final String TOKEN = "Token";
    static final String API_KEY = "YOUR_API_KEY"; // client secret of the app's API registration

    /**
     * The fields a result row reads, and the ones a Sound needs to be valid.
     */
    static final String[] RESULT_FIELDS = {Sound.ID, Sound.NAME, Sound.TYPE, Sound.DURATION,
        Sound.FILE_SIZE, Sound.SAMPLE_RATE, Sound.USER_NAME};

    public MainService() {
        super("MainService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !CMD_EXEC.equals(intent.getAction())) return;

        ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String token = settings.getString(TOKEN, null);
        FreesoundClient client = new FreesoundClient(API_KEY);
        DBHelper db = new DBHelper(this);
        int soundId = intent.getIntExtra(EXTRA_SOUND_ID, 0);
        Bundle reply = new Bundle();
        int code;

        switch (intent.getIntExtra(EXTRA_ID, 0)) {
            case 1:
                reply.putString(EXTRA_RESULT, search(client, db,
                    intent.getIntExtra(EXTRA_MODE, 0), intent.getStringExtra(EXTRA_DATA)));
                code = 2;
                break;
            case 3:
                String sound = db.getSound(soundId);
                if (sound == null) {
                    sound = client.sound(soundId);
                    if (sound != null && new Sound(sound).isValid())
                        db.addSound(soundId, sound);
                }
                reply.putString(EXTRA_RESULT, sound == null ? "" : sound);
                code = 4;
                break;
            case 5:
                auth(client, settings, intent.getStringExtra(EXTRA_CODE), reply);
                code = 5;
                break;
            case 6:
                db.clearSearchQueries();
                reply.putBoolean(EXTRA_IS_AUTH, token != null);
                code = 6;
                break;
            case 7:
                if (token != null)
                    client.downloadSound(soundId, intent.getStringExtra(EXTRA_SOUND_NAME), token, this);
                reply.putBoolean(EXTRA_IS_AUTH, token != null);
                reply.putInt(EXTRA_SOUND_ID, soundId);
                reply.putString(EXTRA_SOUND_NAME, intent.getStringExtra(EXTRA_SOUND_NAME));
                code = 7;
                break;
            case 8:
                boolean result = client.logout();
                if (result)
                    settings.edit().remove(TOKEN).apply();
                reply.putBoolean(EXTRA_RESULT, result);
                code = 8;
                break;
            case 9:
                if (token != null)
                    client.downloadPack(intent.getStringExtra(EXTRA_PACK), token, this);
                reply.putBoolean(EXTRA_IS_AUTH, token != null);
                code = 9;
                break;
            case 10:
                reply.putBoolean(EXTRA_IS_AUTH, token != null);
                code = 10;
                if (token != null) {
                    String answer = client.addBookmark(soundId, token);
                    reply.putString(EXTRA_DETAIL, field(answer, FreesoundClient.DETAIL));
                    code = 11;
                }
                break;
            case 13:
                // A first run whose reply never arrived comes again: the filters are stored once.
                if (db.getFilters().isEmpty()) {
                    String[] names = getResources().getStringArray(R.array.defaultFilterNames);
                    String[] queries = getResources().getStringArray(R.array.defaultFilterQueries);
                    for (int i = 0; i < names.length; i++) {
                        SearchQuery query = new SearchQuery();
                        query.setQuery(queries[i]);
                        db.insertFilter(names[i], query.toString());
                    }
                }
                code = 13;
                break;
            default:
                return;
        }

        if (receiver != null)
            receiver.send(code, reply);
    }

    /**
     * Mode 0: data is SearchQuery JSON; 1: a pack URL; 2: a similar-sounds URL; 3: the user whose
     * bookmarks are listed. Replies are kept for two hours under a hash of the request, except the
     * bookmarks, which change with every bookmark added.
     */
    private String search(FreesoundClient client, DBHelper db, int mode, String data) {
        String sha = sha(mode + " " + data);
        String result = mode == 3 ? "" : db.loadSearchQuery(sha);
        if (!result.isEmpty()) return result;

        switch (mode) {
            case 1:
                result = client.searchPack(data, RESULT_FIELDS);
                break;
            case 2:
                result = client.searchSimilarSounds(data, RESULT_FIELDS);
                break;
            case 3:
                return client.searchBookmarks(data, RESULT_FIELDS);
            default:
                result = client.searchSounds(SearchQuery.parse(data).formQuery(), RESULT_FIELDS);
                break;
        }
        if (result != null && new SearchResult(result).length() > 0)
            db.saveSearchQuery(sha, result);
        return result;
    }

    /**
     * Exchanges the code for a token; with one whose user can be read, stores it and replies the
     * user's name and avatar, else the refusal's "Status" and "detail".
     */
    private void auth(FreesoundClient client, SharedPreferences settings, String code, Bundle reply) {
        JSONObject answer = client.auth(code);
        String token = answer == null ? "" : answer.optString("access_token");
        reply.putBoolean(EXTRA_IS_AUTH, !token.isEmpty());

        if (token.isEmpty()) {
            if (answer != null) {
                reply.putString(FreesoundClient.STATUS, answer.optString(FreesoundClient.STATUS));
                reply.putString(FreesoundClient.DETAIL, answer.optString(FreesoundClient.DETAIL));
            }
            return;
        }

        JSONObject user = client.getUser(token);
        User me = new User(user);
        if (!me.isValid()) {
            // Without its user the token is not kept: the sign-in failed.
            reply.putBoolean(EXTRA_IS_AUTH, false);
            reply.putString(FreesoundClient.DETAIL, user.optString(FreesoundClient.DETAIL));
            return;
        }
        settings.edit().putString(TOKEN, token).apply();
        JSONObject avatar = user.optJSONObject("avatar");
        reply.putString(EXTRA_USERNAME, me.username());
        reply.putString(EXTRA_AVATAR, avatar == null ? "" : avatar.optString("medium"));
    }

    private static String field(String json, String name) {
        try {
            return new JSONObject(json).optString(name);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private static String sha(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
            return String.format("%040x", new BigInteger(1, digest));
        } catch (Exception e) {
            return text;
        }
    }
}
