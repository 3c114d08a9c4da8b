/*
 * Drives the configuration GUI through the statically imported Console helpers and checks, tab by
 * tab, which validation message each input gives, what is then written to the config file and
 * server log, and how the license tab reacts to an activation service that cannot be reached or
 * that refuses. Each test begins with reset. Some pass a pair of strings whose second either
 * extends the first or is empty, so the test starts from a chosen config. Expected texts are read
 * from the resource bundle, so the assertions follow the bundle and not fixed strings.
 */
package com.pelvavel;

import static com.pelvavel.Console.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.text.StyleConstants;

import org.junit.jupiter.api.Test;

import stubs.ActivationServiceStub;

/**
 * The rules, branches and error paths that the jobs rest on.
 */
class RulesTest {

    /**
     * Looks the key up in ApplicationResourcesBundle, so a change to a message text needs no
     * change here.
     */
    static String t(String key) {
        return ApplicationResourcesBundle.getText(key);
    }

    @Test
    void activationKeysMustBeFiveGroupsOfFive() {
        reset();
        JLicenseManagement management = configurationTab("jLicenseManagementTab");
        // A LinkedHashMap keeps insertion order, so the cases run in the order written and each
        // one replaces the text the previous one left in the field.
        Map<String, String> messages = new LinkedHashMap<>();
        messages.put("", t("tab.licenseManagement.validation.keyEmpty"));
        // Four groups of five joined by dashes make 23 characters; this one has 22, so it fails
        // the length rule before any check of its signs.
        messages.put("ABCDE-12345-FGHIJ-6789", t("tab.licenseManagement.validation.keyLength"));
        // Right length, but underscores instead of dashes, so it fails the sign check and not the
        // length check.
        messages.put("ABCDE_12345_FGHIJ_67890", t("tab.licenseManagement.validation.keySigns"));
        messages.put("ABCDE-12345-FGHIJ-6789!", t("tab.licenseManagement.validation.keySigns"));
        messages.forEach((value, message) -> {
            setText(management, "jKeyTextField", value);
            click(field(management, "jAddKeyButton"));
            answer("OK");
            assertEquals(message, text(management, "jKeyValidationLabel"));
        });
        // Row count and log together show that none of the rejected keys was added or led to an
        // activation line in licserver.log; the count is read through onEdt because the table is a
        // Swing component.
        assertEquals(0, onEdt(((JLicenseManagementTable) field(management, "jLicenseManagementTable"))::getRowCount));
        assertFalse(read(FOLDER.resolve("licserver.log")).contains("Activation key"));
    }

    @Test
    void unreachableActivationServiceShowsNoInternetAndReactivationAsksAgain() throws Exception {
        reset();
        // Points the activation address at a port from freePort where no server has been started,
        // so the first activation cannot connect.
        System.setProperty("lac.address", "http://localhost:" + freePort() + "/");
        ActivationServiceStub activationService = null;
        try {
            JLicenseManagement management = configurationTab("jLicenseManagementTab");
            JLicenseManagementTable keys = field(management, "jLicenseManagementTable");
            setText(management, "jKeyTextField", "ABCDE-12345-FGHIJ-67890");
            click(field(management, "jAddKeyButton"));
            // Column 2 of the key table is where the test expects the activation message for the
            // key.
            waitFor("no Internet", () -> keys.getRowCount() == 1
                    && t("tab.licenseManagement.activationMsg.noInternet").equals(keys.getValueAt(0, 2)));

            // Starts the refusing stub on another free port and points lac.address at it; the key
            // already in the table is then activated again through the label of its row action
            // whose tooltip is the activate text.
            activationService = new ActivationServiceStub(freePort());
            System.setProperty("lac.address", "http://localhost:" + activationService.getPort() + "/");
            click(find((Container) editAction(keys, 0), JLabel.class,
                    label -> t("tab.licenseManagement.table.action.tooltip.activate").equals(label.getToolTipText())));
            // The stub answers with result code 3, so the message must begin with the error text,
            // then " 3, ", then the code text.
            waitFor("the refusal", () -> keys.getRowCount() == 1 && keys.getValueAt(0, 2).toString().startsWith(
                    t("tab.licenseManagement.activationMsg.error") + " 3, " + t("tab.licenseManagement.activationMsg.code")));
        } finally {
            // Stopping the stub and clearing lac.address in finally keeps a failed wait from
            // leaving the server running or the address set for later tests.
            if (activationService != null) {
                activationService.stop();
            }
            System.clearProperty("lac.address");
        }
    }

    @Test
    void halServersMustBePortAtHost() {
        reset();
        JHalTab hal = configurationTab("jHalTab");
        // Servers 2 and 3 get valid values so that the messages checked come only from server 1.
        click(field(hal, "jEnableCheckBox"));
        setText(hal, "jServer2TextField", "6200@localhost");
        setText(hal, "jServer3TextField", "6200@localhost");
        Map<String, String> messages = new LinkedHashMap<>();
        // "6200" has no @ and no host, so both the syntax message and the missing-server message
        // are joined by a space; "6200@" has the @ but an empty host, so only the missing-server
        // message remains.
        messages.put("6200", t("tab.hal.validation.badServerSyntax") + " " + t("tab.hal.validation.noServer"));
        messages.put("6200@", t("tab.hal.validation.noServer"));
        messages.put("62x0@localhost", t("tab.hal.validation.port.numeric"));
        messages.put("123456@localhost", t("tab.hal.validation.port.range"));
        messages.put("65536@localhost", t("tab.hal.validation.port.range"));
        // 65535 is the highest port accepted, while 65536 and 123456 give the range message; an
        // empty label means the save goes ahead.
        messages.put("65535@localhost", "");
        assertMessages(hal, "jServer1TextField", "jServer1ValidationLabel", "jSaveButton", messages);
        // answer returns the text of the dialog it closed, which must be the restart question;
        // declining the restart still leaves the saved line in the config.
        assertEquals(t("dialog.serverAction.restart"), answer("No"));
        assertTrue(configLines().contains("HAL_SERVER1 = 65535@localhost"));
    }

    @Test
    void miscRulesForPortPasswordAndRemovalTime() {
        reset();
        JMiscTab misc = configurationTab("jMiscTab");
        // Waits until the TCP field is filled, so the test edits loaded settings and not an empty
        // form.
        waitFor("the settings", () -> !((javax.swing.JTextField) field(misc, "jTcpTextField")).getText().isEmpty());
        Map<String, String> port = new LinkedHashMap<>();
        port.put("", t("tab.misc.validation.port"));
        port.put("62a0", t("tab.misc.validation.port.numeric"));
        port.put(String.valueOf(PORT), "");
        assertMessages(misc, "jTcpTextField", "jTcpValidLabel", "jSaveButton", port);
        answer("No");

        setText(misc, "jPasswordTextField", "secret");
        Map<String, String> retype = new LinkedHashMap<>();
        // Differs from "secret" only in the case of the last letter, so the confirmation has to
        // match exactly, case included.
        retype.put("secreT", t("tab.misc.validation.retypePassword"));
        retype.put("secret", "");
        assertMessages(misc, "jPasswordConfirmTextField", "jPasswordConfirmValidLabel", "jSaveButton", retype);
        answer("No");

        Map<String, String> removal = new LinkedHashMap<>();
        removal.put("", t("tab.misc.validation.removalTime"));
        removal.put("2 min", t("tab.misc.validation.removalTime.numeric"));
        // 119 is below the minimum and gives the too-low message; 120 is the smallest value
        // accepted.
        removal.put("119", t("tab.misc.validation.removalTime.toLow"));
        removal.put("120", "");
        assertMessages(misc, "jRemovalTimeTextField", "jRemovalTimeValidLabel", "jSaveButton", removal);
        answer("No");

        // disabled removal takes no time and saves -1
        setText(misc, "jRemovalTimeTextField", "1");
        // A value of 1 would fail the minimum, but with removal turned off the save goes through
        // and writes -1 instead.
        click(field(misc, "jEnableRemovingCheckBox"));
        click(field(misc, "jSaveButton"));
        answer("No");
        assertTrue(configLines().contains("MIN_USER_REMOVE_TIME = -1"));
    }

    @Test
    void keyOnSeveralLinesAndLicenseFileOutsideTheFolder() {
        // Adds two LICENSE_FILE lines pointing into /opt after the removal-time line, and the
        // table is then expected to show four rows that include both.
        reset("MIN_USER_REMOVE_TIME = 120", "MIN_USER_REMOVE_TIME = 120\nLICENSE_FILE = /opt/a.lic\nLICENSE_FILE = /opt/b.lic");
        JLicenseManagement management = configurationTab("jLicenseManagementTab");
        JLicenseFilesTable files = field(management, "jLicenseFilesTable");
        waitFor("the license files", () -> files.getRowCount() == 4);
        assertTrue(row(files, "Filename", "/opt/b.lic") >= 0);

        // The row action of /opt/a.lic is clicked and the question answered Yes, which should
        // remove that entry.
        click(editAction(files, row(files, "Filename", "/opt/a.lic")));
        answer("Yes");
        waitFor("the entry is removed", () -> files.getRowCount() == 3);
        // Only the /opt/a.lic line leaves the config; the /opt/b.lic line stays.
        waitFor("the config keeps the other line", () -> !read(config()).contains("/opt/a.lic"));
        assertTrue(configLines().contains("LICENSE_FILE = /opt/b.lic"));
        // The log records that the file itself was not removed, yet no error dialog opens.
        assertTrue(read(FOLDER.resolve("licserver.log")).contains("ERROR: Removing license file /opt/a.lic refused"));
        assertNull(dialog(), "no error for a file outside the license folder");
    }

    @Test
    void disabledSettingsLeaveTheConfigFile() {
        // Starts with three HAL servers and daily log rotation set, so that switching each off
        // shows its lines being dropped from the config.
        reset("MIN_USER_REMOVE_TIME = 120", "MIN_USER_REMOVE_TIME = 120\nHAL_SERVER1 = 6200@a\nHAL_SERVER2 = 6200@b\n"
                + "HAL_SERVER3 = 6200@c\nLOGFILE_ROTATE_INTERVAL = DAILY");
        JHalTab hal = configurationTab("jHalTab");
        waitFor("HAL is on", () -> ((JCheckBox) field(hal, "jEnableCheckBox")).isSelected());
        click(field(hal, "jEnableCheckBox"));
        click(field(hal, "jSaveButton"));
        answer("No");
        assertFalse(read(config()).contains("HAL_SERVER"));

        JLogConfig logging = configurationTab("jLogConfigTab");
        JComboBox<?> rotation = field(logging, "jComboBoxRotateInterval");
        waitFor("the rotation", () -> "Daily".equals(rotation.getSelectedItem()));
        // Selects the item on the event thread; the lambda returns null only because onEdt expects
        // a value.
        onEdt(() -> {
            rotation.setSelectedItem("None");
            return null;
        });
        click(field(logging, "jButtonSave"));
        answer("No");
        assertFalse(read(config()).contains("LOGFILE_ROTATE_INTERVAL"));
        assertTrue(configLines().contains("LOG_FILE = licserver.log"));
    }

    @Test
    void noLogFileIsShownInRed() {
        // Replaces the LOG_FILE line with nothing, so no log file is configured.
        reset("LOG_FILE = licserver.log", "");
        JLogViewer viewer = field(GUI, "jLogViewerTab");
        showTab(viewer);
        JTextPane display = field(viewer, "jLogDisplay");
        waitFor("the message", () -> display.getText().equals(t("tab.logViewer.msg.noFile")));
        // The first character of the message must be drawn in red.
        assertEquals(Color.RED, onEdt(() -> StyleConstants.getForeground(display.getStyledDocument().getCharacterElement(0).getAttributes())));
        assertFalse(onEdt(((Component) field(viewer, "jDownloadButton"))::isEnabled));
        assertFalse(onEdt(((Component) field(viewer, "jSearchField"))::isEnabled));
        // a log again: the display starts over with the whole log
        startServer();
        // After the server is started again, the reload must show the whole licserver.log, not
        // only what follows the earlier message.
        click(field(viewer, "jReloadButton"));
        waitFor("the log", () -> display.getText().equals(read(FOLDER.resolve("licserver.log"))));
    }
}
