/*
 * Holds one sound pack's fields, parsed from a JSON object or JSON text by extract and read back
 * through accessors of the same names. Both constructors catch JSONException, so a missing or
 * mistyped key leaves that field and every later one at its default, while earlier fields keep
 * their parsed values.
 */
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

    public Pack(JSONObject jPack) {
        try { extract(jPack); } catch (JSONException e) { e.printStackTrace(); }
    }

    public Pack(String packJSON) {
        try {
            JSONObject jPack = new JSONObject(new JSONTokener(packJSON));
            extract(jPack);

        } catch (JSONException e) { e.printStackTrace(); }
    }

    /**
     * The JSON keys "num_sounds" and "num_downloads" fill numsounds and numdownloads; fields are
     * read in a fixed order, which decides what survives a failure.
     */
    private void extract(JSONObject jPack) throws JSONException {

        id = jPack.getInt("id");
        description = jPack.getString("description");
        created = jPack.getString("created");
        name = jPack.getString("name");
        username = jPack.getString("username");
        numsounds = jPack.getInt("num_sounds");
        numdownloads = jPack.getInt("num_downloads");
    }

    public int id() {  return id; }
    public String description() { return description; }
    public String created() { return created; }
    public String name() { return name; }
    public String username() { return username; }
    public int numsounds() { return numsounds; }
    public int numdownloads() { return numdownloads; }
}
