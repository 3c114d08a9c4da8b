package com.pelvavel;

import java.util.ResourceBundle;

/**
 * Texts of the application, read from ApplicationResources.properties
 */
public class ApplicationResourcesBundle {

    private static final ResourceBundle bundle = ResourceBundle.getBundle("com.pelvavel.ApplicationResources");

    /**
     * Returns the text of the given key, or the key itself when the bundle has no such key
     */
    public static String getText(String key) {
        return bundle.containsKey(key) ? bundle.getString(key) : key;
    }
}
