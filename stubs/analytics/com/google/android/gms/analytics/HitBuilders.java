/*
 * Stand-in for the analytics service's hit builders (see GoogleAnalytics): each builds the map of
 * one hit that Tracker.send takes.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> mHit = new HashMap<>();

        HitBuilder(String type) {
            // Keys are plain words such as type and category; the library writes parameter keys
            // such as &t and &ec.
            mHit.put("type", type);
        }

        @SuppressWarnings("unchecked")
        T set(String name, String value) {
            mHit.put(name, value);
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<>(mHit);
        }
    }

    public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
        public AppViewBuilder() {
            super("appview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            return set("category", category);
        }

        public EventBuilder setAction(String action) {
            return set("action", action);
        }

        public EventBuilder setLabel(String label) {
            return set("label", label);
        }
    }
}
