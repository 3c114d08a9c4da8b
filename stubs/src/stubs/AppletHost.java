/*
 * STAND-IN for the browser that hosts the applet (a browser plug-in is gone from Java 17, and IcedTea-Web's
 * javaws fails here). It does the browser's part and no more: a frame, an AppletStub giving the parameter
 * server_address (the first argument), an AppletContext whose showDocument says what it was asked to open,
 * then init() and start().
 */
package stubs;

import com.pelvavel.LicserverGUIApplet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class AppletHost implements AppletStub, AppletContext {

    private final String serverAddress;
    private final LicserverGUIApplet applet = new LicserverGUIApplet();
    /** The last address given to showDocument */
    String shownDocument;

    public AppletHost(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public static void main(String[] args) throws Exception {
        SwingUtilities.invokeAndWait(() -> new AppletHost(args.length > 0 ? args[0] : null).open());
    }

    /** Shows the applet in a frame, then calls init() and start() */
    public JFrame open() {
        JFrame frame = new JFrame("License server console");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        applet.setStub(this);
        frame.add(applet);
        applet.init();
        applet.start();
        frame.setSize(1100, 780);
        frame.setVisible(true);
        return frame;
    }

    // AppletStub
    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public URL getDocumentBase() {
        return getCodeBase();
    }

    @Override
    public URL getCodeBase() {
        return AppletHost.class.getProtectionDomain().getCodeSource().getLocation();
    }

    @Override
    public String getParameter(String name) {
        return name.equals("server_address") ? serverAddress : null;
    }

    @Override
    public AppletContext getAppletContext() {
        return this;
    }

    @Override
    public void appletResize(int width, int height) {
    }

    // AppletContext
    @Override
    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    @Override
    public void showDocument(URL url, String target) {
        shownDocument = url.toString();
        System.out.println("showDocument: " + url + " (target " + target + ")");
    }

    @Override
    public void showStatus(String status) {
        System.out.println("status: " + status);
    }

    @Override
    public AudioClip getAudioClip(URL url) {
        return null;
    }

    @Override
    public Image getImage(URL url) {
        return null;
    }

    @Override
    public Applet getApplet(String name) {
        return null;
    }

    @Override
    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.<Applet>singletonList(applet));
    }

    @Override
    public void setStream(String key, InputStream stream) {
    }

    @Override
    public InputStream getStream(String key) {
        return null;
    }

    @Override
    public Iterator<String> getStreamKeys() {
        return Collections.emptyIterator();
    }
}
