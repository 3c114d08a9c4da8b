/*
 * Builds the host-id tab: a description label, Save and Refresh buttons, and a JHostidsTable in a
 * scroll pane. Refresh, whether from the button or from an UpdateScheduler notification, asks the
 * table to reload itself. Save opens a chooser limited to text files and remembers the chosen file
 * in jSelectedFile. It then requests the host ids again with "GetHostids" and writes them to that
 * file grouped by type.
 */
package com.pelvavel;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.filechooser.FileFilter;

/**
 * Hostid tab
 *
 */
public class JHostids extends JPanel implements LicserverGUITab {

    private JLabel jDescriptionLabel;
    private JFileChooser jHostidsFileChooser;
    /**
     * File proposed by the save dialog. It starts at the resource-bundle default name and is
     * replaced by each approved choice, so the next dialog reopens on the last file saved.
     */
    private File jSelectedFile;
    private JScrollPane jHostidsScrollPane;
    private JButton jRefreshButton;
    private JHostidsTable jHostidsTable;
    private JButton jSaveButton;

    /** Creates new form JHostids */
    public JHostids() {
        initComponents();
        // Turning off the accept-all filter leaves JTextFileFilter as the only filter, so the
        // dialog lists only .txt files and directories.
        jHostidsFileChooser.setAcceptAllFileFilterUsed(false);
        jHostidsFileChooser.addChoosableFileFilter(new JTextFileFilter());
        jSelectedFile = new File(ApplicationResourcesBundle.getText("dialog.hostid.default.filename"));
    }

    /**
     * Accepts names ending in .txt in any letter case, so REPORT.TXT passes and report.csv does
     * not. Directories also pass so the user can still navigate.
     */
    private class JTextFileFilter extends FileFilter {

        /**
         * Whether the given file is accepted by this filter.
         */
        @Override
        public boolean accept(File pathname) {
            return pathname.getName().toLowerCase().endsWith(".txt") || pathname.isDirectory();
        }

        /**
         * The description of this filter.
         */
        @Override
        public String getDescription() {
            return ApplicationResourcesBundle.getText("filter.testfile.desc");

        }
    }

    /**
     * Writes a fresh server copy of the host ids, not what the table shows. Example: ids
     * (A,d1,v1), (B,d2,v2), (A,d3,v3) give "A: d1", "Hostid: v1", "A: d3", "Hostid: v3", a blank
     * line, then "B: d2", "Hostid: v2", a blank line. The order of the A and B groups follows
     * HashMap iteration, not server order.
     */
    private void saveHostidsToFile(final File selectedFile) {
        JSONRequest.get(new JSONRequester<Hostid[]>() {

            @Override
            public void processResult(Hostid[] result) {
                HashMap<String, ArrayList<Hostid>> hostidsMap = new HashMap<>();
                for (Hostid hostid : result) {
                    // The list is created for the first host id of a type; later ones of that type
                    // are appended in arrival order.
                    if (hostidsMap.get(hostid.type) == null) {
                        hostidsMap.put(hostid.type, new ArrayList<Hostid>());
                    }
                    hostidsMap.get(hostid.type).add(hostid);
                }
                // FileWriter replaces any existing content, so an empty result leaves an empty
                // file. try-with-resources closes the writer on success and on error.
                try (BufferedWriter out = new BufferedWriter(new FileWriter(selectedFile))) {
                    for (ArrayList<Hostid> val : hostidsMap.values()) {
                        for (Hostid hostid : val) {
                            out.write(hostid.type + ": " + hostid.description);
                            out.newLine();
                            out.write("Hostid: " + hostid.value);
                            out.newLine();
                        }
                        out.newLine();
                    }
                } catch (IOException ex) {
                    // Open and write errors are logged and then shown to the user in an error
                    // dialog.
                    Logger.getLogger(JHostids.class.getName()).log(Level.SEVERE, null, ex);
                    JOptionPane.showMessageDialog(JHostids.this, ex.getLocalizedMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }, Hostid[].class, "GetHostids");
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {
        jHostidsFileChooser = new javax.swing.JFileChooser();
        jDescriptionLabel = new javax.swing.JLabel();
        jRefreshButton = new javax.swing.JButton();
        jHostidsScrollPane = new javax.swing.JScrollPane();
        jHostidsTable = new JHostidsTable();
        jSaveButton = new javax.swing.JButton();

        jDescriptionLabel.setText(ApplicationResourcesBundle.getText("tab.hostids.desc"));

        jRefreshButton.setText(ApplicationResourcesBundle.getText("button.refresh"));
        jRefreshButton.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRefreshButtonActionPerformed(evt);
            }
        });

        jHostidsScrollPane.setViewportView(jHostidsTable);

        jSaveButton.setText(ApplicationResourcesBundle.getText("button.save"));
        jSaveButton.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jSaveButtonActionPerformed(evt);
            }
        });

        // The label, Save and Refresh share one baseline-aligned row, with a stretchable gap
        // pushing both 88-pixel buttons right. The scroll pane below takes the remaining width and
        // height.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(jHostidsScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 669, Short.MAX_VALUE).addGroup(layout.createSequentialGroup().addComponent(jDescriptionLabel).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 45, Short.MAX_VALUE).addComponent(jSaveButton, GroupLayout.PREFERRED_SIZE, 88, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jRefreshButton, GroupLayout.PREFERRED_SIZE, 88, GroupLayout.PREFERRED_SIZE))).addContainerGap()));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jDescriptionLabel).addComponent(jRefreshButton).addComponent(jSaveButton)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jHostidsScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 433, Short.MAX_VALUE).addContainerGap()));
    }

private void jRefreshButtonActionPerformed(java.awt.event.ActionEvent evt) {
    Refresh();
}

/**
 * Only UpdateScheduler notifications trigger a reload; other observables are ignored.
 */
@Override
public void update(Observable o, Object arg) {
    if (o instanceof UpdateScheduler) {
        Refresh();
    }
}

@Override
public void Refresh() {
    jHostidsTable.updateTable();
}

    private void jSaveButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // A throwaway frame parents the dialog only to carry the application icon. It is disposed
        // whether the dialog is approved or cancelled.
        JFrame jSaveFileFrame = new JFrame();
        jSaveFileFrame.setIconImage(ImageLoader.load(this.getClass(), "xficon.png"));
        jHostidsFileChooser.setSelectedFile(jSelectedFile);
        if (jHostidsFileChooser.showSaveDialog(jSaveFileFrame) == JFileChooser.APPROVE_OPTION) {
            // The approved file is stored before saving, so it is remembered even if writing
            // fails, while cancelling keeps the earlier choice. The name is used as typed; no
            // extension is added.
            saveHostidsToFile(jSelectedFile = jHostidsFileChooser.getSelectedFile());
        }
        jSaveFileFrame.dispose();
    }
}
