/*
 * Holds the configuration tabs in a tabbed pane that is visible only while the user is logged in;
 * otherwise a centred red warning label is shown in the same place. Each of the six tabs gets a
 * componentShown listener, so showing a tab calls its Refresh through switchTab. Refresh on this
 * panel starts the login through JLoginPane and, in the login callback, toggles the tabs and the
 * warning and refreshes the selected tab.
 */
package com.pelvavel;

import java.awt.Color;
import java.awt.Font;
import java.util.Observable;

/**
 * Panel holding the configuration tabs.
 */
public class JConfigurationPanel extends javax.swing.JPanel implements LicserverGUITab
{

    /**
     * Constructor
     */
    public JConfigurationPanel()
    {
        initComponents();
        // The tabs and the warning both start hidden; Refresh decides which one to show after
        // checking the login.
        jTabbedPane.setVisible(false);
        jWarningLabel.setVisible(false);
        // The warning is styled here as bold 16-point Courier New in red, with its text taken from
        // the bundle's login error entry.
        jWarningLabel.setFont(new Font("Courier New", Font.BOLD, 16));
        jWarningLabel.setForeground(Color.RED);
        jWarningLabel.setText(ApplicationResourcesBundle.getText("tab.licservergui.error.login"));
    }

    private void initComponents()
    {

        jTabbedPane = new javax.swing.JTabbedPane();
        jLicenseManagementTab = new JLicenseManagement();
        jHalTab = new JHalTab();
        jPayPerUseTab = new JPayPerUse();
        jLogConfigTab = new JLogConfig();
        jConfigFileTab = new JConfigFile();
        jMiscTab = new JMiscTab();
        jWarningLabel = new javax.swing.JLabel();

        // componentShown fires when the tabbed pane makes this tab visible, which hands the tab to
        // switchTab for a reload; the same wiring is repeated for each tab below.
        jLicenseManagementTab.addComponentListener(new java.awt.event.ComponentAdapter()
        {
            public void componentShown(java.awt.event.ComponentEvent evt)
            {
                switchTab(evt);
            }
        });
        jTabbedPane.addTab(ApplicationResourcesBundle.getText("tab.gui.pane.title.licenseManagement"), jLicenseManagementTab);

        jHalTab.addComponentListener(new java.awt.event.ComponentAdapter()
        {
            public void componentShown(java.awt.event.ComponentEvent evt)
            {
                switchTab(evt);
            }
        });
        jTabbedPane.addTab(ApplicationResourcesBundle.getText("tab.gui.pane.title.hal"), jHalTab);

        jPayPerUseTab.addComponentListener(new java.awt.event.ComponentAdapter()
        {
            public void componentShown(java.awt.event.ComponentEvent evt)
            {
                switchTab(evt);
            }
        });
        jTabbedPane.addTab(ApplicationResourcesBundle.getText("tab.gui.pane.title.payPerUse"), jPayPerUseTab);

        jLogConfigTab.addComponentListener(new java.awt.event.ComponentAdapter()
        {
            public void componentShown(java.awt.event.ComponentEvent evt)
            {
                switchTab(evt);
            }
        });
        jTabbedPane.addTab(ApplicationResourcesBundle.getText("tab.gui.pane.title.logging"), jLogConfigTab);

        jConfigFileTab.addComponentListener(new java.awt.event.ComponentAdapter()
        {
            public void componentShown(java.awt.event.ComponentEvent evt)
            {
                switchTab(evt);
            }
        });
        jTabbedPane.addTab(ApplicationResourcesBundle.getText("tab.gui.pane.title.configFile"), jConfigFileTab);

        jMiscTab.addComponentListener(new java.awt.event.ComponentAdapter()
        {
            public void componentShown(java.awt.event.ComponentEvent evt)
            {
                switchTab(evt);
            }
        });
        jTabbedPane.addTab(ApplicationResourcesBundle.getText("tab.gui.pane.title.misc"), jMiscTab);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // The tabbed pane and the warning label share one parallel group, so they overlap; equal
        // flexible gaps (455/456 horizontally, 238/238 vertically) keep the label centred.
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(jTabbedPane, javax.swing.GroupLayout.PREFERRED_SIZE, 911, Short.MAX_VALUE).addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addGap(0, 455, Short.MAX_VALUE).addComponent(jWarningLabel).addGap(0, 456, Short.MAX_VALUE))));
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(jTabbedPane, javax.swing.GroupLayout.DEFAULT_SIZE, 476, Short.MAX_VALUE).addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addGap(0, 238, Short.MAX_VALUE).addComponent(jWarningLabel).addGap(0, 238, Short.MAX_VALUE))));

        jTabbedPane.getAccessibleContext().setAccessibleName("");
    }

    /**
     * Refreshes the tab that has just been shown
     *
     * @param evt
     */
    private void switchTab(java.awt.event.ComponentEvent evt)
    {
        // Components that do not implement LicserverGUITab are shown without a refresh.
        if (evt.getComponent() instanceof LicserverGUITab)
        {
            ((LicserverGUITab) evt.getComponent()).Refresh();
        }
    }

    @Override
    public void Refresh()
    {
        // The Runnable is handed to login as a callback; visibility is set from isLogIn inside it,
        // so whenever it runs while logged out the tabs are hidden and the warning shown.
        JLoginPane.getInstance().login(new Runnable()
        {
            public void run()
            {
                jTabbedPane.setVisible(JLoginPane.getInstance().isLogIn());
                // Only the selected tab is refreshed here, and the cast requires it to implement
                // LicserverGUITab; the other tabs refresh through switchTab when they are shown.
                if (JLoginPane.getInstance().isLogIn())
                {
                    ((LicserverGUITab) jTabbedPane.getSelectedComponent()).Refresh();
                    jWarningLabel.setVisible(false);
                }
                else
                {
                    jWarningLabel.setVisible(true);
                }
            }
        });
    }

    /**
     * Update method
     *
     * @param o
     * @param arg             Argument
     */
    @Override
    public void update(Observable o, Object arg)
    {
    }
    // Variables declaration - do not modify
    private JConfigFile jConfigFileTab;
    private JHalTab jHalTab;
    private JLicenseManagement jLicenseManagementTab;
    private JLogConfig jLogConfigTab;
    private JMiscTab jMiscTab;
    private JPayPerUse jPayPerUseTab;
    private javax.swing.JTabbedPane jTabbedPane;
    private javax.swing.JLabel jWarningLabel;
    // End of variables declaration
}
