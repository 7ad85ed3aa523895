/*
 * Wraps a sound web API: URL templates built on URI_BASE have placeholders such as <id> replaced
 * by String.replace, and the requests go through one OkHttp client. GETs carry the API key as a
 * Token header, while user calls and downloads carry an OAuth bearer token that auth obtains by
 * exchanging an authorization code. Text calls return the response body, parsed or raw. Downloads
 * are handed to Android's DownloadManager, which saves them under a relative directory kept in the
 * "Path" shared preference. Failures are caught and reported as null, a JSON object with a
 * "detail" message, or false, never as exceptions.
 */
package org.valmevan.api;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.norvavik.utils.Log;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FreesoundClient {

    /**
     * Sent as client_id both in the authorize URLs and in the token exchange form.
     */
    public final static String CLIENT_ID = "YOUR_FREESOUND_CLIENT_ID"; // app freesound.org registration
    /**
     * The base of every URL below. The JVM system property "valmevan.api" sets it, once, when the
     * class loads; without it the API's own address is used.
     */
    public final static String URI_BASE = System.getProperty("valmevan.api", "https://valmevan.org/apiv2");
    /**
     * Authorization-code request URLs; the user's browser flow returns the code that auth
     * exchanges.
     */
    public final static String URI_AUTO_AUTH = URI_BASE + "/oauth2/authorize/?client_id=" + CLIENT_ID + "&response_type=code";
    public final static String URI_LOGOUT_AUTH = URI_BASE + "/oauth2/logout_and_authorize/?client_id=" + CLIENT_ID + "&response_type=code";
    /**
     * Path templates; each placeholder in angle brackets is replaced with an id or a user name
     * before the request.
     */
    public final static String URI_ADD_BOOKMARK = URI_BASE + "/sounds/<sound_id>/bookmark/";
    public final static String URI_DOWNLOAD_PACK = URI_BASE + "/packs/<pack_id>/download";

    protected final static String URI_AUTH_PARAMS = "client_id=" + CLIENT_ID + "&response_type=code";
    protected final static String URI_SOUND = URI_BASE + "/sounds/<id>/";
    protected final static String URI_BOOKMARKS_CATEGORIES = URI_BASE + "/users/<user_name>/bookmark_categories/";
    protected final static String URI_SEARCH = URI_BASE + "/search/text/?";
    protected final static String URI_DOWNLOAD = URI_BASE + "/sounds/<sound_id>/download/";
    protected final static String URI_USER = URI_BASE + "/me/";
    protected final static String URI_TOKEN = URI_BASE + "/oauth2/access_token/";

    private final HttpLoggingInterceptor mLogging = new HttpLoggingInterceptor(message -> {
        if (Log.isEnabled()) { Log.d(message); }
    });

    public static final String ERROR = "error";
    /**
     * Keys that auth adds to the token response: STATUS only on a non-200 reply, STATUS_CODE
     * always.
     */
    public static final String STATUS = "Status";
    public static final String STATUS_CODE = "Status code";
    /**
     * Key under which getUser and addBookmark report an exception's message.
     */
    public static final String DETAIL = "detail";

    /**
     * Sent as the "Token" header on plain GETs and as client_secret in the token exchange.
     */
    protected String mApiKey;
    OkHttpClient mHttpClient;


    public FreesoundClient(String apiKey) {

        mApiKey = apiKey;
        // The long read timeout leaves room for slow search responses; calls block until the reply
        // or a timeout.
        mHttpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(90, TimeUnit.SECONDS)
                .build();
    }

    /**
     * searchQuery is appended as is after "?", so it must already be a query string. Fields are
     * joined with commas and the last comma is cut: {"id","name"} adds "&fields=id,name".
     */
    public String searchSounds(String searchQuery, String[] fields) {

        StringBuilder uri = new StringBuilder(URI_SEARCH + searchQuery);

        if (fields != null) {
            uri.append("&fields=");
            for (String field : fields) { uri.append(field).append(","); }
            uri = new StringBuilder(uri.substring(0, uri.length() - 1));
        }
        return sendGetRequest(uri.toString());
    }

    public String sound(int id) {

        String soundUri = URI_SOUND.replace("<id>", String.valueOf(id));
        Log.d("-- " + soundUri);
        return sendGetRequest(soundUri);
    }

    /**
     * Runs synchronously with execute(), so it blocks the caller; on Android's main thread the
     * network call throws, and the catch turns that, like any network or body error, into null.
     */
    private String sendGetRequest(String query) {

        Log.d("-- sendRequest ", query);
        try {
            Request req = new Request.Builder()
                    .header("Authorization", "Token " + mApiKey)
                    .url(query)
                    .build();

            return mHttpClient.newCall(req).execute().body().string();

        } catch (Exception e) { e.printStackTrace(); }

        return null;
    }

    /**
     * Exchanges the authorization code for an access token (OAuth2 authorization code flow)
     *
     * @param temp_code get from UI authorization process
     * @return auth info object, or null on failure. See freesound.org auth flow for result details
     */

    public JSONObject auth(String temp_code) {


        Log.d("-- auth");

        // A null code returns null without sending any request.
        if (temp_code ==null) { return null; }

        FormBody formBody = new FormBody.Builder()
                .add("client_id", CLIENT_ID)
                .add("client_secret", mApiKey)
                .add("grant_type", "authorization_code")
                .add("code", temp_code)
                .build();

        Request request = new Request.Builder()
                .url(URI_TOKEN)
                .post(formBody)
                .build();

        try {
            Response response = mHttpClient.newCall(request).execute();
            String bodyJSON = response.body().string();
            Log.d("-- auth response " + response.code());
            // The body must be JSON; a body that isn't JSON throws, and the method returns null.
            JSONObject json = new JSONObject(bodyJSON);
            // A non-200 reply keeps the server's JSON and adds a readable STATUS line, such as
            // "Error 401 Unauthorized".
            if (response.code() != 200 ) { json.put(STATUS, "Error " + response.code() + " " + response.message()); }
            json.put(STATUS_CODE, response.code());

            return json;

        } catch (Exception e) { e.printStackTrace(); }
        return null;
    }

    /** Request current user parameters */

    public JSONObject getUser(String token) {
        // Uses the bearer token from auth; on any failure it returns an object holding only DETAIL
        // with the exception message.
        try {
            Request request = new Request.Builder()
                    .header("Authorization", "Bearer " + token)
                    .url(URI_USER)
                    .build();

            Response response = mHttpClient.newCall(request).execute();
            String json = response.body().string();
            return new JSONObject(json);

        } catch (Exception e) {

            e.printStackTrace();
            JSONObject error = new JSONObject();
            try { error.putOpt(DETAIL, e.getMessage()); } catch (JSONException e1) { e1.printStackTrace(); }

            return error;
        }
    }


    /** download sound to the directory saved in preferences, Downloads by default */

    public void downloadSound(int resultId, String fileName, String tokenHash, Context context) {

        String sampleQuery = URI_DOWNLOAD.replace("<sound_id>", String.valueOf(resultId));
        Log.d(fileName);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The saved "Path" is a directory relative to the external storage root, the form
        // setDestinationInExternalPublicDir takes.
        String path = prefs.getString("Path", null);

        if (path == null) {
            File externalPublicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // Only the last segment of the public Downloads directory is stored, and it is reused
            // by later downloads and by downloadPack.
            path = externalPublicDir.getName(); // relative to the storage root, as downloadPack stores it
            prefs.edit().putString("Path", path).apply();
        }

        try {
            Uri downloadUri = Uri.parse(sampleQuery);
            DownloadManager.Request req = new DownloadManager.Request(downloadUri);
            req.addRequestHeader("Authorization", "Bearer " + tokenHash);

            try {
                // DownloadManager throws IllegalStateException when the directory can't be used or
                // created, which triggers the fallback below.
                req.setDestinationInExternalPublicDir(path, fileName);

            }catch (IllegalStateException e) { // saved directory is unusable, fall back to Downloads

                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            }

            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setTitle(fileName);
            req.allowScanningByMediaScanner();

            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // The download runs in the system service; this method returns once it is queued and
            // reports nothing back.
            dm.enqueue(req);

        } catch (Exception e) { e.printStackTrace(); }
    }

    public boolean logout() {

        try {
            // The logout-and-authorize URL is sent with the API key header, and its response body
            // is discarded.
            sendGetRequest(URI_LOGOUT_AUTH);
            return true;

        } catch (Exception e) { e.printStackTrace(); }

        return false;
    }

    public String searchPack(String packUrl, String[] fields) {

        // packUrl must end with "/", since "sounds/" is appended directly.
        String gPackUri = packUrl + "sounds/";

        if (fields != null) {

            String fieldsQuery = gPackUri + "?fields=";
            for(String f:fields){

                fieldsQuery = fieldsQuery + f + ",";
            }
            gPackUri = fieldsQuery.substring(0, fieldsQuery.length() - 1);
        }
        // With fields {"id"} the URL ends "sounds/?fields=id&page_size=20"; with null fields it
        // ends "sounds/?page_size=20".
        gPackUri = gPackUri + (fields == null ? "?" : "&") + "page_size=20";
        return sendGetRequest(gPackUri);
    }

    public String searchSimilarSounds(String simUrl, String[] fields) {

        // simUrl must not already carry a query string, since "?" is added either way.
        String gSimUri = simUrl;
        if (fields != null) {

            String fieldsQuery = gSimUri + "?fields=";
            for(String f:fields){

                fieldsQuery = fieldsQuery + f + ",";
            }
            gSimUri = fieldsQuery.substring(0, fieldsQuery.length() - 1);
        }

        gSimUri = gSimUri + (fields == null ? "?" : "&") + "page_size=20";
        return sendGetRequest(gSimUri);
    }

    /** adds sound to bookmarks */

    public String addBookmark(int id, String token) {

        // The POST has an empty form body; failures come back as a JSON string holding only
        // DETAIL.
        String reqUri = URI_ADD_BOOKMARK.replace("<sound_id>", String.valueOf(id));
        try {
            Request request = new Request.Builder()
                    .header("Authorization", "Bearer " + token)
                    .url(reqUri)
                    .post(new FormBody.Builder().build())
                    .build();

            Response response = mHttpClient.newCall(request).execute();
            return response.body().string();

        } catch (Exception e) {

            e.printStackTrace();
            JSONObject error = new JSONObject();
            try { error.putOpt(DETAIL, e.getMessage()); } catch (JSONException e1) { e1.printStackTrace(); }

            return error.toString();
        }
    }

    public boolean downloadPack(String uri, String tokenHash, Context context) {

        try {
            // Get pack name from the pack resource

            String packJSON = sendGetRequest(uri);
            // The pack resource is fetched only for its "name", which becomes the zip file name.
            JSONObject jPack = new JSONObject(new JSONTokener(packJSON));
            String packName = jPack.getString("name");

            Log.d(packName);
            // The pack id is the text between "packs/" and the last "/", so a uri ending
            // "packs/123/" gives "123".
            String downUri = URI_DOWNLOAD_PACK.replace("<pack_id>",
                    uri.substring(uri.indexOf("packs/") + 6, uri.lastIndexOf("/")));

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String path = prefs.getString("Path", null);
            if (path == null) {

                // Without a saved path, a samples folder under the storage root is preferred if it
                // already exists as a directory.
                path = Environment.getExternalStorageDirectory()+"/groovemixer/samples/";
                File folder = new File(path);
                if (!folder.exists() || !folder.isDirectory()) {

                    // Fall back to Downloads, or to the storage root if it can't be created
                    path = Environment.getExternalStorageDirectory()+"/Downloads";
                    folder = new File(path);
                    if (!folder.exists() && !folder.mkdir()) {
                        path = Environment.getExternalStorageDirectory().toString();
                    }
                }
                // The absolute path is cut to what follows the storage root and its slash, so
                // "<root>/Downloads" is stored as "Downloads".
                path = path.substring(path.indexOf(Environment.getExternalStorageDirectory() + "/")
                        + Environment.getExternalStorageDirectory().toString().length()+1);

                prefs.edit().putString("Path", path).apply();
            }

            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri downloadUri = Uri.parse(downUri);

            DownloadManager.Request req = new DownloadManager.Request(downloadUri);
            req.addRequestHeader("Authorization", "Bearer " + tokenHash);
            try {
                req.setDestinationInExternalPublicDir(path, packName + ".zip");
            } catch (IllegalStateException e) { // saved directory is unusable, fall back to Downloads
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, packName + ".zip");
            }

            // True means only that the request was queued; the download's outcome is not tracked
            // here.
            dm.enqueue(req);

        } catch (Exception e) { e.printStackTrace(); Log.d("FALSE Download"); return false; }

        Log.d("TRUE Download");
        return true;
    }

    /**
     * Merges the sounds of every bookmark category into one page shaped like a search result.
     * Returns null if the user has no categories; if any request or parse step throws, the
     * returned JSON is an empty object, since the keys are only added at the end.
     */
    public String searchBookmarks(String username, String[] fields) {

        // Collect the sounds of all the user's bookmark categories into one sound set

        String bookMarkCatResult = sendGetRequest(URI_BOOKMARKS_CATEGORIES.replace("<user_name>", username));
        String theFields ="";
        if (fields != null) {

            // Starts with "?" because it is appended to each category's sounds URL, which has no
            // query of its own.
            theFields = theFields + "?fields=";
            for(String f:fields){

                theFields = theFields + f + ",";
            }
            theFields = theFields.substring(0, theFields.length() - 1);
        }
        JSONArray soundArray = new JSONArray();
        JSONObject jpage = new JSONObject();

        try {
            JSONObject jbookmarks = new JSONObject(new JSONTokener(bookMarkCatResult));
            JSONArray jresults = jbookmarks.getJSONArray("results");
            if(jresults.length()==0){ return null; } // no bookmarks

            for (int i = 0; i < jresults.length(); i++) {

                JSONObject jcat = jresults.getJSONObject(i);
                String catQuery = jcat.getString("sounds");
                catQuery += theFields;
                // One extra GET per category, run one after another, so the total time grows with
                // the number of categories.
                JSONObject jSounds = new JSONObject(new JSONTokener(sendGetRequest(catQuery)));
                JSONArray jSoundArr = jSounds.getJSONArray("results");
                for (int j = 0; j < jSoundArr.length(); j++) {

                    soundArray.put(jSoundArr.get(j));
                }
            }
            jpage.put("count", soundArray.length());
            jpage.put("next", null);
            jpage.put("previous", null);
            jpage.put("results", soundArray);

        } catch (Exception e) { e.printStackTrace(); }

        return jpage.toString();
    }

}
