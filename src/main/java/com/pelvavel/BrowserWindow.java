package com.pelvavel;

import java.applet.AppletContext;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the license server address and the applet context of the browser window
 */
public class BrowserWindow {

    private static String serverAddress;
    private static AppletContext appletContext;

    public static void setServerAddress(String address) {
        serverAddress = address;
    }

    public static String getServerAddress() {
        return serverAddress;
    }

    public static void setAppletContext(AppletContext context) {
        appletContext = context;
    }

    /**
     * Opens the given address in a new browser window
     */
    public static void open(String url) {
        try {
            appletContext.showDocument(new URL(url), "_blank");
        } catch (MalformedURLException ex) {
            Logger.getLogger(BrowserWindow.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
