/*
 * Builds the licence statistics tab: a description label, a view selector, a Refresh button and
 * one scroll pane. The pane's viewport shows either a JLicStatFeatures or a JLicStatUsers table.
 * Both tables are created once and kept in jLicStatTables; the combo box only swaps which one is
 * in view. Refresh, from the button or an UpdateScheduler notification, reloads both tables, so
 * the hidden view is already current when the user switches to it.
 */
package com.pelvavel;

import java.util.Observable;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

/**
 * Licence statistics main tab
 *
 */
public class JLicStat extends JPanel implements LicserverGUITab {

    private JLabel jDescriptionLabel;
    private JScrollPane jLicStatScrollPane;
    private JButton jRefreshButton;
    private JComboBox jViewTypeComboBox;
    private JLabel jViewTypeLabel;
    /**
     * Index 0 is the features table and index 1 the users table; switchView relies on that order.
     */
    private JTableExt[] jLicStatTables;

    /** Creates new form JLicStat */
    public JLicStat() {
        // initComponents must run first because switchView reads the combo box and scroll pane it
        // creates. The tables must exist before switchView places one of them.
        initComponents();

        jLicStatTables = new JTableExt[2];
        jLicStatTables[0] = new JLicStatFeatures();
        jLicStatTables[1] = new JLicStatUsers();

        // Shows the initially selected item, "Features", so the features table is visible before
        // the user picks a view.
        switchView(jViewTypeComboBox);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jDescriptionLabel = new javax.swing.JLabel();
        jRefreshButton = new javax.swing.JButton();
        jViewTypeComboBox = new javax.swing.JComboBox<>();
        jViewTypeLabel = new javax.swing.JLabel();
        jLicStatScrollPane = new javax.swing.JScrollPane();

        setPreferredSize(new java.awt.Dimension(800, 600));

        jDescriptionLabel.setText(ApplicationResourcesBundle.getText("tab.licstat.desc"));

        jRefreshButton.setText(ApplicationResourcesBundle.getText("button.refresh"));
        jRefreshButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRefreshButtonActionPerformed(evt);
            }
        });

        // The listener is registered after the model is set, so installing the model cannot call
        // switchView while jLicStatTables is still null.
        jViewTypeComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{"Features", "Users"}));
        jViewTypeComboBox.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jViewTypeComboBoxActionPerformed(evt);
            }
        });

        jViewTypeLabel.setText(ApplicationResourcesBundle.getText("tab.licstat.label.view"));

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // The top row holds the label, selector and button, with a stretchable gap after the label
        // pushing the rest right. The scroll pane below grows in both directions.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLicStatScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 850, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jDescriptionLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jViewTypeLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jViewTypeComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, 84, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jRefreshButton, javax.swing.GroupLayout.PREFERRED_SIZE, 88, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jDescriptionLabel)
                    .addComponent(jRefreshButton)
                    .addComponent(jViewTypeComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jViewTypeLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLicStatScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 549, Short.MAX_VALUE)
                .addContainerGap())
        );
    }

    private void jRefreshButtonActionPerformed(java.awt.event.ActionEvent evt) {
        Refresh();
    }

    @Override
    public void update(Observable o, Object arg) {
        if (o instanceof UpdateScheduler) {
            Refresh();
        }
    }

    @Override
    public void Refresh() {
        // Both tables are reloaded regardless of which one is shown.
        for (JTableExt jLicStatTable : jLicStatTables) {
            jLicStatTable.updateTable();
        }
    }

    /**
     * Any selection other than "features", compared ignoring case, picks the users table, so
     * "Users" gives index 1. A new viewport holding the chosen table is built on every switch and
     * replaces the scroll pane's previous one.
     */
    private void switchView(JComboBox cb) {
        String viewName = (String) cb.getSelectedItem();
        JViewport viewport = new JViewport();
        viewport.add(jLicStatTables[(viewName.equalsIgnoreCase("features")) ? 0 : 1]);
        jLicStatScrollPane.setViewport(viewport);
    }

    private void jViewTypeComboBoxActionPerformed(java.awt.event.ActionEvent evt) {
        switchView((JComboBox) evt.getSource());
    }
}
