/*
 * Settings tab for usage recording: it shows whether a usage database is set, its file name and
 * the detail level, saves them to the server, and downloads the database file. Refresh is reached
 * from update or the refresh button. It reads USAGE_DATABASE and USAGE_LEVEL asynchronously and
 * fills the widgets on the event thread. Save validates the fields when recording is enabled, then
 * passes SaveConfiguration to the login pane. When that runs while logged in, it posts the
 * settings, and on a true reply it shows a restart confirmation. The enable checkbox decides which
 * widgets are active through jEnableCheckBoxStateChangedAction.
 */
package com.pelvavel;

import com.google.gson.Gson;
import com.pelvavel.components.PayPerUseFileFilter;
import com.pelvavel.validation.CommonValidators;
import com.pelvavel.validation.ValidationManager;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Observable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

public class JPayPerUse extends JPanel implements LicserverGUITab {

    /**
     * Runnable handed to JLoginPane.login; its body does nothing unless the login pane reports a
     * logged-in state at the moment it runs.
     */
    class SaveConfiguration implements Runnable {
        public void run() {
            if(JLoginPane.getInstance().isLogIn()) {
                final ConfigSettings settingsMap = new ConfigSettings();
                // When recording is disabled, both keys get ConfigSettings.getNoKeyElement() in
                // place of values, so the text field and combo box contents are not sent.
                settingsMap.put("USAGE_DATABASE", jEnableCheckBox.isSelected() ? Arrays.asList(jDatabaseTextField.getText()) : ConfigSettings.getNoKeyElement());
                // The lookup key is the combo box's display text, so the items set at construction
                // must match the keys of USAGE_FORMAT_TYPE_SAVED_PARAM_MAP; selecting Extended
                // saves whatever that map holds for "Extended".
                settingsMap.put("USAGE_LEVEL", jEnableCheckBox.isSelected() ? Arrays.asList(ConfigSettings.USAGE_FORMAT_TYPE_SAVED_PARAM_MAP.get(jDetailsComboBox.getSelectedItem().toString())) : ConfigSettings.getNoKeyElement());
                // The map is sent as Gson JSON in the message parameter. The callback runs on the
                // event thread and only with a non-null reply, and a true reply offers a server
                // restart through RestartServer.
                JSONRequest.get(new JSONRequester<Boolean>() {

                    public void processResult(Boolean result) {
                        if(result)
                            LicenseServerControl.showConfirmationDialog(new RestartServer());
                    }
                }, Boolean.class, "SaveSettings", "message="+new Gson().toJson(settingsMap));
            }
        }
    }

    /** Creates new form JPayPerUse */
    public JPayPerUse() {
        initComponents();
    }

    private void initComponents() {
        jDownloadFileChooser = new javax.swing.JFileChooser();
        jConfigPanel = new javax.swing.JPanel();
        jDetailsComboBox = new javax.swing.JComboBox();
        jUsageDetailsLabel = new javax.swing.JLabel();
        jDatabaseTextField = new javax.swing.JTextField();
        jUsageDatabaseLabel = new javax.swing.JLabel();
        // validationManager is already set here because field initializers run before the
        // constructor body; the returned label is laid out to the right of the text field.
        jDatabaseValidationLabel = validationManager.addField(jDatabaseTextField, CommonValidators.getEmptyFilenameValidator());
        jDescLabel1 = new javax.swing.JLabel();
        jEnableCheckBox = new javax.swing.JCheckBox();
        jDownloadButton = new javax.swing.JButton();
        jSaveButton = new javax.swing.JButton();
        jRefreshButton = new javax.swing.JButton();

        jConfigPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(ApplicationResourcesBundle.getText("tab.config.configPanel")));

        // These display strings are also the map keys used when saving and the "Normal" fallback
        // used in Refresh.
        jDetailsComboBox.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Normal", "Extended" }));

        jUsageDetailsLabel.setText(ApplicationResourcesBundle.getText("tab.payPerUse.label.usageDetails"));

        jUsageDatabaseLabel.setText(ApplicationResourcesBundle.getText("tab.payPerUse.label.usageDb"));

        GroupLayout jConfigPanelLayout = new GroupLayout(jConfigPanel);
        jConfigPanel.setLayout(jConfigPanelLayout);
        jConfigPanelLayout.setHorizontalGroup(
            jConfigPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jConfigPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jConfigPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jUsageDetailsLabel)
                    .addComponent(jUsageDatabaseLabel))
                .addGap(10, 10, 10)
                .addGroup(jConfigPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jDetailsComboBox, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jDatabaseTextField, GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jDatabaseValidationLabel, GroupLayout.PREFERRED_SIZE, 259, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(477, Short.MAX_VALUE))
        );
        jConfigPanelLayout.setVerticalGroup(
            jConfigPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jConfigPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jConfigPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jDatabaseValidationLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(jConfigPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jDatabaseTextField)
                        .addComponent(jUsageDatabaseLabel)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jConfigPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jUsageDetailsLabel)
                    .addComponent(jDetailsComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jDescLabel1.setText(ApplicationResourcesBundle.getText("tab.payPerUse.label.desc.1"));

        jEnableCheckBox.setText(ApplicationResourcesBundle.getText("tab.payPerUse.label.enable"));
        // An ItemListener also fires on setSelected from Refresh, so programmatic changes update
        // the widgets too, but only when the state actually changes.
        jEnableCheckBox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jEnableCheckBoxItemStateChanged(evt);
            }
        });
        jEnableCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jEnableCheckBoxActionPerformed(evt);
            }
        });

        jDownloadButton.setText(ApplicationResourcesBundle.getText("button.download"));
        jDownloadButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jDownloadButtonActionPerformed(evt);
            }
        });

        jSaveButton.setText(ApplicationResourcesBundle.getText("button.save"));
        jSaveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jSaveButtonActionPerformed(evt);
            }
        });

        jRefreshButton.setText(ApplicationResourcesBundle.getText("button.refresh"));
        jRefreshButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRefreshButtonActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jDescLabel1)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 71, Short.MAX_VALUE)
                                .addComponent(jDownloadButton, GroupLayout.PREFERRED_SIZE, 88, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jSaveButton, GroupLayout.PREFERRED_SIZE, 88, GroupLayout.PREFERRED_SIZE)
                                .addGap(6, 6, 6))
                            .addComponent(jEnableCheckBox, GroupLayout.PREFERRED_SIZE, 252, GroupLayout.PREFERRED_SIZE))
                        .addComponent(jRefreshButton, GroupLayout.PREFERRED_SIZE, 88, GroupLayout.PREFERRED_SIZE))
                    .addComponent(jConfigPanel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jDescLabel1)
                    .addComponent(jRefreshButton)
                    .addComponent(jSaveButton)
                    .addComponent(jDownloadButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jEnableCheckBox)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jConfigPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(348, Short.MAX_VALUE))
        );

        jConfigPanel.getAccessibleContext().setAccessibleName(ApplicationResourcesBundle.getText("tab.label.config.configPanel"));
    }

    private void jSaveButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Validation is enforced only while recording is enabled; a disabled save clears both
        // keys, so the field contents do not matter.
        if(jEnableCheckBox.isSelected() && !validationManager.isValid())
            javax.swing.JOptionPane.showMessageDialog(jConfigPanel, ApplicationResourcesBundle.getText("validation.msg.error.fields"), ApplicationResourcesBundle.getText("validation.msg.error.fields.dialogTitle"), JOptionPane.ERROR_MESSAGE);
        else
            JLoginPane.getInstance().login(new SaveConfiguration());
    }

    private void jRefreshButtonActionPerformed(java.awt.event.ActionEvent evt) {
        Refresh();
    }

    private void jDownloadButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // The reply is a JSONFile whose Base64 content becomes a temp file. The dialog runs on the
        // event thread from the SwingWorker callback, and nothing happens when the server reply
        // decodes to null.
        JSONRequest.get(new JSONRequester<JSONFile>(){

            public void processResult(JSONFile result) {
                try {
                    // A short-lived frame that serves only as the dialog's parent so the dialog
                    // carries the application icon; it is disposed after the dialog closes
                    // normally.
                    JFrame jSaveFileFrame = new JFrame();
                    jSaveFileFrame.setIconImage(ImageLoader.load(getClass(), "xficon.png"));

                    // Only the PayPerUse filter is offered. The chooser starts at the name Refresh
                    // loaded, or at an empty name if no enabled configuration has been loaded yet.
                    jDownloadFileChooser.setAcceptAllFileFilterUsed(false);
                    jDownloadFileChooser.resetChoosableFileFilters();
                    jDownloadFileChooser.addChoosableFileFilter(new PayPerUseFileFilter());
                    jDownloadFileChooser.setSelectedFile(new File(lastSavedFilename));
                    if(jDownloadFileChooser.showSaveDialog(jSaveFileFrame) == JFileChooser.APPROVE_OPTION) {
                        final File databaseFile = jDownloadFileChooser.getSelectedFile();
                        // The temp file is created only after the user approves, then moved over
                        // the chosen path, replacing any existing file; cancelling writes nothing.
                        Files.move(result.createTempFile().toPath(), databaseFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    jSaveFileFrame.dispose();
                } catch (IOException ex) {
                    Logger.getLogger(JPayPerUse.class.getName()).log(Level.SEVERE, null, ex);
                    JOptionPane.showMessageDialog(null, ex.getLocalizedMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }

        }, JSONFile.class, "GetPPUDatabase");
    }

    private void jEnableCheckBoxItemStateChanged(java.awt.event.ItemEvent evt) {
        jEnableCheckBoxStateChangedAction();
    }

    private void jEnableCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
    }

    private javax.swing.JPanel jConfigPanel;
    private javax.swing.JTextField jDatabaseTextField;
    private javax.swing.JLabel jDatabaseValidationLabel;
    private javax.swing.JLabel jDescLabel1;
    private javax.swing.JComboBox jDetailsComboBox;
    private javax.swing.JButton jDownloadButton;
    private javax.swing.JFileChooser jDownloadFileChooser;
    private javax.swing.JCheckBox jEnableCheckBox;
    private javax.swing.JButton jRefreshButton;
    private javax.swing.JButton jSaveButton;
    private javax.swing.JLabel jUsageDatabaseLabel;
    private javax.swing.JLabel jUsageDetailsLabel;

    /**
     * Set only by Refresh when a usage database is configured; used as the initial selection of
     * the download dialog.
     */
    private String lastSavedFilename = "";
    private ValidationManager validationManager = new ValidationManager();

    public void Refresh() {
        // Asks for exactly the two keys this tab edits; the callback runs on the event thread.
        JSONRequest.get(new JSONRequester<ConfigSettings>() {

            public void processResult(ConfigSettings result) {
                // The checkbox mirrors whether USAGE_DATABASE is present; when it is absent, the
                // text field and combo box keep their previous contents.
                jEnableCheckBox.setSelected(result.isKeyPresent("USAGE_DATABASE"));
                if(jEnableCheckBox.isSelected()) {
                    jDatabaseTextField.setText(result.getSingleResult("USAGE_DATABASE"));
                    lastSavedFilename = result.getSingleResult("USAGE_DATABASE");
                    // A missing USAGE_LEVEL falls back to Normal; a present one is translated from
                    // its saved form back into a display string.
                    jDetailsComboBox.setSelectedItem(result.isKeyPresent("USAGE_LEVEL") ?
                            ConfigSettings.translateSavedValueToUsageFormat(result.getSingleResult("USAGE_LEVEL")) : "Normal");
                }
                // Called explicitly because the ItemListener stays silent when setSelected leaves
                // the state unchanged. On a first load with no database configured, the checkbox
                // stays unselected and the widgets would otherwise remain enabled.
                jEnableCheckBoxStateChangedAction();
            }
        }, ConfigSettings.class, "ReadSettings", "message=[\"USAGE_DATABASE\", \"USAGE_LEVEL\"]");
    }

    /**
     * Any notification triggers a full reload, whatever the Observable or argument.
     */
    public void update(Observable o, Object arg) {
        Refresh();
    }

    /**
     * Enables or disables the config panel, its child components and the download button together,
     * while save and refresh stay active either way; the validation check runs only when enabling.
     */
    private void jEnableCheckBoxStateChangedAction() {
        final boolean isEnabled = jEnableCheckBox.isSelected();
        if(isEnabled)
            validationManager.isValid();
        jConfigPanel.setEnabled(isEnabled);
        jDownloadButton.setEnabled(isEnabled);
        // Disabling a Swing container does not disable its children, so each direct child is set
        // here.
        for(Component component : jConfigPanel.getComponents())
            component.setEnabled(isEnabled);
    }

}
