/*
 * Holds the criteria of a sound search and turns them into the parameter string of a search
 * request. Criteria are set through the setters or loaded from JSON by the string constructor and
 * parse(); toString() writes that JSON back. formQuery() reads every field and builds "query=",
 * then an optional "&filter=" made of quoted or ranged clauses, then "&sort=" and "&page_size=".
 * Null or empty fields, and the sentinels "Any", "Any License" and "Score", add nothing to the
 * request.
 */
package org.valmevan.api;

import com.norvavik.utils.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Class involves data from query string.
 */
public class SearchQuery {

    /**
     * Empty string means no criterion; formQuery() skips a field that is null or empty.
     */
    String mQuery = "";
    /**
     * Not written by toString() and not read by the JSON constructor, so a parsed copy always has
     * 50.
     */
    int mSoundsPerPage = 50;
    String mType = "";
    String mLicense = "";
    String mSort = "";
    ArrayList<String> mTag = new ArrayList<>();
    String mSampleRate = "";
    String mDuration = "";
    String mPack = "";
    String mFileSize = "";
    String mRating = "";
    String mUserName = "";
    String mDescription = "";

    /**
     * Keys shared by toString() and the JSON constructor; changing one changes both sides, and
     * JSON stored under the old key no longer loads.
     */
    public static final String DATA_QUERY = "query";
    public static final String DATA_TYPE = "type";
    public static final String DATA_LICENSE = "license";
    public static final String DATA_SORT = "sort";
    public static final String DATA_TAG = "tag";
    public static final String DATA_SAMPLE_RATE = "sample rate";
    public static final String DATA_DURATION = "duration";
    public static final String DATA_PACK = "pack";
    public static final String DATA_FILE_SIZE = "file size";
    public static final String DATA_RATING = "rating";
    public static final String DATA_USER_NAME = "user name";
    public static final String DATA_DESCRIPTION = "description";

    public SearchQuery(){

    }

    /**
     * Every key is required. The first missing key throws JSONException, which is only printed:
     * fields read before it keep their values, the rest keep their defaults, and nothing tells the
     * caller.
     */
    public SearchQuery(String jsonQuery){

        try{
            JSONObject data = new JSONObject(new JSONTokener(jsonQuery));

            JSONArray tags;

            mQuery = data.getString(DATA_QUERY);
            mType = data.getString(DATA_TYPE);
            mLicense = data.getString(DATA_LICENSE);
            mSort = data.getString(DATA_SORT);
            // Tags are appended, and mTag starts empty here, so the list holds exactly the array's
            // items in order.
            tags = data.getJSONArray(DATA_TAG);
            for (int i=0; i<tags.length(); i++){
                mTag.add(tags.getString(i));
            }
            mSampleRate = data.getString(DATA_SAMPLE_RATE);
            mDuration = data.getString(DATA_DURATION);
            mPack = data.getString(DATA_PACK);
            mFileSize = data.getString(DATA_FILE_SIZE);
            mRating = data.getString(DATA_RATING);
            mUserName = data.getString(DATA_USER_NAME);
            mDescription = data.getString(DATA_DESCRIPTION);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forming query string for API Freesound using queries saved in the class
     * Add a join character if there is more than one query item in the query
     */
    public String formQuery(){

        // For query "dog bark", type "wav", tag "a", sort "Duration (long first)" and 50 per page,
        // the result is
        // "query=dog+bark&filter=type:wav%20tag:%22a%22&sort=duration_long_first&page_size=50".
        String query = "query=";

        try {
            // URLEncoder writes spaces as "+". A null query throws NullPointerException here,
            // which the catch below does not handle.
            query += URLEncoder.encode(mQuery, "utf-8");
            // Clauses share one URL parameter and are joined by "%20", an encoded space; each "is
            // filter empty" check keeps that separator off the front.
            String filter = "";

            // Filter of query
            if (mType != null && !mType.isEmpty() && !mType.equals("Any"))
                filter = "type:" + mType;
            // The type value above is added without encoding. License, tag and pack values are
            // wrapped in quotes before encoding, so a value with spaces stays one term, e.g. "CC
            // 0" becomes %22CC+0%22.
            if (mLicense != null && !mLicense.isEmpty() && !mLicense.equals("Any License")) {
                if (!filter.isEmpty())
                    filter += "%20";
                filter += "license:" + URLEncoder.encode("\""+mLicense+"\"", "utf-8");
            }
            if (mTag != null && !mTag.isEmpty()) {
                // Each tag becomes its own clause, and a duplicate tag repeats its clause.
                for (int i=0; i<mTag.size(); i++) {
                    if (!filter.isEmpty())
                        filter += "%20";
                    filter += "tag:" + URLEncoder.encode("\""+mTag.get(i)+"\"", "utf-8");
                }
            }
            if (mSampleRate != null && !mSampleRate.isEmpty()) {
                if (!filter.isEmpty())
                    filter += "%20";
                filter += "samplerate:" + URLEncoder.encode(mSampleRate, "utf-8");
            }
            if (mDuration != null && !mDuration.isEmpty()) {
                if (!filter.isEmpty())
                    filter += "%20";
                // Duration and file size are upper bounds, "[* TO x]", while rating is a lower
                // bound, "[x TO *]"; duration "5" becomes duration:%5B*+TO+5%5D.
                filter += "duration:" + URLEncoder.encode("[* TO "+mDuration+"]", "utf-8");
            }
            if (mPack != null && !mPack.isEmpty()) {
                if (!filter.isEmpty())
                    filter += "%20";
                filter += "pack_tokenized:" + URLEncoder.encode("\""+mPack+"\"", "utf-8");
            }
            if (mFileSize != null && !mFileSize.isEmpty()) {
                if (!filter.isEmpty())
                    filter += "%20";
                filter += "filesize:" + URLEncoder.encode("[* TO "+mFileSize+"]", "utf-8");
            }
            if (mRating != null && !mRating.isEmpty()) {
                if (!filter.isEmpty())
                    filter += "%20";
                filter += "avg_rating:" + URLEncoder.encode("["+mRating+" TO *]", "utf-8");
            }
            if (mUserName != null && !mUserName.isEmpty()) {
                if (!filter.isEmpty())
                    filter += "%20";
                // Only the user name turns URLEncoder's "+" into "%20"; every other encoded value
                // keeps "+" for spaces.
                filter += "username:" + URLEncoder.encode(mUserName, "utf-8").replaceAll("\\+", "%20");
            }
            if (mDescription != null && !mDescription.isEmpty()) {
                if (!filter.isEmpty())
                    filter += "%20";
                filter += "description:" + URLEncoder.encode(mDescription, "utf-8");
            }
            // The filter parameter appears only when at least one clause was added. Sort names
            // become lower case, with spaces turned into underscores and parentheses removed; a
            // page size of zero or less leaves out page_size.
            if (!filter.isEmpty())
                query += "&filter=" + filter;

            // Sorting of query
            if (mSort != null && !mSort.isEmpty() && !mSort.equals("Score"))
                query += "&sort=" + URLEncoder.encode(mSort.replace(" ", "_").toLowerCase(Locale.US).replace("(", "").replace(")", ""), "utf-8");

            // Number of sounds that should be received by the query
            if (mSoundsPerPage > 0)
                query += "&page_size=" + mSoundsPerPage;

        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this is not reached in
            // practice; if it were, the query built so far is returned.
            Log.d("Forming query error!");
        }

        Log.d("SEARCH ", query);
        // The result has no leading "?" and no base address.
        return query;
    }

    /**
     * Generate JSON representation of this object
     * @return JSON string
     */
    @Override
    public String toString() {
        // The keys match the JSON constructor, so parse(toString()) restores every field except
        // the page size.
        JSONObject data = new JSONObject();

        try {
            // org.json removes a key when given null, so a null field is dropped here, and reading
            // the output back stops at that key.
            data.put(DATA_QUERY, mQuery);
            data.put(DATA_TYPE, mType);
            data.put(DATA_LICENSE, mLicense);
            data.put(DATA_SORT, mSort);
            data.put(DATA_TAG, new JSONArray(mTag));
            data.put(DATA_SAMPLE_RATE, mSampleRate);
            data.put(DATA_DURATION, mDuration);
            data.put(DATA_PACK, mPack);
            data.put(DATA_FILE_SIZE, mFileSize);
            data.put(DATA_RATING, mRating);
            data.put(DATA_USER_NAME, mUserName);
            data.put(DATA_DESCRIPTION, mDescription);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("SearchQuery JSON", data.toString());

        return data.toString();
    }

    /**
     * Create a SearchQuery object from its JSON representation in a String
     * @param json represent object
     * @return SearchQuery object
     */
    public static SearchQuery parse(String json) {
        // Never returns null; unreadable JSON gives an object holding whatever the constructor
        // managed to read.
        return new SearchQuery(json);
    }

    /**
     * Setter
     */
    public void setQuery(String query) {
        mQuery = query;
    }

    /**
     * Zero or less leaves page_size out of formQuery().
     */
    public void setSoundsPerPage(int soundsPerPage) {
        mSoundsPerPage = soundsPerPage;
    }

    /**
     * "Any" counts as no type filter.
     */
    public void setType(String type) {
        mType = type;
    }

    public void setLicense(String license) {
        mLicense = license;
    }

    /**
     * "Score" adds no sort parameter.
     */
    public void setSort(String sort) {
        mSort = sort;
    }

    /**
     * Tags can only be added here, so each call adds one more tag clause.
     */
    public void addTag(String tag) {
        mTag.add(tag);
    }

    public void setSampleRate(String sampleRate) {
        mSampleRate = sampleRate;
    }

    public void setDuration(String duration) {
        mDuration = duration;
    }

    public void setPack(String pack) {
        mPack = pack;
    }

    public void setFileSize(String fileSize) {
        mFileSize = fileSize;
    }

    public void setRating(String rating) {
        mRating = rating;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * Getter
     */
    public String query() {
        return mQuery;
    }

    public String type() {
        return mType;
    }

    public String license() {
        return mLicense;
    }

    public String sort() {
        return mSort;
    }

    /**
     * Returns the live list, so changes to it reach formQuery() and toString().
     */
    public ArrayList<String> tag() {
        return mTag;
    }

    public String sampleRate() {
        return mSampleRate;
    }

    public String duration() {
        return mDuration;
    }

    public String pack() {
        return mPack;
    }

    public String fileSize() {
        return mFileSize;
    }

    public String rating() {
        return mRating;
    }

    public String userName() {
        return mUserName;
    }

    public String description() {
        return mDescription;
    }
}
