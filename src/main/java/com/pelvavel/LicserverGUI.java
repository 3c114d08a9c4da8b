/*
 * Builds the main panel: a top banner, a tabbed pane of five views and a bottom banner, all tied
 * to the shared UpdateScheduler. Only the tab currently shown is registered as a scheduler
 * observer. switchTab swaps that observer whenever a tab becomes visible and refreshes the new tab
 * at once. A global mouse and key listener reports user activity to the login pane, and the
 * constructor starts the scheduler with a 60-second period.
 */
package com.pelvavel;

public class LicserverGUI extends javax.swing.JPanel {

    /**
     * Creates new form LicserverGUI
     */
    public LicserverGUI() {
        // Set Windows LAF
        try {
            // The look and feel is chosen before initComponents so the components built there use
            // it. If it is not installed the default stays, and any failure is only logged at INFO
            // level.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Windows".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(LicserverGUI.class.getName()).log(java.util.logging.Level.INFO, null, ex);
        }

        trackSystemEvents();

        initComponents();
        // run cancels any earlier timer, so this replaces whatever period was set before.
        UpdateScheduler.getInstance().run(60); // default refresh every 60 seconds
        // Starts as the dashboard, the first tab added. Until a componentShown event runs
        // switchTab, no tab has been added to the scheduler.
        activeTab = jDashboardTab;
    }

    private void trackSystemEvents() {
        java.awt.Toolkit.getDefaultToolkit().addAWTEventListener(new java.awt.event.AWTEventListener() {

            public void eventDispatched(java.awt.AWTEvent event) {
                String s = event.toString();
                // The test matches the event's text, so only events whose description contains
                // PRESSED or RELEASED count as activity, i.e. key and mouse-button presses and
                // releases.
                if (s.indexOf("PRESSED") != -1 || s.indexOf("RELEASED") != -1) {
                    JLoginPane.getInstance().updateLastActivityTime();
                }
            }
        }, java.awt.AWTEvent.MOUSE_EVENT_MASK | java.awt.AWTEvent.KEY_EVENT_MASK);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jTabbedPane = new javax.swing.JTabbedPane();
        jDashboardTab = new com.pelvavel.JDashboard();
        jHostidsTab = new com.pelvavel.JHostids();
        jLicStatTab = new com.pelvavel.JLicStat();
        jLogViewerTab = new com.pelvavel.JLogViewer();
        jConfigurationPanelTab = new com.pelvavel.JConfigurationPanel();
        jBottomBanner1 = new com.pelvavel.JBottomBanner();
        jTopBaner1 = new com.pelvavel.JTopBanner("lm-x.png", "logo.png", "gradient.png");

        // Every tab gets this same listener, so any tab that becomes visible goes through
        // switchTab.
        jDashboardTab.addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentShown(java.awt.event.ComponentEvent evt) {
                switchTab(evt);
            }
        });
        jTabbedPane.addTab(ApplicationResourcesBundle.getText("tab.gui.pane.title.dashboard"), jDashboardTab);

        jHostidsTab.addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentShown(java.awt.event.ComponentEvent evt) {
                switchTab(evt);
            }
        });
        jTabbedPane.addTab(ApplicationResourcesBundle.getText("tab.gui.pane.title.hostids"), jHostidsTab);

        jLicStatTab.addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentShown(java.awt.event.ComponentEvent evt) {
                switchTab(evt);
            }
        });
        jTabbedPane.addTab(ApplicationResourcesBundle.getText("tab.gui.pane.title.licenseUsage"), jLicStatTab);

        jLogViewerTab.addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentShown(java.awt.event.ComponentEvent evt) {
                switchTab(evt);
            }
        });
        jTabbedPane.addTab(ApplicationResourcesBundle.getText("tab.gui.pane.title.logFile"), jLogViewerTab);

        jConfigurationPanelTab.addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentShown(java.awt.event.ComponentEvent evt) {
                switchTab(evt);
            }
        });
        jTabbedPane.addTab(ApplicationResourcesBundle.getText("tab.gui.pane.title.configuration"), jConfigurationPanelTab);

        // The height is fixed at 55 pixels, and the outer vertical group keeps the banner at this
        // preferred size.
        jTopBaner1.setPreferredSize(new java.awt.Dimension(0, 55));

        javax.swing.GroupLayout jTopBaner1Layout = new javax.swing.GroupLayout(jTopBaner1);
        jTopBaner1.setLayout(jTopBaner1Layout);
        jTopBaner1Layout.setHorizontalGroup(
                jTopBaner1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGap(0, 0, Short.MAX_VALUE)
        );
        jTopBaner1Layout.setVerticalGroup(
                jTopBaner1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGap(0, 55, Short.MAX_VALUE)
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(jTabbedPane, javax.swing.GroupLayout.DEFAULT_SIZE, 1064, Short.MAX_VALUE)
                .addComponent(jBottomBanner1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jTopBaner1, javax.swing.GroupLayout.DEFAULT_SIZE, 1064, Short.MAX_VALUE)
        );
        // Vertically, the top banner and the 20-pixel bottom banner keep fixed heights, while the
        // tabbed pane starts at 548 and takes all the remaining space.
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addComponent(jTopBaner1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTabbedPane, javax.swing.GroupLayout.DEFAULT_SIZE, 548, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jBottomBanner1, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE))
        );
    }

    /**
     * Unregisters the previous tab and registers the newly shown one, so only that tab receives
     * scheduler ticks. It then refreshes the tab at once instead of waiting up to a full period.
     * Components that do not implement LicserverGUITab are ignored.
     */
    private void switchTab(java.awt.event.ComponentEvent evt) {
        // When tab was activated
        if (evt.getComponent() instanceof LicserverGUITab) {
            UpdateScheduler.getInstance().deleteObserver(activeTab);
            activeTab = (LicserverGUITab) evt.getComponent();
            UpdateScheduler.getInstance().addObserver(activeTab);

            activeTab.Refresh();
        }

}
    /**
     * The tab currently observing the scheduler; after construction only switchTab replaces it.
     */
    LicserverGUITab activeTab;
    private com.pelvavel.JBottomBanner jBottomBanner1;
    private com.pelvavel.JConfigurationPanel jConfigurationPanelTab;
    private com.pelvavel.JDashboard jDashboardTab;
    private com.pelvavel.JHostids jHostidsTab;
    private com.pelvavel.JLicStat jLicStatTab;
    private com.pelvavel.JLogViewer jLogViewerTab;
    private javax.swing.JTabbedPane jTabbedPane;
    private com.pelvavel.JTopBanner jTopBaner1;
}
