/*
 * End-to-end Swing tests that drive the console through Console's helpers, against a
 * LicenseServerStub that serves a fresh copy of the example folder on a loopback port. Before each
 * test, reset() restarts that server, closes stray windows, logs out and waits on the Dashboard
 * until the overlay hides. Tests therefore share one console window but start from the same files
 * and login state. Each test clicks, types and answers dialogs as a user would, then polls with
 * waitFor for the asynchronous answers. It checks labels, tables, charts, or the files the server
 * writes such as licserver.cfg and licserver.log. Expected texts are read from
 * ApplicationResourcesBundle, so they follow the properties file rather than fixed strings.
 */
package com.pelvavel;

import static com.pelvavel.Console.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.text.StyleConstants;

import org.jdesktop.swingx.JXLoginPane;
import org.jfree.chart.ChartPanel;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.ActivationServiceStub;
import stubs.LicenseServerStub;

/**
 * One test for each job of the console (shared/JOBS.md), run as its users run it.
 */
class JobsTest {

    /**
     * Without this, a test would see the config file, login and selected tab left by the test
     * before it.
     */
    @BeforeEach
    void freshServer() {
        reset();
    }

    /** The last value of a line of a chart */
    static Number lastValue(Object chart, String line) {
        // Reads the chart on the event thread, like every other read of Swing state in these
        // tests.
        return onEdt(() -> {
            ChartPanel panel = field(chart, "jChartPanel");
            // A plot may hold several datasets; only TimeSeriesCollections are searched, and the
            // first one with a non-empty series of that key gives the value.
            for (int i = 0; i < panel.getChart().getXYPlot().getDatasetCount(); i++) {
                if (panel.getChart().getXYPlot().getDataset(i) instanceof TimeSeriesCollection) {
                    TimeSeries series = ((TimeSeriesCollection) panel.getChart().getXYPlot().getDataset(i)).getSeries(line);
                    if (series != null && series.getItemCount() > 0) {
                        return series.getValue(series.getItemCount() - 1);
                    }
                }
            }
            // Null means no such line or no sample yet, so a waitFor comparing against a number
            // keeps polling.
            return null;
        });
    }

    @Test
    void startShowsBannersFiveTabsAndTextsOfTheBundle() {
        JTabbedPane tabs = field(GUI, "jTabbedPane");
        // Checks both the titles and their order, which are the five top-level tabs.
        assertEquals(List.of("Dashboard", "Hostids", "License usage", "Log file", "Configuration"),
                onEdt(() -> IntStream.range(0, tabs.getTabCount()).mapToObj(tabs::getTitleAt).collect(Collectors.toList())));
        assertTrue(onEdt(() -> ((Component) field(GUI, "jTopBaner1")).isShowing() && ((Component) field(GUI, "jBottomBanner1")).isShowing()));
        // Collects the text of every label and button in the whole console window tree.
        List<String> texts = onEdt(() -> {
            List<String> all = new ArrayList<>();
            findAll(GUI, JLabel.class, label -> true).forEach(label -> all.add(label.getText()));
            findAll(GUI, AbstractButton.class, button -> true).forEach(button -> all.add(button.getText()));
            return all;
        });
        assertTrue(texts.contains(ApplicationResourcesBundle.getText("tab.dashboard.label.hostname")));
        // A text that still looks like a key, e.g. button.save.text, means getText found no such
        // key in the properties file and returned the key itself.
        assertTrue(texts.stream().noneMatch(text -> text != null && text.matches("(tab|button|label|dialog)\\.[\\w.]+")), texts.toString());
    }

    @Test
    void overlayShowsWhileTheServerIsDown() throws Exception {
        JDashboard dashboard = field(GUI, "jDashboardTab");
        // Once the stub is stopped, the refresh fails in HttpPage, which reports the server down
        // to ServerStateMonitor; the glass pane must then show the serverDown text.
        server.stop();
        click(field(dashboard, "jRefreshButton"));
        waitFor("the overlay shows", () -> JGlassPane.getInstance().isVisible()
                && ApplicationResourcesBundle.getText("serverstatemonitor.msg.serverDown").equals(field(JGlassPane.getInstance(), "message")));
        // A new stub serves the same folder on the same port; the overlay must hide without any
        // click, so the console has to notice by itself that the server is back.
        server = new LicenseServerStub(FOLDER.toFile());
        waitFor("the overlay goes", () -> !JGlassPane.getInstance().isVisible());
    }

    @Test
    void dashboardShowsTheStatusOfTheServer() throws Exception {
        JDashboard dashboard = field(GUI, "jDashboardTab");
        // The port label reading the stub's port shows that the first status answer has arrived,
        // before the other labels are compared.
        waitFor("the status shows", () -> ((JLabel) field(dashboard, "jLabelPort")).getText().equals(String.valueOf(PORT)));
        assertEquals(InetAddress.getLocalHost().getHostName(), text(dashboard, "jLabelHostname"));
        assertEquals(System.getProperty("user.name"), text(dashboard, "jLabelUsername"));
        assertEquals(LicenseServerStub.VERSION, text(dashboard, "jLabelVersion"));
        // Uptime is expected as 0 minutes because reset() started the stub moments before.
        assertEquals("0" + ApplicationResourcesBundle.getText("tab.dashboard.text.uptime.minutes"), text(dashboard, "jLabelUptime"));
        assertEquals(ApplicationResourcesBundle.getText("tab.dashboard.text.hal.disabled"), text(dashboard, "jLabelHal"));
        assertEquals(ApplicationResourcesBundle.getText("tab.dashboard.text.extendedLog.disabled"), text(dashboard, "jLabelExtendedLog"));
        assertTrue(text(dashboard, "jLabelPlatform").startsWith(System.getProperty("os.name")));
        assertTrue(List.of("Physical", "Virtual").contains(text(dashboard, "jLabelMachineType")));
        // Both counts of 3 are those of the example folder's data.
        assertEquals("3", text(dashboard, "jLabelUsers"));
        assertEquals("3", text(dashboard, "jLabelLicenses"));
        JList<?> ipList = field(dashboard, "jListIP");
        // Each address is trimmed before the comparison, so padded list entries still match the
        // loopback address.
        assertTrue(onEdt(() -> IntStream.range(0, ipList.getModel().getSize()).anyMatch(i -> ipList.getModel().getElementAt(i).toString().trim().equals("127.0.0.1"))));
    }

    @Test
    void dashboardChartsDrawTheSamplesOfTheServer() throws Exception {
        JTabbedPaneStatistics statistics = field(field(GUI, "jDashboardTab"), "jTabbedPaneStatistics");
        JLicUsageChart usage = field(statistics, "jLicUsageChart");
        JComboBox<?> features = field(usage, "jFeaturesComboBox");
        // The example data holds three features, each listed as name and version.
        waitFor("the features", () -> features.getItemCount() == 3);
        assertEquals(List.of("cad v1.0", "render v2.1", "viewer v1.0"),
                onEdt(() -> IntStream.range(0, 3).mapToObj(i -> features.getItemAt(i).toString()).collect(Collectors.toList())));
        // cad: alice holds 2 licenses, carol 1
        waitFor("the usage line", () -> Integer.valueOf(3).equals(lastValue(usage, "used")));
        sleep(500); // the loads of the refresh are done
        // Choosing render makes the chart redraw its used line, whose last sample must be 1.
        onEdt(() -> {
            features.setSelectedItem("render v2.1");
            return null;
        });
        waitFor("the usage line of render", () -> Integer.valueOf(1).equals(lastValue(usage, "used")));
        JNetworkStatisticsChart network = field(statistics, "jNetworkStatisticsChart");
        // The users line must match the three users; dataSent only has to have a sample.
        waitFor("the network lines", () -> Integer.valueOf(3).equals(lastValue(network, "users")) && lastValue(network, "dataSent") != null);

        // the last feature selected, then the server holds one feature less: the selection moves to the new last one
        onEdt(() -> {
            // viewer is the third and last item, so once it is gone its index 2 no longer exists
            // in a list of two.
            features.setSelectedItem("viewer v1.0");
            return null;
        });
        // The stub is stopped, the viewer entry is cut from data.json, and a new stub on the same
        // folder then serves two features.
        server.stop();
        Path data = FOLDER.resolve("data.json");
        // The replaced text must match the file exactly, comma and indent included, or nothing is
        // removed and the wait for two features times out.
        Files.writeString(data, read(data).replace(",\n    {\"feature\": \"viewer\", \"version\": \"1.0\", \"totalLicenses\": -1}", ""));
        server = new LicenseServerStub(FOLDER.toFile());
        waitFor("the server is up", () -> !JGlassPane.getInstance().isVisible());
        // The refresh click makes the console ask the new stub for its feature list.
        click(field(field(GUI, "jDashboardTab"), "jRefreshButton"));
        waitFor("two features", () -> features.getItemCount() == 2);
        assertEquals("render v2.1", onEdt(() -> String.valueOf(features.getSelectedItem())));
        // reset() copies the example folder again, so viewer is back for the tests that follow.
        reset();
        // Waits until the dashboard shows the restored licenses count of 3.
        waitFor("the features of the example again", () -> text(field(GUI, "jDashboardTab"), "jLabelLicenses").equals("3"));
    }

    @Test
    void restartAndShutdownAfterLogin() {
        JDashboard dashboard = field(GUI, "jDashboardTab");
        // No question dialog comes first: the login frame shows at once, so restart carries no
        // confirmation message for LicenseServerControl to ask.
        click(field(dashboard, "jRestartButton"));
        login(PASSWORD);
        // The log must hold REMOTE_RESTART and, on a later line, the started line; (?s) lets .*
        // cross line breaks.
        waitFor("the server restarts", () -> read(FOLDER.resolve("licserver.log")).matches("(?s).*REMOTE_RESTART.*\n.*started, listening.*"));

        // The restart login still holds, so after Yes the shutdown runs without a second login
        // frame.
        click(field(dashboard, "jShutdownButton"));
        assertEquals(ApplicationResourcesBundle.getText("dialog.serverAction.shutdown"), answer("Yes"));
        waitFor("the server stops", () -> read(FOLDER.resolve("licserver.log")).contains("REMOTE_SHUTDOWN: shutdown asked by the console\n"));
        // A short pause, so that the refresh reaches a server that has already stopped.
        sleep(500);
        click(field(dashboard, "jRefreshButton"));
        // The overlay shows that the console saw the server go down.
        waitFor("the overlay shows", () -> JGlassPane.getInstance().isVisible());
    }

    @Test
    void hostidsAreListedAndSavedGroupedByType() throws Exception {
        JHostids hostids = field(GUI, "jHostidsTab");
        showTab(hostids);
        JHostidsTable table = field(hostids, "jHostidsTable");
        waitFor("the hostids", () -> table.getRowCount() > 0);
        // In the row whose Type is Hostname, column 1 must hold this machine's name.
        int hostname = row(table, "Type", "Hostname");
        assertEquals(InetAddress.getLocalHost().getHostName(), onEdt(() -> table.getValueAt(hostname, 1)));
        // The filter header must be enabled and bound to this very table.
        assertTrue(onEdt(() -> table.filterHeader.isEnabled() && table.filterHeader.getTable() == table));

        // A temp name is reserved and then deleted, so the chooser saves to a new path and a
        // length above zero shows that the save happened.
        File file = Files.createTempFile("hostids", ".txt").toFile();
        file.delete();
        click(field(hostids, "jSaveButton"));
        choose(file);
        waitFor("the file is written", () -> file.length() > 0);
        // Each entry is written as a "Type: description" line followed by a "Hostid:" line.
        assertTrue(read(file.toPath()).contains("Hostname: Name of the machine\nHostid: " + InetAddress.getLocalHost().getHostName() + "\n"));
        Set<String> types = new HashSet<>();
        // Groups are separated by blank lines; within a group every even line must start with the
        // group's type, and odd lines are its Hostid lines.
        for (String group : read(file.toPath()).split("\n\n")) {
            String[] lines = group.split("\n");
            // The type is the text before the first colon of the group's first line, e.g. Hostname
            // from "Hostname: Name of the machine".
            String type = lines[0].substring(0, lines[0].indexOf(':'));
            for (int i = 0; i < lines.length; i += 2) {
                assertTrue(lines[i].startsWith(type + ": "), "one type a group: " + group);
            }
            // Set.add returns false on a repeat, which fails the test when one type is split over
            // two groups.
            assertTrue(types.add(type), "one group a type: " + type);
        }
    }

    @Test
    void licenseUsageShowsFeaturesAndRemovesUsers() {
        JLicStat licStat = field(GUI, "jLicStatTab");
        showTab(licStat);
        // Index 0 is the features table and index 1 the users table.
        JTableExt[] tables = field(licStat, "jLicStatTables");
        waitFor("the features", () -> tables[0].getRowCount() == 3);
        int viewer = row(tables[0], "Feature", "viewer");
        int total = column(tables[0], "Total Licenses");
        // viewer has totalLicenses -1 in data.json, which the renderer must show as the unlimited
        // text rather than as a number.
        assertEquals(ApplicationResourcesBundle.getText("tab.licstatFeatures.label.totalLicenses.unlimited"),
                onEdt(() -> ((JLabel) tables[0].prepareRenderer(tables[0].getCellRenderer(viewer, total), viewer, total)).getText()));

        // Switching the view to Users brings up the second table.
        onEdt(() -> {
            ((JComboBox<?>) field(licStat, "jViewTypeComboBox")).setSelectedItem("Users");
            return null;
        });
        JTable users = tables[1];
        waitFor("the users", () -> users.isShowing() && users.getRowCount() == 3);
        // The test is logged out after reset(), so the Action click leads to a question and then
        // to the login frame.
        click(editAction(users, row(users, "Name", "alice")));
        answer("Yes");
        login(PASSWORD);
        waitFor("alice is removed", () -> users.getRowCount() == 2);
        assertEquals(-1, row(users, "Name", "alice"));

        // carol checked out 30 seconds ago: the server refuses
        click(editAction(users, row(users, "Name", "carol")));
        // The login still holds, so no frame follows the Yes. The refusal dialog joins the bundle
        // text and the server's reason, which rests on MIN_USER_REMOVE_TIME = 120 in the example
        // config.
        answer("Yes");
        assertEquals(ApplicationResourcesBundle.getText("tab.licstatUsers.dialog.unableToRemove")
                + "User checked out less than 120 seconds ago.", answer("OK"));
        // After the refused removal, the two remaining rows are still listed.
        assertEquals(2, onEdt(users::getRowCount));
    }

    @Test
    void logFileIsShownFilteredSearchedAndDownloaded() throws Exception {
        JLogViewer viewer = field(GUI, "jLogViewerTab");
        showTab(viewer);
        String log = read(FOLDER.resolve("licserver.log"));
        JTextPane display = field(viewer, "jLogDisplay");
        // The unfiltered display must equal the log file character for character.
        waitFor("the log shows", () -> display.getText().equals(log));

        // The warning filter leaves the example log's single WARNING line.
        click(field(viewer, "jWarningFilter"));
        waitFor("the warnings", () -> !display.getText().equals(log));
        assertEquals("2026-12-01 09:30:05 WARNING: Wrong password for remote access\n", onEdt(display::getText));
        // The error filter replaces the warning filter rather than adding to it, so only the
        // single ERROR line remains.
        click(field(viewer, "jErrorFilter"));
        waitFor("the errors", () -> display.getText().equals(
                "2026-12-01 10:02:17 ERROR: Removing license file /opt/licenses/old.lic refused: not a file of the license folder\n"));
        // Clearing the filters brings back the whole text.
        click(field(viewer, "jNoFilters"));
        waitFor("the whole log", () -> display.getText().equals(log));

        // search: the first Next selects the first match, then Next and Previous walk the others
        JTextField search = field(viewer, "jSearchField");
        // Offsets of every CHECKOUT in the log; the display's selection start must land on these
        // in turn.
        List<Integer> matches = new ArrayList<>();
        for (int at = log.indexOf("CHECKOUT"); at != -1; at = log.indexOf("CHECKOUT", at + 1)) {
            matches.add(at);
        }
        assertEquals(3, matches.size());
        // The search word is typed in lower case, so finding CHECKOUT shows that the search
        // ignores case.
        setText(viewer, "jSearchField", "checkout");
        // setText sends no key event, so a T key press follows as the last keystroke of typing;
        // Enter then runs the search.
        key(search, KeyEvent.VK_T);
        key(search, KeyEvent.VK_ENTER);
        waitFor("the first match", () -> display.getSelectionStart() == matches.get(0));
        click(field(viewer, "jNextButton"));
        waitFor("the second match", () -> display.getSelectionStart() == matches.get(1));
        click(field(viewer, "jNextButton"));
        waitFor("the third match", () -> display.getSelectionStart() == matches.get(2));
        // At the third and last match, Next is disabled.
        assertFalse(onEdt(((Component) field(viewer, "jNextButton"))::isEnabled));
        key(search, KeyEvent.VK_ENTER);
        assertFalse(onEdt(((Component) field(viewer, "jNextButton"))::isEnabled), "Enter at the last match leaves Next off");
        click(field(viewer, "jPrevButton"));
        waitFor("the second match again", () -> display.getSelectionStart() == matches.get(1));
        // a single match
        setText(viewer, "jSearchField", "Wrong password");
        key(search, KeyEvent.VK_D);
        key(search, KeyEvent.VK_ENTER);
        // With one match, Enter selects it at its only offset.
        waitFor("the only match", () -> display.getSelectionStart() == log.indexOf("Wrong password"));
        // a word with no match yet: new log text that holds it is searched too, each new match once
        setText(viewer, "jSearchField", "zzz");
        key(search, KeyEvent.VK_Z);
        key(search, KeyEvent.VK_ENTER);
        // Two rounds: each appends one zzz line and reloads, and Next must select the newest match
        // at lastIndexOf.
        for (int match = 1; match <= 2; match++) {
            Files.writeString(FOLDER.resolve("licserver.log"), "2026-12-01 18:0" + match + ":00 INFO: zzz\n", StandardOpenOption.APPEND);
            String longer = read(FOLDER.resolve("licserver.log"));
            click(field(viewer, "jReloadButton"));
            waitFor("the new text", () -> display.getText().equals(longer));
            click(field(viewer, "jNextButton"));
            waitFor("the new match", () -> display.getSelectionStart() == longer.lastIndexOf("zzz"));
        }
        // a new, shorter log file: the display and the search start over
        Files.writeString(FOLDER.resolve("licserver.log"), "2026-12-02 00:00:00 INFO: rotated, zzz\n");
        // The new file is shorter than the text shown, so only a full reload makes the display
        // equal to it.
        click(field(viewer, "jReloadButton"));
        waitFor("the new log file", () -> display.getText().equals(read(FOLDER.resolve("licserver.log"))));
        click(field(viewer, "jNextButton"));
        waitFor("its match", () -> display.getSelectionStart() == read(FOLDER.resolve("licserver.log")).indexOf("zzz"));

        // This time the temp file is kept, so the download overwrites a file that already exists.
        File file = Files.createTempFile("licserver", ".log").toFile();
        click(field(viewer, "jDownloadButton"));
        choose(file);
        waitFor("the log is saved", () -> read(file.toPath()).equals(read(FOLDER.resolve("licserver.log"))));
    }

    @Test
    void loginWithTheRightPasswordOnly() {
        JConfigurationPanel configuration = field(GUI, "jConfigurationPanelTab");
        showTab(configuration);
        // A wrong password keeps the frame open with status FAILED and makes the stub log a
        // warning.
        JXLoginPane.JXLoginFrame frame = login("wrong");
        waitFor("the error", () -> ((JXLoginPane) frame.getPanel()).getStatus() == JXLoginPane.Status.FAILED);
        assertTrue(onEdt(frame::isShowing));
        assertTrue(read(FOLDER.resolve("licserver.log")).endsWith("WARNING: Wrong password for remote access\n"));
        // Cancelling leaves the Configuration tab showing only its warning label, with its inner
        // tabs hidden.
        click(button(frame, ApplicationResourcesBundle.getText("tab.loginPane.label.cancel")));
        waitFor("the warning", () -> ((JLabel) field(configuration, "jWarningLabel")).isShowing());
        assertFalse(onEdt(((Component) field(configuration, "jTabbedPane"))::isVisible));

        // Leaving the tab and coming back brings up the login frame again.
        showTab(field(GUI, "jDashboardTab"));
        showTab(configuration);
        login(PASSWORD);
        waitFor("the configuration tabs", () -> ((Component) field(configuration, "jTabbedPane")).isShowing());
        assertFalse(onEdt(((Component) field(configuration, "jWarningLabel"))::isVisible));
        assertTrue(JLoginPane.getInstance().isLogIn());
    }

    @Test
    void licenseManagementAddsKeysAndManagesLicenseFiles() throws Exception {
        // JLicenseActivator reads lac.address at each call, so setting the property here points it
        // at this activation stub.
        ActivationServiceStub activationService = new ActivationServiceStub(freePort());
        System.setProperty("lac.address", "http://localhost:" + activationService.getPort() + "/");
        try {
            JLicenseManagement management = configurationTab("jLicenseManagementTab");
            JLicenseManagementTable keys = field(management, "jLicenseManagementTable");
            setText(management, "jKeyTextField", "ABCDE-12345-FGHIJ-67890");
            click(field(management, "jAddKeyButton"));
            // The stub refuses this key with error 3, so the row shows Not activated and the
            // reason in column 2.
            waitFor("the key, its activation refused", () -> keys.getRowCount() == 1 && "Not activated".equals(keys.getValueAt(0, 1))
                    && String.valueOf(keys.getValueAt(0, 2)).startsWith("Error 3, reason: activation key ABCDE-12345-FGHIJ-67890 is refused"));

            // The Action editor holds more than one label; the remove label is the one whose
            // tooltip is the remove text.
            click(find((Container) editAction(keys, 0), JLabel.class,
                    label -> ApplicationResourcesBundle.getText("tab.licenseManagement.table.action.tooltip.remove").equals(label.getToolTipText())));
            answer("Yes");
            waitFor("the key is removed", () -> keys.getRowCount() == 0);
        } finally {
            activationService.stop();
            System.clearProperty("lac.address");
        }

        JLicenseManagement management = field(field(GUI, "jConfigurationPanelTab"), "jLicenseManagementTab");
        JLicenseFilesTable files = field(management, "jLicenseFilesTable");
        String folder = FOLDER.resolve("licenses").toAbsolutePath() + File.separator;
        // The example folder holds two license files, listed by absolute path.
        waitFor("the license files", () -> files.getRowCount() == 2);
        assertTrue(row(files, "Filename", folder + "cad.lic") >= 0);

        Path upload = Files.createTempDirectory("upload").resolve("new.lic");
        Files.writeString(upload, "FEATURE new\n{\n  COUNT = 1\n}");
        click(field(management, "jUploadFileButton"));
        choose(upload.toFile());
        // An upload asks whether to restart; No keeps the stub running while the copy in licenses/
        // is compared.
        assertEquals(ApplicationResourcesBundle.getText("dialog.serverAction.restart"), answer("No"));
        assertEquals(read(upload), read(FOLDER.resolve("licenses/new.lic")));
        waitFor("the uploaded file is listed", () -> files.getRowCount() == 3 && row(files, "Filename", folder + "new.lic") >= 0);

        // Removing render.lic through its Action cell must delete the file from the server's
        // folder.
        click(editAction(files, row(files, "Filename", folder + "render.lic")));
        answer("Yes");
        waitFor("the file is removed", () -> files.getRowCount() == 2);
        assertFalse(Files.exists(FOLDER.resolve("licenses/render.lic")));
    }

    @Test
    void halSavesThreeServersAndShowsWhichRun() {
        int peerPort = freePort();
        // A second stub, on its own port and in a sibling folder, is the HAL server that runs.
        LicenseServerStub peer = startServer(FOLDER.resolveSibling(FOLDER.getFileName() + "-peer"), peerPort);
        try {
            JHalTab hal = configurationTab("jHalTab");
            click(field(hal, "jEnableCheckBox"));
            // Nothing listens on this free port, so a server named with it is never up.
            int deadPort = freePort();
            setText(hal, "jServer1TextField", peerPort + "@localhost");
            setText(hal, "jServer2TextField", deadPort + "@localhost");
            // "localhost" lacks the port@host form, so the label gets both the syntax and
            // no-server messages, joined by a space as ValidationManager joins them.
            setText(hal, "jServer3TextField", "localhost");
            click(field(hal, "jSaveButton"));
            assertEquals(ApplicationResourcesBundle.getText("validation.msg.error.fields"), answer("OK"));
            assertEquals(ApplicationResourcesBundle.getText("tab.hal.validation.badServerSyntax") + " "
                    + ApplicationResourcesBundle.getText("tab.hal.validation.noServer"), text(hal, "jServer3ValidationLabel"));

            setText(hal, "jServer3TextField", deadPort + "@127.0.0.1");
            click(field(hal, "jSaveButton"));
            // No declines the restart; the saved lines are then read back from licserver.cfg.
            answer("No");
            assertTrue(configLines().containsAll(List.of("HAL_SERVER1 = " + peerPort + "@localhost",
                    "HAL_SERVER2 = " + deadPort + "@localhost", "HAL_SERVER3 = " + deadPort + "@127.0.0.1")), configLines().toString());
            // Only the peer answers, so its state turns green while the two on the dead port stay
            // red.
            waitFor("the states", () -> ((Component) field(hal, "jServer1StateField")).getBackground().equals(Color.green));
            assertEquals(Color.red, onEdt(((Component) field(hal, "jServer2StateField"))::getBackground));
            assertEquals(Color.red, onEdt(((Component) field(hal, "jServer3StateField"))::getBackground));
            assertEquals(ApplicationResourcesBundle.getText("tab.hal.label.server.stateEnabled"), text(hal, "jServer1StateLabel"));
        } finally {
            // The peer is stopped even when a check fails.
            peer.stop();
        }
    }

    @Test
    void payPerUseSavesItsSettingsAndDownloadsTheDatabase() throws Exception {
        // The replacement adds a USAGE_DATABASE line after MIN_USER_REMOVE_TIME, so the stub
        // starts with a usage database.
        reset("MIN_USER_REMOVE_TIME = 120", "MIN_USER_REMOVE_TIME = 120\nUSAGE_DATABASE = usage.db");
        JPayPerUse payPerUse = configurationTab("jPayPerUseTab");
        waitFor("the settings", () -> ((JTextField) field(payPerUse, "jDatabaseTextField")).getText().equals("usage.db"));
        File file = Files.createTempFile("usage", ".db").toFile();
        click(field(payPerUse, "jDownloadButton"));
        choose(file);
        waitFor("the database is saved", () -> file.length() > 0);
        String saved = read(file.toPath());
        // The server file may have grown since the download, so the saved copy is only checked to
        // be a prefix of it.
        assertTrue(read(FOLDER.resolve("usage.db")).startsWith(saved));
        // Each sample line holds a number, then feature, version and count: cad 3, render 1,
        // viewer 0.
        assertTrue(saved.matches("(?s)\\d+ cad 1.0 3\n\\d+ render 2.1 1\n\\d+ viewer 1.0 0\n.*"), saved);
        // on another file system than the temporary folder
        File shm = Files.createTempFile(Path.of("/dev/shm"), "usage", ".db").toFile();
        shm.deleteOnExit();
        click(field(payPerUse, "jDownloadButton"));
        choose(shm);
        waitFor("the database is saved on the other file system", () -> shm.length() > 0);
        assertTrue(read(FOLDER.resolve("usage.db")).startsWith(read(shm.toPath())));

        // A single space must count as an empty file name.
        assertMessages(payPerUse, "jDatabaseTextField", "jDatabaseValidationLabel", "jSaveButton",
                Map.of(" ", ApplicationResourcesBundle.getText("validation.msg.emptyFilename")));

        setText(payPerUse, "jDatabaseTextField", "ppu.db");
        onEdt(() -> {
            ((JComboBox<?>) field(payPerUse, "jDetailsComboBox")).setSelectedItem("Extended");
            return null;
        });
        click(field(payPerUse, "jSaveButton"));
        answer("No");
        // The shown Extended is saved in upper case as EXTENDED.
        assertTrue(configLines().containsAll(List.of("USAGE_DATABASE = ppu.db", "USAGE_LEVEL = EXTENDED")));
    }

    @Test
    void loggingSettingsAreSaved() {
        JLogConfig logging = configurationTab("jLogConfigTab");
        waitFor("the settings", () -> ((JTextField) field(logging, "jTextFieldLogfilePath")).getText().equals("licserver.log"));
        // An empty path must show the emptyFilename message beside the field.
        assertMessages(logging, "jTextFieldLogfilePath", "jLogfileValidationLabel", "jButtonSave",
                Map.of("", ApplicationResourcesBundle.getText("validation.msg.emptyFilename")));

        setText(logging, "jTextFieldLogfilePath", "server.log");
        onEdt(() -> {
            ((JComboBox<?>) field(logging, "jComboBoxLogfileFormat")).setSelectedItem("Extended");
            ((JComboBox<?>) field(logging, "jComboBoxRotateInterval")).setSelectedItem("Weekly");
            ((JList<?>) field(logging, "jListExclude")).setSelectedIndices(new int[]{0, 2});
            return null;
        });
        click(field(logging, "jButtonSave"));
        answer("No");
        // Each combo's shown text is saved as its config value: Extended as EXTENDED and Weekly as
        // WEEKLY.
        assertTrue(configLines().containsAll(List.of("LOG_FILE = server.log", "LOG_FORMAT = EXTENDED",
                "LOG_EXCLUDE = CHECKOUT,STATUS", "LOGFILE_ROTATE_INTERVAL = WEEKLY")), configLines().toString());
    }

    @Test
    void configFileIsHighlightedEditedRevertedAndSaved() {
        JConfigFile configFile = configurationTab("jConfigFileTab");
        JTextPane area = field(configFile, "jConfigFileArea");
        String original = read(config());
        waitFor("the config file", () -> area.getText().equals(original));
        // The highlighter colours the text at offset 0 dark green and the TCP_LISTEN_PORT key bold
        // blue.
        assertEquals(Color.green.darker(), onEdt(() -> StyleConstants.getForeground(area.getStyledDocument().getCharacterElement(0).getAttributes())));
        int port = original.indexOf("TCP_LISTEN_PORT");
        assertTrue(onEdt(() -> StyleConstants.isBold(area.getStyledDocument().getCharacterElement(port).getAttributes())
                && StyleConstants.getForeground(area.getStyledDocument().getCharacterElement(port).getAttributes()).equals(Color.blue)));

        // Inserting through the Document edits the pane as typing would.
        onEdt(() -> {
            area.getDocument().insertString(area.getDocument().getLength(), "LICENSE_FILE = /opt/extra.lic\n", null);
            return null;
        });
        // Cancel must bring back the saved text and drop the edit.
        click(field(configFile, "jCancelButton"));
        waitFor("the edit is reverted", () -> area.getText().equals(original));
        onEdt(() -> {
            area.getDocument().insertString(area.getDocument().getLength(), "LICENSE_FILE = /opt/extra.lic\n", null);
            return null;
        });
        click(field(configFile, "jSaveButton"));
        answer("No");
        // Save writes the pane's text unchanged: the original plus the appended line.
        assertEquals(original + "LICENSE_FILE = /opt/extra.lic\n", read(config()));
    }

    @Test
    void miscSettingsAreSaved() {
        JMiscTab misc = configurationTab("jMiscTab");
        // The port field must show the free port the test config was rewritten with.
        waitFor("the settings", () -> ((JTextField) field(misc, "jTcpTextField")).getText().equals(String.valueOf(PORT)));
        assertEquals("120", onEdt(((JTextField) field(misc, "jRemovalTimeTextField"))::getText));
        setText(misc, "jTcpTextField", "6201");
        setText(misc, "jPasswordTextField", "secret");
        setText(misc, "jPasswordConfirmTextField", "secret");
        // Turning removal off saves MIN_USER_REMOVE_TIME as -1 instead of 120.
        click(field(misc, "jEnableRemovingCheckBox"));
        click(field(misc, "jSaveButton"));
        answer("No");
        assertTrue(configLines().containsAll(List.of("TCP_LISTEN_PORT = 6201", "REMOTE_ACCESS_PASSWORD = secret", "MIN_USER_REMOVE_TIME = -1")));
    }

    @Test
    void restartAfterSaveUsesTheNewSettings() {
        JLogConfig logging = configurationTab("jLogConfigTab");
        waitFor("the settings", () -> ((JTextField) field(logging, "jTextFieldLogfilePath")).getText().equals("licserver.log"));
        onEdt(() -> {
            ((JComboBox<?>) field(logging, "jComboBoxLogfileFormat")).setSelectedItem("Extended");
            return null;
        });
        click(field(logging, "jButtonSave"));
        // Yes restarts the server after the save, so the new log format takes effect.
        answer("Yes");
        waitFor("the server restarts", () -> read(FOLDER.resolve("licserver.log")).matches("(?s).*REMOTE_RESTART.*\n.*started, listening.*"));
        JDashboard dashboard = field(GUI, "jDashboardTab");
        showTab(dashboard);
        // The dashboard label must now report the restarted server's extended log.
        waitFor("extended log", () -> ((JLabel) field(dashboard, "jLabelExtendedLog")).getText()
                .equals(ApplicationResourcesBundle.getText("tab.dashboard.text.extendedLog.enabled")));
    }

    @Test
    void bannerOpensTheMakersWebsite() {
        JTopBanner banner = field(GUI, "jTopBaner1");
        int width = onEdt(banner::getWidth);
        // Clicks near the top-right corner of the banner.
        click(banner, width - 10, 10);
        // The applet host's shownDocument field must hold the website address taken from the
        // bundle.
        waitFor("the website opens", () -> ApplicationResourcesBundle.getText("x-formation.website").equals(field(HOST, "shownDocument")));
    }
}
