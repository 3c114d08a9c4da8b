package com.pelvavel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXLoginPane;

import stubs.AppletHost;
import stubs.LicenseServerStub;

/**
 * The console as its users run it: started by the applet host on a licence-server stand-in that runs on a free
 * loopback port from a temporary copy of stubs/example. Finds its parts and works them as a user does.
 */
class Console {

    /**
     * Must equal the remote access password in the config of stubs/example, or every login in the
     * tests fails.
     */
    static final String PASSWORD = "admin";
    /**
     * Set on the first start and kept for the whole run. Only server is replaced, on each start.
     */
    static Path FOLDER;
    static int PORT;
    static AppletHost HOST;
    static LicserverGUI GUI;
    static LicenseServerStub server;

    /** Starts the server and, the first time, the console on it */
    static void start(String... replacements) {
        // The host and its console are made once. Later starts only put a fresh server on the same
        // folder and port, which is the address the console was opened on.
        if (HOST == null) {
            try {
                FOLDER = Files.createTempDirectory("licserver");
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
            // Taken once and reused for every restart, because the console keeps talking to this
            // port.
            PORT = freePort();
            startServer(replacements);
            HOST = new AppletHost("http://localhost:" + PORT);
            // The first LicserverGUI in the tree of the opened window, or null when there is none.
            GUI = find(onEdt(HOST::open), LicserverGUI.class, gui -> true);
        } else {
            startServer(replacements);
        }
    }

    /** Starts the server on a fresh copy of the example folder; replacements: pairs of config text and its new text */
    static void startServer(String... replacements) {
        // The old server stops before its folder is wiped and its port taken again.
        if (server != null) {
            server.stop();
        }
        server = startServer(FOLDER, PORT, replacements);
    }

    static LicenseServerStub startServer(Path folder, int port, String... replacements) {
        try {
            Files.createDirectories(folder);
            try (Stream<Path> files = Files.walk(folder)) {
                // Reverse order puts each entry before its parent folder, so folders are already
                // empty when deleted. The folder itself is kept.
                files.sorted((a, b) -> b.compareTo(a)).filter(path -> !path.equals(folder)).forEach(path -> path.toFile().delete());
            }
            Path example = Path.of("stubs", "example");
            try (Stream<Path> files = Files.walk(example)) {
                for (Path path : (Iterable<Path>) files::iterator) {
                    if (!path.equals(example)) {
                        // Walk order gives parents before children, so each folder exists before
                        // its files are copied into it. Files.copy refuses an existing target,
                        // which is why the folder is wiped first.
                        Files.copy(path, folder.resolve(example.relativize(path).toString()));
                    }
                }
            }
            // Points the server at the free port, which is where the console connects.
            String config = read(folder.resolve("licserver.cfg")).replace("TCP_LISTEN_PORT = 6200", "TCP_LISTEN_PORT = " + port);
            // Replacements are pairs of old text and new text and must be an even count. Each pair
            // works on the result of the pairs before it.
            for (int i = 0; i < replacements.length; i += 2) {
                config = config.replace(replacements[i], replacements[i + 1]);
            }
            Files.writeString(folder.resolve("licserver.cfg"), config);
            Path data = folder.resolve("data.json");
            // Samples every second instead of every five, so the charts gain points well within
            // the 15-second waits.
            Files.writeString(data, read(data).replace("\"sampleSeconds\": 5", "\"sampleSeconds\": 1"));
            return new LicenseServerStub(folder.toFile());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    static int freePort() {
        // Port 0 makes the system pick a free port. The socket is closed on return, so the port is
        // free at that moment but not held.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** A fresh server, no other window than the console's, logged out, the Dashboard shown and the server up */
    static void reset(String... replacements) {
        start(replacements);
        // A dialog left open by an earlier test would otherwise be found by waitForWindow or
        // dialog in the next one.
        for (Window window : Window.getWindows()) {
            if (window != SwingUtilities.getWindowAncestor(GUI)) {
                onEdt(() -> {
                    window.dispose();
                    return null;
                });
            }
        }
        JLoginPane.getInstance().logOut();
        JDashboard dashboard = field(GUI, "jDashboardTab");
        showTab(dashboard);
        // The Refresh makes the console contact the new server now. The wait ends once the overlay
        // is gone.
        click(field(dashboard, "jRefreshButton"));
        waitFor("the server is up", () -> !JGlassPane.getInstance().isVisible());
    }

    static Path config() {
        return FOLDER.resolve("licserver.cfg");
    }

    static String read(Path path) {
        try {
            return Files.readString(path);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** Shows a tab of the console or of its Configuration panel, as a click on the tab does */
    static void showTab(Component tab) {
        onEdt(() -> {
            ((JTabbedPane) tab.getParent()).setSelectedComponent(tab);
            return null;
        });
    }

    /**
     * Runs the task on the Swing event thread and waits for it. On that thread it runs directly,
     * because invokeAndWait cannot be called from there. Checked exceptions come back wrapped in
     * IllegalStateException.
     */
    static <T> T onEdt(Callable<T> task) {
        if (SwingUtilities.isEventDispatchThread()) {
            try {
                return task.call();
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }
        AtomicReference<T> result = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result.set(task.call());
                } catch (Exception ex) {
                    throw new IllegalStateException(ex);
                }
            });
        } catch (Exception ex) {
            // invokeAndWait wraps what the task threw in InvocationTargetException, so such errors
            // arrive wrapped twice.
            throw new IllegalStateException(ex);
        }
        return result.get();
    }

    /**
     * Checks the condition on the event thread every 50 ms for up to 15 seconds, then fails the
     * test and names what was awaited.
     */
    static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!onEdt(condition)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            sleep(50);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Presses and releases the left mouse button on an enabled, showing component */
    static void click(Component component) {
        click(component, 3, 3);
    }

    static void click(Component component, int x, int y) {
        // Checked first, so a hidden or disabled component fails here instead of silently ignoring
        // the click.
        assertTrue(onEdt(() -> component.isShowing() && component.isEnabled()), "clickable: " + component);
        // The events are posted, not waited for, so callers must wait for their effect. Only the
        // press carries BUTTON1_DOWN_MASK, as in a real click.
        SwingUtilities.invokeLater(() -> {
            for (int id : new int[]{MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
                component.dispatchEvent(new MouseEvent(component, id, System.currentTimeMillis(),
                        id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0, x, y, 1, false, MouseEvent.BUTTON1));
            }
        });
    }

    /** Presses and releases a key on a component */
    static void key(Component component, int keyCode) {
        SwingUtilities.invokeLater(() -> {
            for (int id : new int[]{KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED}) {
                // No KEY_TYPED event is sent, so no character is inserted. Callers set the text
                // first and send a key only to run the key listeners.
                component.dispatchEvent(new KeyEvent(component, id, System.currentTimeMillis(), 0, keyCode, KeyEvent.CHAR_UNDEFINED));
            }
        });
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Depth first with the root before its children, so the match highest in the tree comes first.
     * Returns null when nothing matches.
     */
    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> condition) {
        List<T> found = findAll(root, type, condition);
        return found.isEmpty() ? null : found.get(0);
    }

    static <T extends Component> List<T> findAll(Container root, Class<T> type, Predicate<T> condition) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root) && condition.test(type.cast(root))) {
            found.add(type.cast(root));
        }
        for (Component child : root.getComponents()) {
            if (child instanceof Container) {
                found.addAll(findAll((Container) child, type, condition));
            }
        }
        return found;
    }

    static AbstractButton button(Container root, String text) {
        return find(root, AbstractButton.class, button -> text.equals(button.getText()));
    }

    /** Waits for a showing window holding a component of the type, and returns that component */
    static <T extends Component> T waitForWindow(Class<T> type) {
        AtomicReference<T> found = new AtomicReference<>();
        waitFor("a window with a " + type.getSimpleName(), () -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && find(window, type, component -> true) != null) {
                    found.set(find(window, type, component -> true));
                    return true;
                }
            }
            return false;
        });
        return found.get();
    }

    /** Waits for a message or question dialog and answers it with the button of that text; returns its message */
    static String answer(String buttonText) {
        JOptionPane pane = waitForWindow(JOptionPane.class);
        // Read before the click, while the pane is still open. String.valueOf also turns a
        // non-text or null message into text.
        String message = String.valueOf(pane.getMessage());
        click(button(pane, buttonText));
        // Waiting for the close keeps the next answer from finding this same pane.
        waitFor("the dialog closes", () -> !pane.isShowing());
        return message;
    }

    /** Waits for the file chooser and chooses the file, as typing its name and pressing the approve button does */
    static void choose(File file) {
        JFileChooser chooser = waitForWindow(JFileChooser.class);
        onEdt(() -> {
            // approveSelection closes the chooser with the file chosen, as the approve button
            // does.
            chooser.setSelectedFile(file);
            chooser.approveSelection();
            return null;
        });
        waitFor("the file chooser closes", () -> !chooser.isShowing());
    }

    /** Waits for the login frame, types the password and presses Log in; returns the frame */
    static JXLoginPane.JXLoginFrame login(String password) {
        JXLoginPane pane = waitForWindow(JXLoginPane.class);
        onEdt(() -> {
            find(pane, JPasswordField.class, field -> true).setText(password);
            return null;
        });
        // The button is found by its bundle text, so it follows the language of the bundle.
        click(button(SwingUtilities.getWindowAncestor(pane), ApplicationResourcesBundle.getText("tab.loginPane.label.login")));
        return (JXLoginPane.JXLoginFrame) SwingUtilities.getWindowAncestor(pane);
    }

    /** The showing dialog, if any */
    static JDialog dialog() {
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && window instanceof JDialog) {
                return (JDialog) window;
            }
        }
        return null;
    }

    static String text(Object owner, String name) {
        return onEdt(() -> ((JLabel) field(owner, name)).getText());
    }

    static void setText(Object owner, String name, String text) {
        onEdt(() -> {
            ((JTextField) field(owner, name)).setText(text);
            return null;
        });
    }

    /** Logs in through the Configuration tab and shows one of its tabs */
    static <T extends Component> T configurationTab(String name) {
        JConfigurationPanel configuration = field(GUI, "jConfigurationPanelTab");
        showTab(configuration);
        // Logs in only once. The login lasts until reset logs out.
        if (!JLoginPane.getInstance().isLogIn()) {
            login(PASSWORD);
            waitFor("the login", () -> JLoginPane.getInstance().isLogIn());
        }
        T tab = field(configuration, name);
        showTab(tab);
        sleep(500); // the tab shows what the server answers to its Refresh
        // An empty task on the event thread lets the events queued so far run before the tab is
        // returned.
        onEdt(() -> null);
        return tab;
    }

    static int column(JTable table, String name) {
        // getAsInt throws when no column has the name, so a renamed column fails here.
        return onEdt(() -> IntStream.range(0, table.getColumnCount()).filter(i -> table.getColumnName(i).equals(name)).findFirst().getAsInt());
    }

    static int row(JTable table, String column, Object value) {
        int col = column(table, column);
        // A view row index, or -1 when no row holds the value.
        return onEdt(() -> IntStream.range(0, table.getRowCount()).filter(i -> value.equals(table.getValueAt(i, col))).findFirst().orElse(-1));
    }

    /** Starts editing the Action cell of a row, as a click on it does, and returns the editor */
    static Component editAction(JTable table, int row) {
        int col = column(table, "Action");
        return onEdt(() -> {
            // Returns null when editing does not start, for example on a cell that cannot be
            // edited.
            table.editCellAt(row, col);
            return table.getEditorComponent();
        });
    }

    static List<String> configLines() {
        // Splits on \n only. A file with \r\n would keep a \r on each line, and those lines would
        // not equal the expected ones.
        return Arrays.asList(read(config()).split("\n"));
    }

    /** Types each value into the field and presses Save: the label beside the field shows the message of the value */
    static void assertMessages(Object tab, String field, String label, String saveButton, Map<String, String> messages) {
        messages.forEach((value, message) -> {
            setText(tab, field, value);
            click(field(tab, saveButton));
            // A non-empty message means the value is invalid, which first brings up the error
            // dialog that has to be closed.
            if (!message.isEmpty()) {
                assertEquals(ApplicationResourcesBundle.getText("validation.msg.error.fields"), answer("OK"));
            }
            assertEquals(message, text(tab, label), "for " + value);
        });
    }

}
