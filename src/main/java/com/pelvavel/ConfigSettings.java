package com.pelvavel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings of the license server config file: each key with the values of its lines
 */
public class ConfigSettings extends HashMap<String, List<String>> {

    public static final String LOG_FILE_PARAM = "LOG_FILE";
    public static final String LOG_FORMAT_PARAM = "LOG_FORMAT";
    public static final String LOG_EXCLUDE_PARAM = "LOG_EXCLUDE";
    public static final String LOGFILE_ROTATE_INTERVAL_PARAM = "LOGFILE_ROTATE_INTERVAL";

    /** Format shown in the console -> value saved in the config file */
    public static final Map<String, String> USAGE_FORMAT_TYPE_SAVED_PARAM_MAP = new LinkedHashMap<>();
    /** Rotation shown in the console -> value saved in the config file */
    public static final Map<String, String> USAGE_ROTATION_TYPE_SAVED_PARAM_MAP = new LinkedHashMap<>();

    static {
        USAGE_FORMAT_TYPE_SAVED_PARAM_MAP.put("Normal", "NORMAL");
        USAGE_FORMAT_TYPE_SAVED_PARAM_MAP.put("Extended", "EXTENDED");
        USAGE_ROTATION_TYPE_SAVED_PARAM_MAP.put("None", "NONE");
        USAGE_ROTATION_TYPE_SAVED_PARAM_MAP.put("Daily", "DAILY");
        USAGE_ROTATION_TYPE_SAVED_PARAM_MAP.put("Weekly", "WEEKLY");
        USAGE_ROTATION_TYPE_SAVED_PARAM_MAP.put("Monthly", "MONTHLY");
    }

    /**
     * Returns the value that removes a key when the settings are saved
     */
    public static List<String> getNoKeyElement() {
        return new ArrayList<>();
    }

    public boolean isKeyPresent(String key) {
        return get(key) != null && !get(key).isEmpty();
    }

    /**
     * Returns the value of the first line of the key
     */
    public String getSingleResult(String key) {
        return get(key).get(0);
    }

    public static String translateSavedValueToUsageFormat(String savedValue) {
        return translateSavedValue(USAGE_FORMAT_TYPE_SAVED_PARAM_MAP, savedValue);
    }

    public static String translateSavedValueToRotationType(String savedValue) {
        return translateSavedValue(USAGE_ROTATION_TYPE_SAVED_PARAM_MAP, savedValue);
    }

    private static String translateSavedValue(Map<String, String> map, String savedValue) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(savedValue)) {
                return entry.getKey();
            }
        }
        return null;
    }
}
