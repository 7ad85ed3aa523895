/*
 * Collects filter name/value pairs and renders them as one query parameter: TYPE with "wav" gives
 * "filter=type:wav". The same name added twice keeps only the last value. Pairs are listed in
 * HashMap order, not insertion order.
 */
package org.valmevan.api;

import java.util.HashMap;
import java.util.Map;

public class SearchFilter {

    public static final String TYPE = "type";
    public static final String ID = "id";
    public static final String DURATION = "duration";
    public static final String SAMPLE_RATE = "samplerate";
    public static final String FILE_NAME = "original_filename";
    public static final String FILE_SIZE = "filesize";

    Map<String, String> mItems = new HashMap<>();


    public void add(String name, String value) { mItems.put(name, value); }

    public boolean isEmpty() { return mItems.isEmpty(); }

    @Override
    public String toString() {

        String result = "filter=";
        for (Map.Entry<String, String> item : mItems.entrySet()) {
            result += item.getKey() + ":";
            result += item.getValue();
            result += " ";
        }

        // Removes the trailing space after the last pair.
        return result.substring(0, result.length() - 1);
    }
}
