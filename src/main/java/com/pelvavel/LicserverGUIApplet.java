package com.pelvavel;

import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JApplet;

public class LicserverGUIApplet extends JApplet {

    /*
     * The applet accepts the following parameters:
     * - server_address - default is 'http://localhost:6200'
     */
    private String getServerAddress() {
        if (getParameter("server_address") != null) {
            try {
                URL url = new URL(getParameter("server_address"));

                // Keeps only protocol, host and port; a URL without an explicit port gives -1 as
                // the port.
                return url.getProtocol() + "://" + url.getHost() + ":" + url.getPort();
            } catch (MalformedURLException ex) {
                // nothing to do here. just return default value
                return "http://localhost:6200";
            }
        } else {
            return "http://localhost:6200";
        }
    }

    /*
     * Initialization method that will be called after the applet is loaded into 
     * the browser.
     */
    @Override
    public void init() {
        // first of all set server IP address path
        BrowserWindow.setServerAddress(getServerAddress());
        BrowserWindow.setAppletContext(getAppletContext());
        // The server address is already set when the GUI below is created, since its constructor
        // starts the update scheduler.
        add(new LicserverGUI());
        // The glass pane shows ServerStateMonitor's messages.
        setGlassPane(JGlassPane.getInstance());
    }
}
