package com.pelvavel;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads pages over HTTP
 */
public class HttpPage {

    /**
     * Gets a page of the license server and reports the server state to ServerStateMonitor.
     * @return the page, or null when the server can not be reached
     */
    public static String get(String url) {
        return get(url, null);
    }

    /**
     * Posts param to a page of the license server and reports the server state to ServerStateMonitor.
     * @return the page, or null when the server can not be reached
     */
    public static String get(String url, String param) {
        try {
            String content = getContent(url, param);
            if (!ServerStateMonitor.getInstance().isUp()) {
                ServerStateMonitor.getInstance().setState(true, false);
            }
            return content;
        } catch (IOException ex) {
            ServerStateMonitor.getInstance().setState(false, false);
            return null;
        }
    }

    /**
     * Gets the page, or posts param to it when param is given
     */
    public static String getContent(String address, String param) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        if (param != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(param.getBytes(StandardCharsets.UTF_8));
            }
        }
        try {
            return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
