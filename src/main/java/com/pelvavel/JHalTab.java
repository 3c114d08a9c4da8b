/*
 * A Swing tab that edits three HAL server addresses stored under the settings keys HAL_SERVER1 to
 * HAL_SERVER3, checks their syntax, saves them and shows whether each server answers. Refresh
 * reads the keys with a ReadSettings JSON request, fills the text fields and, when the first key
 * exists, starts checkServersStates. The Save button validates the fields only while the enable
 * box is ticked, then hands a SaveConfiguration runnable to the login pane, which sends
 * SaveSettings and offers a restart on success. ServerAddress splits a "port@host" string;
 * checkServerString and the background status probe both build on it. ServerData groups the three
 * widgets for one server so that index i in stateFields always means server i+1.
 */
package com.pelvavel;

import com.google.gson.Gson;
import com.jgoodies.validation.util.ValidationUtils;
import com.pelvavel.validation.AbstractComponentValidator;
import com.pelvavel.validation.ValidationManager;

import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.ExecutionException;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

public class JHalTab extends javax.swing.JPanel implements LicserverGUITab {

    public JHalTab() {
        initComponents();
        // Slot i holds the widgets for HAL_SERVER(i+1); checkServersStates reads addresses and
        // writes results by the same index, so the order here must match the order of the three
        // keys.
        stateFields[0] = new ServerData(jServer1TextField,
                jServer1StateField,
                jServer1StateLabel);
        stateFields[1] = new ServerData(jServer2TextField,
                jServer2StateField,
                jServer2StateLabel);
        stateFields[2] = new ServerData(jServer3TextField,
                jServer3StateField,
                jServer3StateLabel);

        // Called last because its callback walks stateFields, which must already hold all three
        // ServerData entries.
        Refresh();
    }

    /**
     * Each call builds a new validator, so every text field gets its own instance; the returned
     * list is empty when the string passes checkServerString and otherwise holds one localized
     * message per failed rule.
     */
    private AbstractComponentValidator getServerValidator() {
        return new AbstractComponentValidator() {

            @Override
            public List<String> validate(String s) {
                List<String> messages = new ArrayList<String>();
                checkServerString(s, messages);
                return messages;
            }
        };
    }

    /**
     * Adds a message for each rule the string breaks and returns true only when none were added,
     * so callers must pass an empty list, as both callers here do. For "7000@hal1" it adds nothing
     * and returns true; for "" it adds both the syntax and the missing-server message.
     */
    private boolean checkServerString(String s, List<String> messages) {
        ServerAddress server = new ServerAddress(s);
        // A missing "@" is reported, but checking goes on, so a string without "@" also gets the
        // missing-server message because ServerAddress then leaves host null.
        if (!server.hasSeparator()) {
            messages.add(ApplicationResourcesBundle.getText("tab.hal.validation.badServerSyntax"));
        }
        // Port rules run only when a host was found, so "7000@" yields just the missing-server
        // message. A null port, as in "@hal1", is accepted and later defaults to 6200 in
        // checkStatus.
        if (server.getHost() == null) {
            messages.add(ApplicationResourcesBundle.getText("tab.hal.validation.noServer"));
        } else if (server.getPort() != null) {
            // The length test comes before Integer.valueOf and short-circuits it, so a long digit
            // string such as "99999999999" is reported as out of range instead of overflowing int;
            // "70000" passes the length test and fails the 65535 limit.
            if (!ValidationUtils.isNumeric(server.getPort())) {
                messages.add(ApplicationResourcesBundle.getText("tab.hal.validation.port.numeric"));
            } else if (!ValidationUtils.hasMaximumLength(server.getPort(), 5)
                    || Integer.valueOf(server.getPort()) > 65535) {
                messages.add(ApplicationResourcesBundle.getText("tab.hal.validation.port.range"));
            }
        }

        return messages.isEmpty();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jConfigPanel = new javax.swing.JPanel();
        jSyntaxLabel = new javax.swing.JLabel();
        jServer1Label = new javax.swing.JLabel();
        jServer2Label = new javax.swing.JLabel();
        jServer3Label = new javax.swing.JLabel();
        jServer1TextField = new javax.swing.JTextField();
        // addField registers the field with the shared ValidationManager and returns the label
        // that displays its messages; that label is placed beside the state widgets in the layout
        // below. validationManager must already exist here, which its field initializer
        // guarantees.
        jServer1ValidationLabel = validationManager.addField(jServer1TextField, getServerValidator());
        jServer2TextField = new javax.swing.JTextField();
        jServer2ValidationLabel = validationManager.addField(jServer2TextField, getServerValidator());
        jServer3TextField = new javax.swing.JTextField();
        jServer3ValidationLabel = validationManager.addField(jServer3TextField, getServerValidator());
        jServer1StateField = new javax.swing.JTextField();
        jServer2StateField = new javax.swing.JTextField();
        jServer3StateField = new javax.swing.JTextField();
        jServer1StateLabel = new javax.swing.JLabel();
        jServer2StateLabel = new javax.swing.JLabel();
        jServer3StateLabel = new javax.swing.JLabel();
        jStateLabel = new javax.swing.JLabel();
        jSaveButton = new javax.swing.JButton();
        jCancelButton = new javax.swing.JButton();
        jDescriptionLabel1 = new javax.swing.JLabel();
        jDescriptionLabel2 = new javax.swing.JLabel();
        jEnableCheckBox = new javax.swing.JCheckBox();

        jConfigPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(ApplicationResourcesBundle.getText("tab.config.configPanel")));
        jConfigPanel.setForeground(java.awt.Color.red);

        jSyntaxLabel.setText(ApplicationResourcesBundle.getText("tab.hal.label.serverSyntax")); // NOI18N

        jServer1Label.setText(ApplicationResourcesBundle.getText("tab.hal.label.server1")); // NOI18N
        jServer1Label.setToolTipText(ApplicationResourcesBundle.getText("tab.hal.tooltip.server1")); // NOI18N

        jServer2Label.setText(ApplicationResourcesBundle.getText("tab.hal.label.server2")); // NOI18N
        jServer2Label.setToolTipText(ApplicationResourcesBundle.getText("tab.hal.tooltip.server2")); // NOI18N

        jServer3Label.setText(ApplicationResourcesBundle.getText("tab.hal.label.server3")); // NOI18N
        jServer3Label.setToolTipText(ApplicationResourcesBundle.getText("tab.hal.tooltip.server3")); // NOI18N

        jServer1TextField.setToolTipText(ApplicationResourcesBundle.getText("tab.hal.tooltip.server1")); // NOI18N

        jServer2TextField.setToolTipText(ApplicationResourcesBundle.getText("tab.hal.tooltip.server2")); // NOI18N

        jServer3TextField.setToolTipText(ApplicationResourcesBundle.getText("tab.hal.tooltip.server3")); // NOI18N

        // Each state field starts red with the label set to unknown until Refresh either probes
        // the servers or grays them out.
        jServer1StateField.setBackground(java.awt.Color.red);
        jServer1StateField.setEditable(false);
        jServer1StateField.setToolTipText(ApplicationResourcesBundle.getText("tab.hal.tooltip.serverState")); // NOI18N
        jServer1StateField.setBorder(javax.swing.BorderFactory.createBevelBorder(0));

        jServer2StateField.setBackground(java.awt.Color.red);
        jServer2StateField.setEditable(false);
        jServer2StateField.setToolTipText(ApplicationResourcesBundle.getText("tab.hal.tooltip.serverState")); // NOI18N
        jServer2StateField.setBorder(javax.swing.BorderFactory.createBevelBorder(0));

        jServer3StateField.setBackground(java.awt.Color.red);
        jServer3StateField.setEditable(false);
        jServer3StateField.setToolTipText(ApplicationResourcesBundle.getText("tab.hal.tooltip.serverState")); // NOI18N
        jServer3StateField.setBorder(javax.swing.BorderFactory.createBevelBorder(0));

        jServer1StateLabel.setText(ApplicationResourcesBundle.getText("tab.hal.label.server.stateUnknown")); // NOI18N

        jServer2StateLabel.setText(ApplicationResourcesBundle.getText("tab.hal.label.server.stateUnknown")); // NOI18N

        jServer3StateLabel.setText(ApplicationResourcesBundle.getText("tab.hal.label.server.stateUnknown")); // NOI18N

        jStateLabel.setText(ApplicationResourcesBundle.getText("tab.hal.label.serverState")); // NOI18N
        jStateLabel.setToolTipText(ApplicationResourcesBundle.getText("tab.hal.tooltip.serverState")); // NOI18N

        javax.swing.GroupLayout jConfigPanelLayout = new javax.swing.GroupLayout(jConfigPanel);
        jConfigPanel.setLayout(jConfigPanelLayout);
        // Columns from left to right: server labels, address fields (220 wide), coloured state
        // fields (18 wide), state labels, then validation labels (400 wide).
        jConfigPanelLayout.setHorizontalGroup(
            jConfigPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jConfigPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jConfigPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jConfigPanelLayout.createSequentialGroup()
                        .addComponent(jServer3Label)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jServer3TextField, javax.swing.GroupLayout.PREFERRED_SIZE, 220, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(jConfigPanelLayout.createSequentialGroup()
                        .addGroup(jConfigPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jServer2Label)
                            .addComponent(jServer1Label))
                        .addGap(18, 18, 18)
                        .addGroup(jConfigPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jServer1TextField, javax.swing.GroupLayout.PREFERRED_SIZE, 220, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jServer2TextField, javax.swing.GroupLayout.PREFERRED_SIZE, 220, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jSyntaxLabel))))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jConfigPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jConfigPanelLayout.createSequentialGroup()
                        .addGroup(jConfigPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jServer1StateField, javax.swing.GroupLayout.PREFERRED_SIZE, 18, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jServer2StateField, javax.swing.GroupLayout.PREFERRED_SIZE, 18, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jServer3StateField, javax.swing.GroupLayout.PREFERRED_SIZE, 18, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(jConfigPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jServer1StateLabel)
                            .addComponent(jServer2StateLabel)
                            .addComponent(jServer3StateLabel))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jConfigPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jServer1ValidationLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 400, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jServer2ValidationLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 400, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jServer3ValidationLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 400, javax.swing.GroupLayout.PREFERRED_SIZE)))
                    .addComponent(jStateLabel))
                .addContainerGap(502, Short.MAX_VALUE))
        );
        // Rows from top to bottom: the header row holding the syntax hint and the state heading,
        // then one baseline-aligned row per server, with the validation labels stacked in the
        // right column.
        jConfigPanelLayout.setVerticalGroup(
            jConfigPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jConfigPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jConfigPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(jStateLabel)
                    .addComponent(jSyntaxLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jConfigPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addGroup(jConfigPanelLayout.createSequentialGroup()
                        .addComponent(jServer1ValidationLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 11, Short.MAX_VALUE)
                        .addComponent(jServer2ValidationLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(jConfigPanelLayout.createSequentialGroup()
                        .addGroup(jConfigPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(jServer1Label)
                            .addComponent(jServer1TextField, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jServer1StateField, javax.swing.GroupLayout.PREFERRED_SIZE, 17, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jServer1StateLabel))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(jConfigPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jServer2TextField, javax.swing.GroupLayout.Alignment.TRAILING)
                            .addGroup(jConfigPanelLayout.createSequentialGroup()
                                .addGap(3, 3, 3)
                                .addGroup(jConfigPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                    .addComponent(jServer2Label)
                                    .addComponent(jServer2StateField, javax.swing.GroupLayout.PREFERRED_SIZE, 17, javax.swing.GroupLayout.PREFERRED_SIZE)
                                    .addComponent(jServer2StateLabel))))))
                .addGap(13, 13, 13)
                .addGroup(jConfigPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addGroup(jConfigPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jServer3Label)
                        .addComponent(jServer3TextField, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(jServer3StateField, javax.swing.GroupLayout.PREFERRED_SIZE, 17, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(jServer3StateLabel))
                    .addComponent(jServer3ValidationLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        jSaveButton.setText(ApplicationResourcesBundle.getText("button.save")); // NOI18N
        // Both buttons and the check box forward to the private handlers below.
        jSaveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jSaveButtonActionPerformed(evt);
            }
        });

        // This button carries the refresh text and reloads the settings, discarding unsaved edits
        // in the fields.
        jCancelButton.setText(ApplicationResourcesBundle.getText("button.refresh")); // NOI18N
        jCancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCancelButtonActionPerformed(evt);
            }
        });

        jDescriptionLabel1.setText(ApplicationResourcesBundle.getText("tab.hal.desc")); // NOI18N

        jDescriptionLabel2.setText(ApplicationResourcesBundle.getText("tab.hal.desc2")); // NOI18N

        jEnableCheckBox.setText(ApplicationResourcesBundle.getText("tab.hal.label.enable")); // NOI18N
        // The item listener fires only when the selection actually changes, including changes made
        // by Refresh through setSelected.
        jEnableCheckBox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jEnableCheckBoxItemStateChanged(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // The outer panel places the descriptions and the two buttons on one row, the enable box
        // below them, and the config panel under that, stretched to the full width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(jConfigPanel, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addComponent(jDescriptionLabel1)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jDescriptionLabel2)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 407, Short.MAX_VALUE)
                        .addComponent(jSaveButton, javax.swing.GroupLayout.PREFERRED_SIZE, 88, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jCancelButton, javax.swing.GroupLayout.PREFERRED_SIZE, 88, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addComponent(jEnableCheckBox, javax.swing.GroupLayout.PREFERRED_SIZE, 126, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 1213, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jCancelButton)
                    .addComponent(jDescriptionLabel1, javax.swing.GroupLayout.PREFERRED_SIZE, 21, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jDescriptionLabel2)
                    .addComponent(jSaveButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jEnableCheckBox)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jConfigPanel, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(361, Short.MAX_VALUE))
        );

        // The accessible name comes from the resource bundle, like every visible text in this tab.
        jConfigPanel.getAccessibleContext().setAccessibleName(ApplicationResourcesBundle.getText("tab.label.config.title")); // NOI18N
    }// </editor-fold>//GEN-END:initComponents

    private void jCancelButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCancelButtonActionPerformed
        // Re-reads the stored settings, so the fields show what the server holds, not what was
        // typed.
        Refresh();
    }//GEN-LAST:event_jCancelButtonActionPerformed

    private void jSaveButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jSaveButtonActionPerformed
        // Field validation blocks saving only when servers are enabled; with the box cleared, the
        // field contents are not saved, so their validity does not matter.
        if (jEnableCheckBox.isSelected() && !validationManager.isValid()) {
            JOptionPane.showMessageDialog(jConfigPanel, ApplicationResourcesBundle.getText("validation.msg.error.fields"), ApplicationResourcesBundle.getText("validation.msg.error.fields.dialogTitle"), JOptionPane.ERROR_MESSAGE);
        } else {

            // The runnable is passed to the login pane, and SaveConfiguration.run checks the login
            // state itself before sending anything.
            JLoginPane.getInstance().login(new SaveConfiguration());
            if (jEnableCheckBox.isSelected()) {
                // The probe reads the current text fields, not the saved settings, so it can start
                // independently of the save request.
                checkServersStates();
            }
        }
    }//GEN-LAST:event_jSaveButtonActionPerformed

    private void jEnableCheckBoxItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jEnableCheckBoxItemStateChanged
        // Shared with Refresh, which calls the same method directly.
        jEnableCheckBoxStateChangedAction();
    }//GEN-LAST:event_jEnableCheckBoxItemStateChanged

    /**
     * Initialized in its declaration, which runs before the constructor body, so initComponents
     * can register fields with it.
     */
    private ValidationManager validationManager = new ValidationManager();
    private javax.swing.JButton jCancelButton;
    private javax.swing.JPanel jConfigPanel;
    private javax.swing.JLabel jDescriptionLabel1;
    private javax.swing.JLabel jDescriptionLabel2;
    private javax.swing.JCheckBox jEnableCheckBox;
    private javax.swing.JButton jSaveButton;
    private javax.swing.JLabel jServer1Label;
    private javax.swing.JTextField jServer1StateField;
    private javax.swing.JLabel jServer1StateLabel;
    private javax.swing.JTextField jServer1TextField;
    private javax.swing.JLabel jServer1ValidationLabel;
    private javax.swing.JLabel jServer2Label;
    private javax.swing.JTextField jServer2StateField;
    private javax.swing.JLabel jServer2StateLabel;
    private javax.swing.JTextField jServer2TextField;
    private javax.swing.JLabel jServer2ValidationLabel;
    private javax.swing.JLabel jServer3Label;
    private javax.swing.JTextField jServer3StateField;
    private javax.swing.JLabel jServer3StateLabel;
    private javax.swing.JTextField jServer3TextField;
    private javax.swing.JLabel jServer3ValidationLabel;
    private javax.swing.JLabel jStateLabel;
    private javax.swing.JLabel jSyntaxLabel;
    // End of variables declaration//GEN-END:variables
    private ServerData stateFields[] = new ServerData[3];

    private void jEnableCheckBoxStateChangedAction() {
        // Keeps the config panel and its children in step with the check box.
        boolean isEnabled = jEnableCheckBox.isSelected();
        jConfigPanel.setEnabled(isEnabled);
        if (isEnabled) {
            // The return value is ignored; the call only asks the manager to evaluate its fields
            // again when the panel becomes active.
            validationManager.isValid();
        }
        for (ServerData field : stateFields) {

            // Disabling grays every state indicator and sets it to unknown. Enabling leaves the
            // indicators unchanged; their colour is set only by checkServersStates.
            if (!isEnabled) {
                field.setFieldUnactive();
            }
        }
        // JPanel.setEnabled does not reach child components, so each direct child of the config
        // panel is switched on or off individually.
        for (Component component : jConfigPanel.getComponents()) {
            component.setEnabled(isEnabled);
        }
    }

    @Override
    public final void Refresh() {
        // Asks for the three HAL keys in one ReadSettings request; processResult receives them as
        // ConfigSettings.
        JSONRequest.get(new JSONRequester<ConfigSettings>() {
            @Override
            public void processResult(ConfigSettings result) {
                // Servers count as enabled exactly when HAL_SERVER1 is present; the presence of
                // keys 2 and 3 alone does not matter.
                jEnableCheckBox.setSelected(result.isKeyPresent("HAL_SERVER1"));
                if (jEnableCheckBox.isSelected()) {
                    // When disabled, none of the three fields is touched, so they keep whatever
                    // text they held before.
                    jServer1TextField.setText(result.getSingleResult("HAL_SERVER1"));
                    if (result.isKeyPresent("HAL_SERVER2")) {
                        jServer2TextField.setText(result.getSingleResult("HAL_SERVER2"));
                    } else {
                        // Missing optional keys clear their fields so that stale text from an
                        // earlier load does not remain.
                        jServer2TextField.setText("");
                    }
                    if (result.isKeyPresent("HAL_SERVER3")) {
                        jServer3TextField.setText(result.getSingleResult("HAL_SERVER3"));
                    } else {
                        jServer3TextField.setText("");
                    }
                    // Probes the freshly loaded addresses; while the tab is disabled no probe is
                    // started.
                    checkServersStates();
                }
                // Called explicitly because setSelected fires the item listener only when the
                // selection changes; a reload that keeps the same state would otherwise skip this
                // sync.
                jEnableCheckBoxStateChangedAction();
            }
        }, ConfigSettings.class, "ReadSettings", "message=[\"HAL_SERVER1\", \"HAL_SERVER2\", \"HAL_SERVER3\"]");
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only notifications from UpdateScheduler trigger a reload; other observables are ignored.
        if (o instanceof UpdateScheduler) {
            Refresh();
        }
    }

    /**
     * Runnable given to the login pane; it writes all three keys in one SaveSettings request.
     */
    private class SaveConfiguration implements Runnable {

        @Override
        public void run() {
            // Nothing is sent unless the login pane reports a logged-in session.
            if (JLoginPane.getInstance().isLogIn()) {
                boolean isHalEnabled = jEnableCheckBox.isSelected();
                ConfigSettings settingsMap = new ConfigSettings();
                // Each key is always written. When enabled, it is written as a one-element list
                // holding the raw field text, even an empty string for a blank optional server.
                // When disabled, it gets the value from ConfigSettings.getNoKeyElement.
                settingsMap.put("HAL_SERVER1", (isHalEnabled
                        ? Arrays.asList(jServer1TextField.getText())
                        : ConfigSettings.getNoKeyElement()));
                settingsMap.put("HAL_SERVER2", (isHalEnabled
                        ? Arrays.asList(jServer2TextField.getText())
                        : ConfigSettings.getNoKeyElement()));
                settingsMap.put("HAL_SERVER3", (isHalEnabled
                        ? Arrays.asList(jServer3TextField.getText())
                        : ConfigSettings.getNoKeyElement()));

                // The map is serialized with Gson and sent as the message parameter.
                JSONRequest.get(
                        new JSONRequester<Boolean>() {

                    @Override
                    public void processResult(Boolean result) {
                        // Only a true reply leads to the restart confirmation; otherwise nothing
                        // is shown.
                        if (result) {
                            LicenseServerControl.showConfirmationDialog(new RestartServer());
                        }
                    }

                }, Boolean.class, "SaveSettings", "message=" + new Gson().toJson(settingsMap));
            }
        }

    }

    /**
     * Parses one "port@host" string: the text before "@" is the port and the text after it is the
     * host, each trimmed and turned to null when empty.
     */
    private class ServerAddress {

        private String host;
        private String port;
        private boolean hasSeparator;

        public ServerAddress(String server) {
            // Null or one-character input leaves all three fields at their defaults: no separator,
            // null host and null port.
            if (server != null && server.length() > 1) {
                hasSeparator = true;
                int sepIdx = server.indexOf("@");
                if (sepIdx < 0) {
                    hasSeparator = false;
                } else if (sepIdx != server.length() - 1) {
                    String[] parts = server.split("@");
                    // For " 7000 @ hal1 ", parts are " 7000 " and " hal1 ", giving port "7000" and
                    // host "hal1"; for "@hal1", the port part is empty and becomes null.
                    host = parts[1].trim();
                    host = (host.isEmpty() ? null : host);
                    port = parts[0].trim();
                    port = (port.isEmpty() ? null : port);
                }
            }
        }

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public String getPort() {
            return port;
        }

        public void setPort(String port) {
            this.port = port;
        }

        public boolean hasSeparator() {
            return hasSeparator;
        }

        /**
         * Returns true when an HTTP request to the server returns any non-empty body; a missing
         * host, an IOException or an empty or null body gives false.
         */
        public boolean checkStatus() {
            String content = "";
            if (host == null || host.isEmpty()) {
                return false;
            }
            String address = "http://" + host;
            if (port == null || port.isEmpty()) {
                port = "6200";
            }
            address += (":" + port);
            try {
                content = HttpPage.getContent(address + "?json=GetServerStatus", null);
            } catch (IOException ex) {
                return false;
            }

            return !(content == null || content.isEmpty());
        }
    }

    /**
     * Holds the address field, coloured state field and state label of one server; the mark
     * methods set colour and text together so the two always agree.
     */
    private class ServerData {

        private javax.swing.JTextField address;
        private javax.swing.JTextField state;
        private javax.swing.JLabel label;

        public ServerData(JTextField address, JTextField state, JLabel label) {
            this.address = address;
            this.state = state;
            this.label = label;
        }

        public JTextField getAddress() {
            return this.address;
        }

        public javax.swing.JTextField getState() {
            return this.state;
        }

        public javax.swing.JLabel getLabel() {
            return this.label;
        }

        /**
         * Green with the enabled text means the last probe got a response.
         */
        public void markEnabled() {
            state.setBackground(java.awt.Color.green);
            label.setText(ApplicationResourcesBundle.getText("tab.hal.label.server.stateEnabled"));

        }

        /**
         * Red means the address was invalid or the probe failed.
         */
        public void markDisabled() {
            state.setBackground(java.awt.Color.red);
            label.setText(ApplicationResourcesBundle.getText("tab.hal.label.server.stateDisabled"));

        }

        /**
         * Gray with the unknown text is used while the tab is disabled, when no probe runs.
         */
        public void setFieldUnactive() {
            state.setBackground(java.awt.Color.lightGray);
            label.setText(ApplicationResourcesBundle.getText("tab.hal.label.server.stateUnknown"));
        }

    }

    /**
     * Probes all three servers off the event thread and colours each state field when the probe
     * finishes.
     */
    private void checkServersStates() {
        // The field texts are copied here, on the calling thread, because doInBackground runs on a
        // worker thread and must not read Swing components.
        final String addresses[] = new String[]{stateFields[0].getAddress().getText(),
            stateFields[1].getAddress().getText(),
            stateFields[2].getAddress().getText()
        };
        SwingWorker worker = new SwingWorker<boolean[], Void>() {

            @Override
            public boolean[] doInBackground() {
                // One result per slot, in the same order as stateFields and addresses.
                boolean[] results = new boolean[stateFields.length];
                for (int i = 0; i < stateFields.length; i++) {
                    // Addresses that fail validation, including a blank optional server, are
                    // marked down without any network request.
                    if (!checkServerString(addresses[i], new ArrayList<String>())) {
                        results[i] = false;
                    } else {
                        ServerAddress server = new ServerAddress(addresses[i]);
                        results[i] = server.checkStatus();
                    }
                }
                return results;
            }

            @Override
            public void done() {
                boolean[] results = null;
                try {
                    // If get throws, the exception is caught and no state field changes, so the
                    // previous colours remain.
                    results = get();
                    for (int i = 0; i < stateFields.length; i++) {
                        if (results[i]) {
                            stateFields[i].markEnabled();
                        } else {
                            stateFields[i].markDisabled();
                        }

                    }
                } catch (InterruptedException ex) {
                } catch (ExecutionException ex) {
                }
            }
        };
        // Each call starts a new worker; results from several workers are applied in the order
        // they finish.
        worker.execute();
    }

}
