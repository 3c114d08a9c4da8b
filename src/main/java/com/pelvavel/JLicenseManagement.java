/*
 * Builds a Swing tab for license activation keys and license files, split vertically into a key
 * section above a file section, each with its own table. Adding a key checks the text field
 * through a ValidationManager and shows the key at once as a pending row. It then stores the key
 * through LicenseManagementUtils and fetches the server's key list to activate the matching entry.
 * Uploading reads a chosen license file whole and saves it under its own name. Either action may
 * offer a server restart when the utility call returns true, and either reaches Refresh, which
 * clears the key field and reloads both tables, only when it gets that far.
 */
package com.pelvavel;

import com.pelvavel.components.LicFileFilter;
import com.pelvavel.validation.AbstractComponentValidator;
import com.pelvavel.validation.ValidationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Panel for the license management tab; observer notifications and the refresh button both lead to
 * the same full reload through Refresh.
 */
public class JLicenseManagement extends javax.swing.JPanel implements LicserverGUITab {

    /**
     * Any notification from an observed Observable reloads the whole tab; the source and the
     * argument are ignored.
     */
    @Override
    public void update(Observable o, Object arg) {
        Refresh();
    }

    public JLicenseManagement() {
        initComponents();
    }

    /**
     * Creates every component, wires the three buttons to their handlers and lays them out with
     * GroupLayout. The key field is registered with validationManager here, which works only
     * because that field is set at its declaration, and field initializers run before the
     * constructor body calls this method.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jDescriptionLabel = new javax.swing.JLabel();
        jRefreshButton = new javax.swing.JButton();
        jSplitPane = new javax.swing.JSplitPane();
        jLicenseManagementPanel = new javax.swing.JPanel();
        jKeyTextField = new javax.swing.JTextField();
        jAddKeyButton = new javax.swing.JButton();
        jLicenseManagementScrollPane = new javax.swing.JScrollPane();
        jLicenseManagementTable = new JLicenseManagementTable();
        // addField both registers the text field with the key validator and returns the label that
        // will show its messages, so this label is not created with new like the other components.
        jKeyValidationLabel = validationManager.addField(jKeyTextField, getKeyValidator());
        jActivationKeyLabel = new javax.swing.JLabel();
        jLicenseFilesPanel = new javax.swing.JPanel();
        jUploadFileButton = new javax.swing.JButton();
        jLicenseFilesScrollPane = new javax.swing.JScrollPane();
        jLicenseFilesTable = new JLicenseFilesTable();

        jDescriptionLabel.setText(ApplicationResourcesBundle.getText("tab.licenseManagement.desc"));

        jRefreshButton.setText(ApplicationResourcesBundle.getText("button.refresh"));
        jRefreshButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRefreshButtonActionPerformed(evt);
            }
        });

        jSplitPane.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
        // A weight of 0.5 gives each half of the split pane an equal share of any extra height
        // when the panel is resized.
        jSplitPane.setResizeWeight(0.5);

        jLicenseManagementPanel.setPreferredSize(new java.awt.Dimension(798, 300));

        jAddKeyButton.setText(ApplicationResourcesBundle.getText("button.addActivationKey"));
        jAddKeyButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jAddKeyButtonActionPerformed(evt);
            }
        });

        jLicenseManagementScrollPane.setViewportView(jLicenseManagementTable);

        jActivationKeyLabel.setText(ApplicationResourcesBundle.getText("label.activationKey"));

        javax.swing.GroupLayout jLicenseManagementPanelLayout = new javax.swing.GroupLayout(jLicenseManagementPanel);
        jLicenseManagementPanel.setLayout(jLicenseManagementPanelLayout);
        jLicenseManagementPanelLayout.setHorizontalGroup(
            jLicenseManagementPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jLicenseManagementPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jLicenseManagementPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(jLicenseManagementPanelLayout.createSequentialGroup()
                                .addComponent(jActivationKeyLabel)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jKeyTextField, javax.swing.GroupLayout.PREFERRED_SIZE, 174, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addGroup(jLicenseManagementPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addGroup(jLicenseManagementPanelLayout.createSequentialGroup()
                                        .addGap(162, 162, 162)
                                        .addComponent(jKeyValidationLabel, GroupLayout.PREFERRED_SIZE, 274,  GroupLayout.PREFERRED_SIZE))
                                    .addGroup(jLicenseManagementPanelLayout.createSequentialGroup()
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                              .addComponent(jAddKeyButton))
                                                             )
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 132, Short.MAX_VALUE))
                .addComponent(jLicenseManagementScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 812, Short.MAX_VALUE))
            .addContainerGap())
        );
        jLicenseManagementPanelLayout.setVerticalGroup(
            jLicenseManagementPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jLicenseManagementPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jLicenseManagementPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jLicenseManagementPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jActivationKeyLabel)
                        .addComponent(jKeyTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(jAddKeyButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addComponent(jKeyValidationLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLicenseManagementScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                .addContainerGap())
        );

        jSplitPane.setLeftComponent(jLicenseManagementPanel);

        jLicenseFilesPanel.setPreferredSize(new java.awt.Dimension(798, 300));

        jUploadFileButton.setText(ApplicationResourcesBundle.getText("button.uploadLicenseFile"));
        jUploadFileButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jUploadFileButtonActionPerformed(evt);
            }
        });

        jLicenseFilesScrollPane.setViewportView(jLicenseFilesTable);

        javax.swing.GroupLayout jLicenseFilesPanelLayout = new javax.swing.GroupLayout(jLicenseFilesPanel);
        jLicenseFilesPanel.setLayout(jLicenseFilesPanelLayout);
        jLicenseFilesPanelLayout.setHorizontalGroup(
            jLicenseFilesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jLicenseFilesPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jLicenseFilesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLicenseFilesScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 802, Short.MAX_VALUE)
                        .addComponent(jUploadFileButton))
                .addContainerGap())
        );
        jLicenseFilesPanelLayout.setVerticalGroup(
            jLicenseFilesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jLicenseFilesPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jUploadFileButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLicenseFilesScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                .addContainerGap())
        );

        jSplitPane.setRightComponent(jLicenseFilesPanel);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jSplitPane, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 824, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jDescriptionLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 321, Short.MAX_VALUE)
                        .addComponent(jRefreshButton, javax.swing.GroupLayout.PREFERRED_SIZE, 88, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jDescriptionLabel)
                    .addComponent(jRefreshButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jSplitPane, javax.swing.GroupLayout.DEFAULT_SIZE, 719, Short.MAX_VALUE)
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Adds the typed key in two stages: a pending row appears at once, and the server's own record
     * supplies its status after the key is stored and read back.
     */
    private void jAddKeyButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jAddKeyButtonActionPerformed
        // Proceeds only when validationManager reports its registered fields valid; otherwise an
        // error dialog is shown and nothing is sent.
        if (validationManager.isValid()) {
            final String keyStr = jKeyTextField.getText().trim();
            ActivationKey actKey = new ActivationKey();
            actKey.activationKey = keyStr;
            // Status and time both show the localized in-progress text until the server answers;
            // if the key already has a row, addKey copies only this status onto it.
            actKey.activationStatus = actKey.activationTime = ApplicationResourcesBundle.getText("tab.licenseManagement.status.activation");
            jLicenseManagementTable.addKey(actKey);
            jLicenseManagementTable.updateModel();
            // If storing the key fails, nothing more happens: the pending row stays as added above
            // and the tables are not reloaded.
            if (LicenseManagementUtils.setActivationKey(keyStr, "0")) {
                // Fetches all keys with the GetActivationKeys request and looks only at the entry
                // whose text equals the trimmed key.
                JSONRequest.get(new JSONRequester<ActivationKey[]>() {
                    @Override
                    public void processResult(ActivationKey[] result) {
                        // A null result skips both the activation and the Refresh, leaving the
                        // pending row in place.
                        if (result != null) {
                            for (ActivationKey actKey : result) {
                                if (!actKey.activationKey.equals(keyStr)) {
                                    continue;
                                }
                                // A true return from activateKey is treated as a change that needs
                                // a server restart, so the user is offered one.
                                if (LicenseManagementUtils.activateKey(actKey)) {
                                    LicenseServerControl.showConfirmationDialog(new RestartServer());
                                }
                                // Because the pending row already holds this key string, addKey
                                // only copies the server's status onto it; the full row, time
                                // included, comes from the Refresh below.
                                jLicenseManagementTable.addKey(actKey);
                                break;
                            }
                            Refresh();
                        }
                    }
                }, ActivationKey[].class, "GetActivationKeys");
            }
        } else {
            // The key panel is the parent, so the dialog appears over it.
            JOptionPane.showMessageDialog(jLicenseManagementPanel, ApplicationResourcesBundle.getText("validation.msg.error.fields"),
                    ApplicationResourcesBundle.getText("validation.msg.error.fields.dialogTitle"), JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_jAddKeyButtonActionPerformed

    private void jRefreshButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRefreshButtonActionPerformed
        Refresh();
    }//GEN-LAST:event_jRefreshButtonActionPerformed

    /**
     * Lets the user pick a license file, reads its full text and saves it through
     * LicenseManagementUtils under the file's own name.
     */
    private void jUploadFileButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jUploadFileButtonActionPerformed

        // A temporary frame that is never made visible serves as the dialog parent so the chooser
        // carries the application icon; it is disposed at the end whatever the outcome.
        JFrame jSaveFileFrame = new JFrame();
        jSaveFileFrame.setIconImage(ImageLoader.load(getClass(), "xficon.png"));

        JFileChooser jLicenseFileChooser = new JFileChooser();

        jLicenseFileChooser.setDialogTitle(ApplicationResourcesBundle.getText("dialog.file.upload.title"));
        jLicenseFileChooser.setApproveButtonToolTipText(ApplicationResourcesBundle.getText("dialog.file.upload.approve.button.tooltip"));

        // Stays empty when the dialog is cancelled or reading fails, which the isEmpty check below
        // uses to skip saving.
        String fileContent = "";
        // Reopens the chooser on the last file picked in this panel.
        if (jSelectedFile != null) {
            jLicenseFileChooser.setSelectedFile(jSelectedFile);
        }
        // Turning off the accept-all filter leaves LicFileFilter as the only filter the user can
        // choose.
        jLicenseFileChooser.setAcceptAllFileFilterUsed(false);
        jLicenseFileChooser.setFileFilter(new LicFileFilter());
        if (jLicenseFileChooser.showDialog(jSaveFileFrame, ApplicationResourcesBundle.getText("dialog.file.upload.approve.button")) == JFileChooser.APPROVE_OPTION) {
            jSelectedFile = jLicenseFileChooser.getSelectedFile();
            try {
                Scanner s = new Scanner(jSelectedFile);
                // The \Z delimiter matches only at the end of input, so next() returns the whole
                // file as one token; an empty file has no token, next() throws, and the catch
                // below logs it.
                fileContent = s.useDelimiter("\\Z").next();
            } catch (Exception ex) {
                Logger.getLogger(JLicenseManagement.class.getName()).log(Level.SEVERE, null, ex);
            }
            // Empty content is neither saved nor followed by a refresh.
            if (!fileContent.isEmpty()) {
                if (LicenseManagementUtils.saveLicenseFile(jSelectedFile.getName(), fileContent)) {
                    LicenseServerControl.showConfirmationDialog(new RestartServer());
                }
                Refresh();
            }
        }
        jSaveFileFrame.dispose();
    }//GEN-LAST:event_jUploadFileButtonActionPerformed


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jAddKeyButton;
    private javax.swing.JLabel jActivationKeyLabel;
    private javax.swing.JLabel jDescriptionLabel;
    private javax.swing.JTextField jKeyTextField;
    private javax.swing.JLabel jKeyValidationLabel;
    private javax.swing.JPanel jLicenseFilesPanel;
    private javax.swing.JScrollPane jLicenseFilesScrollPane;
    private JLicenseFilesTable jLicenseFilesTable;
    private javax.swing.JPanel jLicenseManagementPanel;
    private javax.swing.JScrollPane jLicenseManagementScrollPane;
    private JLicenseManagementTable jLicenseManagementTable;
    private javax.swing.JButton jRefreshButton;
    private javax.swing.JSplitPane jSplitPane;
    private javax.swing.JButton jUploadFileButton;
    /**
     * Set here rather than in the constructor because initComponents already needs it.
     */
    private ValidationManager validationManager = new ValidationManager();
    // End of variables declaration//GEN-END:variables

    @Override
    public void Refresh() {
        jKeyTextField.setText("");
        jLicenseManagementTable.updateTable();
        jLicenseFilesTable.updateTable();
    }

    /**
     * Remembers the last file approved for upload so the next dialog starts on it; null until the
     * first approved choice.
     */
    private File jSelectedFile;

    /**
     * Builds the key field's validator, which returns at most one message and an empty list for a
     * valid key.
     */
    private AbstractComponentValidator getKeyValidator() {
        return new AbstractComponentValidator() {
            @Override
            public List<String> validate(String fieldValue) {
                List<String> messages = new ArrayList<>();
                // The empty test runs before trimming, so an entry of three spaces passes it and
                // is reported by the length check instead, since it trims to length 0.
                if ((fieldValue == null) || (fieldValue.isEmpty())) {
                    messages.add(ApplicationResourcesBundle.getText("tab.licenseManagement.validation.keyEmpty"));
                } else {
                    fieldValue = fieldValue.trim();
                    // 23 is four groups of five characters plus three hyphens, so wrong lengths
                    // are caught before the pattern is tried.
                    if (fieldValue.length() != 23) {
                        messages.add(ApplicationResourcesBundle.getText("tab.licenseManagement.validation.keyLength"));
                    } else {
                        // Requires four hyphen-separated blocks of five ASCII letters or digits,
                        // for example ABCDE-12345-FGHIJ-67890; matches tests the whole string, so
                        // no end anchor is needed to reject trailing characters.
                        if (!fieldValue.matches("^([A-Za-z0-9]{5}[-]){3}[A-Za-z0-9]{5}")) {
                            messages.add(ApplicationResourcesBundle.getText("tab.licenseManagement.validation.keySigns"));
                        }
                    }
                }
                return messages;
            }
        };
    }
}
