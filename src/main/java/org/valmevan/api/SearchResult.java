package org.valmevan.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Wraps one page of search results. Fields stay null or 0 when the response cannot be parsed.
 */
public class SearchResult {
    JSONArray mSounds;
    int mCount;
    String mNext;

    /**
     * Object interpreting JSON response object
     * @param soundsJSON string of data in JSON format
     */
    public SearchResult(String soundsJSON){
        try {
            JSONObject sounds = new JSONObject(new JSONTokener(soundsJSON));
            mSounds = sounds.getJSONArray("results");
            mCount = sounds.getInt("count");
            // Fields are read in order, so if "count" is missing, mSounds is already set while
            // mCount stays 0.
            mNext = sounds.getString("next");

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    // Return number of sounds contained in this object
    public int length() {
        return mSounds == null ? 0 : mSounds.length();
    }

    // Return actual number of results to query (no the same as length)
    public int numResults() {
        return mCount;
    }

    // Return sound of the given index
    public JSONObject get(int index) {
        // Returns null whenever mCount is 0, even if length() is nonzero, and also on a bad index.
        JSONObject sound = null;
        if (mCount != 0 && mSounds != null)
            try {
                sound = mSounds.getJSONObject(index);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        return sound;
    }

    // Get URL for the next results in the query
    public String next() {
        return mNext;
    }
}
