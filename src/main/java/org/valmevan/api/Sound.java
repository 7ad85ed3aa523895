/*
 * Loads the metadata of one sound from a JSON object or JSON text, and isValid() tells whether all
 * of it was read. Both constructors hand the object to extract(), which copies each key into its
 * field and sets the flag only at its last step. When any JSONException is thrown, extraction
 * stops and the sound stays invalid. The getters return the fields as read.
 */
package org.valmevan.api;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Sound {

    /**
     * A field whose optional key is missing keeps 0 or null, and so does every field after a
     * failed required key.
     */
    int id;
    float duration;
    String name;
    String type;
    int filesize;
    float sampleRate;
    int depth;
    int channels;
    float rating;
    int numRatings;
    int downloads;
    String created;
    String description;
    String username;
    String license;
    String previewLQ;
    String previewHQ;
    String imageHQ;
    String imageLQ;
    JSONObject previews;
    JSONObject images;
    String pack;
    String similarSounds;

    /**
     * Becomes true only when extract() reaches its final step; both constructors leave it false on
     * JSONException.
     */
    private boolean valid = false;

    /**
     * Keys read from the sound JSON; previews and images are nested objects holding the last four
     * keys.
     */
    public static final String ID = "id";
    public static final String DURATION = "duration";
    public static final String NAME = "name";
    public static final String TYPE = "type";
    public static final String FILE_SIZE = "filesize";
    public static final String SAMPLE_RATE = "samplerate";
    public static final String BIT_DEPTH = "bitdepth";
    public static final String CHANNELS = "channels";
    public static final String AVG_RATING = "avg_rating";
    public static final String NUM_RATINGS = "num_ratings";
    public static final String NUM_DOWNLOADS = "num_downloads";
    public static final String CREATED = "created";
    public static final String DESCRIPTION = "description";
    public static final String USER_NAME = "username";
    public static final String LICENSE = "license";
    public static final String PREVIEWS = "previews";
    public static final String PREVIEW_HQ_MP3 = "preview-hq-mp3";
    public static final String PREVIEW_LQ_MP3 = "preview-lq-mp3";
    public static final String IMAGES = "images";
    public static final String WAVEFORM_M = "waveform_m";
    public static final String WAVEFORM_L = "waveform_l";
    public static final String PACK = "pack";
    public static final String SIMILAR_SOUNDS = "similar_sounds";

    /**
     * Sound object which interprets its information in JSON format
     * @param soundJSON string of information in JSON format
     */
    public Sound(String soundJSON){

        try {
            JSONObject sound = new JSONObject(new JSONTokener(soundJSON));
            extract(sound);

        } catch (JSONException e) {
            e.printStackTrace();
            valid = false;
        }
    }

    public Sound(JSONObject sound){
        try {
            extract(sound);

        } catch (JSONException e) {
            e.printStackTrace();
            valid = false;
        }
    }


    public boolean isValid() {
        return valid;
    }


    /**
     * id, name, type, duration, filesize and samplerate are required; a missing key throws and
     * leaves everything after it unset.
     */
    private void extract(JSONObject sound) throws JSONException {
        id = sound.getInt(ID);
        name = sound.getString(NAME);
        type = sound.getString(TYPE);
        duration = (float) sound.getDouble(DURATION);
        filesize = sound.getInt(FILE_SIZE);
        sampleRate = (float) sound.getDouble(SAMPLE_RATE);
        // The remaining keys are optional and are read only when present.
        if (sound.has(BIT_DEPTH)) depth = sound.getInt(BIT_DEPTH);
        if (sound.has(CHANNELS)) channels = sound.getInt(CHANNELS);
        if (sound.has(AVG_RATING)) rating = (float) sound.getDouble(AVG_RATING);
        if (sound.has(NUM_RATINGS)) numRatings = sound.getInt(NUM_RATINGS);
        if (sound.has(NUM_DOWNLOADS)) downloads = sound.getInt(NUM_DOWNLOADS);
        if (sound.has(CREATED)) created = sound.getString(CREATED);
        if (sound.has(DESCRIPTION)) description = sound.getString(DESCRIPTION);
        if (sound.has(USER_NAME)) username = sound.getString(USER_NAME);
        if (sound.has(LICENSE)) license = sound.getString(LICENSE);
        // When previews exist, both mp3 keys are required. A previews or images value that is not
        // a JSON object throws ClassCastException, which the constructors do not catch.
        if (sound.has(PREVIEWS)){
            previews = (JSONObject) sound.get(PREVIEWS);
            previewLQ = previews.getString(PREVIEW_LQ_MP3);
            previewHQ = previews.getString(PREVIEW_HQ_MP3);
        } else {
            // Missing previews give empty strings rather than null.
            previewHQ = "";
            previewLQ = "";
        }

        if (sound.has(IMAGES)){
            images = (JSONObject) sound.get(IMAGES);
            // imageHQ is read from waveform_m and imageLQ from waveform_l.
            imageHQ = images.getString(WAVEFORM_M);
            imageLQ = images.getString(WAVEFORM_L);
        } else {
            imageHQ = "";
            imageLQ = "";
        }
        if (sound.has(PACK)) pack = sound.getString(PACK);
        if (sound.has(SIMILAR_SOUNDS)) similarSounds = sound.getString(SIMILAR_SOUNDS);

        // Reached only after every read above succeeds.
        valid = true;
    }

    //
    // Getters
    //

    public int id() {
        return id;
    }

    public float duration() {
        return duration;
    }

    public String name() {
        return name;
    }

    public String filetype() {
        return type;
    }

    public int filesize() {
        return filesize;
    }

    public float sampleRate() {
        return sampleRate;
    }

    public int depth() {
        return depth;
    }

    public int channels() {
        return channels;
    }

    public float rating() {
        return rating;
    }

    public int numRatings() {
        return numRatings;
    }

    public int downloads() {
        return downloads;
    }

    public String created() {
        return created;
    }

    public String description() {
        return description;
    }

    public String username() {
        return username;
    }

    public String license() {
        return license;
    }

    /**
     * The field is null only when extraction stopped before previews were read; this getter
     * returns "" in that case.
     */
    public String previewLQ() {
        return previewLQ == null ? "" : previewLQ;
    }

    public String previewHQ() {
        return previewHQ == null ? "" : previewHQ;
    }

    /**
     * Unlike the preview getters, this one returns null when extraction stopped before images were
     * read.
     */
    public String imageHQ() {
        return imageHQ;
    }

    public String imageLQ() {
        return imageLQ;
    }

    public String pack() {
        return pack;
    }

    public String similarSounds() {
        return similarSounds;
    }
}
