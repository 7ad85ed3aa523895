package org.valmevan.api;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Sound pack description
 */

public class Pack {

    int id;
    String description;
    String created;
    String name;
    String username;
    int numsounds;
    int numdownloads;

    /**
     * A JSON error stops extract at the first missing key; fields set before it keep their values
     * and the rest stay 0 or null.
     */
    public Pack(JSONObject jPack) {
        try { extract(jPack); } catch (JSONException e) { e.printStackTrace(); }
    }

    public Pack(String rResult) {
        try {
            JSONObject jResult = new JSONObject(new JSONTokener(rResult));
            extract(jResult);

        } catch (JSONException e) { e.printStackTrace(); }
    }

    private void extract(JSONObject jResult) throws JSONException {

        id = jResult.getInt("id");
        description = jResult.getString("description");
        created = jResult.getString("created");
        name = jResult.getString("name");
        username = jResult.getString("username");
        // The JSON keys num_sounds and num_downloads map to numsounds and numdownloads.
        numsounds = jResult.getInt("num_sounds");
        numdownloads = jResult.getInt("num_downloads");
    }

    public int id() {  return id; }
    public String description() { return description; }
    public String created() { return created; }
    public String name() { return name; }
    public String username() { return username; }
    public int numsounds() { return numsounds; }
    public int numdownloads() { return numdownloads; }
}
