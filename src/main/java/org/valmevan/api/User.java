package org.valmevan.api;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A user profile parsed from JSON. Parse errors are printed; check isValid() before using it.
 */
public class User {
    String username;
    String about;
    String datejoined;
    int numsounds;
    int numpacks;
    int numposts;
    int numcomments;

    /**
     * Becomes true only when extract() runs to the end.
     */
    private boolean valid = false;

    /**
     * Object interpreting JSON response object
     * @param userJSON data in JSON format
     */
    public User(JSONObject userJSON){
        try {
            extract(userJSON);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public User(String userJSON){
        try {
            JSONObject user = new JSONObject(new JSONTokener(userJSON));
            extract(user);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every key is required. Extraction stops at the first missing key, the fields after it stay
     * null or 0, and the user stays invalid.
     */
    private void extract(JSONObject user) throws JSONException {
        username = user.getString("username");
        about = user.getString("about");
        datejoined = user.getString("date_joined");
        numsounds = user.getInt("num_sounds");
        numpacks = user.getInt("num_packs");
        numposts = user.getInt("num_posts");
        numcomments = user.getInt("num_comments");
        valid = true;
    }

    public boolean isValid() {
        return valid;
    }

    //
    // Getters
    //
    public String username(){
        return username;
    }

    public String about() {
        return about;
    }

    public String datejoined() {
        return datejoined;
    }

    public int numsounds() {
        return numsounds;
    }

    public int numpacks() {
        return numpacks;
    }

    public int numposts() {
        return numposts;
    }

    public int numcomments() {
        return numcomments;
    }
}
