/*
 * Holds player settings as one JSON object whose top-level entries are group objects keyed by
 * Group names. The constructor fills in defaults: an empty analytics group, a media group with an
 * empty codec list, and super resolution disabled. overrideWith then adds or replaces entries
 * according to experiment assignments. The getters read one value from a group and fall back to
 * null or false. JSON failures are logged rather than thrown.
 */
package com.amazonaws.ivs.player;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Simple wrapper for configurations. */
class Configuration {
    /** Configuration keys. */
    enum Group {
        /**
         * Each key names a top-level entry; adaptiveBitrate gets no default and exists only after
         * an experiment override.
         */
        ADAPTIVE_BITRATE("adaptiveBitrate"),
        ANALYTICS("analytics"),
        MEDIA("media"),
        SUPER_RESOLUTION("super_resolution"),
        ;

        final String key;
        Group(String key) {
            this.key = key;
        }
    }

    /**
     * Keys and values inside a group object; KEY_CODEC names the codec array in the media group.
     */
    static final String KEY_CODEC = "codecConfigs";
    static final String KEY_ENABLE = "enable";
    static final String KEY_RESOLUTION_FILTER_MODE = "resolutionFilterMode";
    static final String VALUE_ASPECT_RATIO = "aspectRatio";

    /** Configurations */
    private final JSONObject configuration;

    /** Constructs configurations and loads default values. */
    Configuration() {
        this.configuration = new JSONObject();
        // Defaults must exist before overrideWith, which reads the media codec array with
        // getJSONObject and would otherwise throw.
        loadDefaults();
    }

    /** Loads default configurations. */
    void loadDefaults() {
        // put replaces whole groups, so calling this again drops appended codec entries and resets
        // super resolution, but keeps adaptiveBitrate.
        try {
            // analytics
            JSONObject obj = new JSONObject();
            configuration.put(Group.ANALYTICS.key, obj);

            // media
            obj = new JSONObject();
            JSONArray array = new JSONArray();
            obj.put(KEY_CODEC, array);
            configuration.put(Group.MEDIA.key, obj);

            // super_resolution
            obj = new JSONObject();
            obj.put(KEY_ENABLE, false);
            configuration.put(Group.SUPER_RESOLUTION.key, obj);
        }
        catch (JSONException e) {
            // Groups put before the failing step stay in place.
            Logging.w("Failed to load default configurations", e);
        }
    }

    /**
     * Overrides with {@link Experiments}.
     *
     * @param experiments the experiments to be overridden with.
     */
    void overrideWith(Experiments experiments) {
        try {
            // Only "treatment" sets the filter mode; any other result, including null, leaves
            // adaptiveBitrate as it is.
            String group = experiments.getAssignedGroup(Experiments.Experiment.RESOLUTION_FILTER_ASPECT_RATIO_MODE);
            if ("treatment".equals(group)) {
                JSONObject config = new JSONObject();
                config.put(KEY_RESOLUTION_FILTER_MODE, VALUE_ASPECT_RATIO);
                configuration.put(Group.ADAPTIVE_BITRATE.key, config);
            }

            // The array is the one held by the media group, so appending edits the configuration
            // in place; each call appends again, so two forceOn calls give two hvc1 entries.
            JSONArray array = configuration.getJSONObject(Group.MEDIA.key).getJSONArray(KEY_CODEC);
            group = experiments.getAssignedGroup(Experiments.Experiment.HEVC);
            if ("forceOn".equals(group)) {
                JSONObject setting = new JSONObject();
                setting.put("skipPlatformSupportChecks", true);
                JSONObject object = new JSONObject();
                object.put("codecString", "hvc1");
                object.put("setting", setting);
                array.put(object);
            }
            else if ("control".equals(group) || "holdback".equals(group)) {
                JSONObject setting = new JSONObject();
                setting.put("disableUse", true);
                JSONObject object = new JSONObject();
                object.put("codecString", "hvc1");
                object.put("setting", setting);
                array.put(object);
            }

            group = experiments.getAssignedGroup(Experiments.Experiment.SUPER_RES);
            // Both matched groups replace the whole super-resolution object; any other group keeps
            // the current value.
            if ("treatment_v0.0".equals(group)) {
                JSONObject config = new JSONObject();
                config.put(KEY_ENABLE, true);
                configuration.put(Group.SUPER_RESOLUTION.key, config);
            }
            else if ("control_v0.0".equals(group)) {
                JSONObject config = new JSONObject();
                config.put(KEY_ENABLE, false);
                configuration.put(Group.SUPER_RESOLUTION.key, config);
            }
        }
        catch (JSONException e) {
            // An exception skips the remaining steps but keeps changes already made.
            Logging.w("Failed to update configurations with experiments", e);
        }
    }

    /** Configuration getters. */
    String getString(Group group, String key) {
        String result = null;
        if (configuration.has(group.key)) {
            // For example, getString(ADAPTIVE_BITRATE, KEY_RESOLUTION_FILTER_MODE) returns
            // "aspectRatio" after a treatment override, and null otherwise because the group is
            // absent.
            result = configuration.optJSONObject(group.key).optString(key, null);
        }
        return result;
    }

    /** Configuration getters. */
    boolean getBoolean(Group group, String key) {
        boolean result = false;
        if (configuration.has(group.key)) {
            // With defaults, getBoolean(SUPER_RESOLUTION, KEY_ENABLE) is false; after
            // "treatment_v0.0" it is true.
            result = configuration.optJSONObject(group.key).optBoolean(key, false);
        }
        return result;
    }

    @Override
    public String toString() {
        return configuration.toString();
    }
}
