/*
 * Builds a Swing panel that shows a license server's status (host details, uptime, flags, IP
 * addresses and counts) beside a statistics tab pane, with restart, shutdown and refresh buttons.
 * The constructor lays out every widget and fills the value labels with placeholder texts from
 * ApplicationResourcesBundle. It then registers the panel with UpdateScheduler. Each refresh,
 * whether from a scheduler notification or the refresh button, goes through Refresh. Refresh
 * requests a Status through JSONRequest under the name GetServerStatus, has setValues copy it into
 * the labels and IP list, and then asks the statistics tab pane to refresh itself. Restart and
 * shutdown both go through LicenseServerControl's confirmation dialog.
 */
package com.pelvavel;

import java.util.Observable;

/**
 * Every widget is kept as a field so that setValues can rewrite the value labels and the IP list
 * model after construction; the labels ending in LB or Lb hold captions that are set once in
 * initComponents and never touched again.
 */
public class JDashboard extends javax.swing.JPanel implements LicserverGUITab {

    private javax.swing.JPanel jAdministrationPanel;
    private javax.swing.JLabel jDescriptionLabel;
    private javax.swing.JPanel jGeneralPanel;
    private javax.swing.JScrollPane jIPScrollPane;
    private javax.swing.JLabel jLabelExtLogLB;
    private javax.swing.JLabel jLabelExtendedLog;
    private javax.swing.JLabel jLabelHal;
    private javax.swing.JLabel jLabelHalLB;
    private javax.swing.JLabel jLabelHostname;
    private javax.swing.JLabel jLabelHostnameLB;
    private javax.swing.JLabel jLabelLicenses;
    private javax.swing.JLabel jLabelLicensesLb;
    private javax.swing.JLabel jLabelMachineLB;
    private javax.swing.JLabel jLabelMachineType;
    private javax.swing.JLabel jLabelPlatform;
    private javax.swing.JLabel jLabelPlatformLB;
    private javax.swing.JLabel jLabelPort;
    private javax.swing.JLabel jLabelPortLB;
    private javax.swing.JLabel jLabelUptime;
    private javax.swing.JLabel jLabelUptimeLB;
    private javax.swing.JLabel jLabelUsername;
    private javax.swing.JLabel jLabelUsernameLB;
    private javax.swing.JLabel jLabelUsers;
    private javax.swing.JLabel jLabelUsersLb;
    private javax.swing.JLabel jLabelVersion;
    private javax.swing.JLabel jLabelVersionLB;
    /**
     * Its model is replaced by a new one each time a non-null Status arrives, rather than being
     * updated in place.
     */
    private javax.swing.JList jListIP;
    private javax.swing.JButton jRefreshButton;
    private javax.swing.JButton jRestartButton;
    private javax.swing.JButton jShutdownButton;
    private javax.swing.JPanel jStatistic;
    /**
     * Refresh calls this pane's own Refresh right after requesting the server status, so both
     * halves of the dashboard update on the same trigger.
     */
    private JTabbedPaneStatistics jTabbedPaneStatistics;

    public JDashboard() {
        // Widgets must exist before registering, because a scheduler notification calls update,
        // which reaches Refresh and setValues and touches these fields; nothing is loaded here, so
        // the labels keep their placeholder texts until the first notification or refresh click.
        initComponents();
        UpdateScheduler.getInstance().addObserver(this);
    }

    /**
     * Creates all widgets first, then sets captions and placeholder texts, and then builds
     * GroupLayouts for the statistics, general and administration panels and finally for the
     * dashboard itself; every component must already exist when a layout group refers to it.
     */
    @SuppressWarnings("checkstyle:MethodLength")
    private void initComponents() {

        jIPScrollPane = new javax.swing.JScrollPane();
        jListIP = new javax.swing.JList<String>();
        jStatistic = new javax.swing.JPanel();
        jLabelUsersLb = new javax.swing.JLabel();
        jLabelLicensesLb = new javax.swing.JLabel();
        jLabelUsers = new javax.swing.JLabel();
        jLabelLicenses = new javax.swing.JLabel();
        jGeneralPanel = new javax.swing.JPanel();
        jLabelHostnameLB = new javax.swing.JLabel();
        jLabelPortLB = new javax.swing.JLabel();
        jLabelVersionLB = new javax.swing.JLabel();
        jLabelUptimeLB = new javax.swing.JLabel();
        jLabelHalLB = new javax.swing.JLabel();
        jLabelPlatformLB = new javax.swing.JLabel();
        jLabelExtLogLB = new javax.swing.JLabel();
        jLabelMachineLB = new javax.swing.JLabel();
        jLabelHostname = new javax.swing.JLabel();
        jLabelPort = new javax.swing.JLabel();
        jLabelMachineType = new javax.swing.JLabel();
        jLabelExtendedLog = new javax.swing.JLabel();
        jLabelPlatform = new javax.swing.JLabel();
        jLabelHal = new javax.swing.JLabel();
        jLabelUptime = new javax.swing.JLabel();
        jLabelVersion = new javax.swing.JLabel();
        jLabelUsernameLB = new javax.swing.JLabel();
        jLabelUsername = new javax.swing.JLabel();
        jAdministrationPanel = new javax.swing.JPanel();
        jRestartButton = new javax.swing.JButton();
        jShutdownButton = new javax.swing.JButton();
        jDescriptionLabel = new javax.swing.JLabel();
        jRefreshButton = new javax.swing.JButton();
        jTabbedPaneStatistics = new JTabbedPaneStatistics();

        // The scroll pane carries the titled border, so the list itself only needs styling and a
        // model, which setValues supplies later.
        jIPScrollPane.setBorder(
                javax.swing.BorderFactory.createTitledBorder("IP Address(es)"));

        jListIP.setBackground(new java.awt.Color(240, 240, 240));
        jListIP.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        jIPScrollPane.setViewportView(jListIP);

        jStatistic.setBorder(
                javax.swing.BorderFactory.createTitledBorder("General Statistics"));

        jLabelUsersLb.setText(
                ApplicationResourcesBundle.getText("tab.dashboard.label.usersLogged"));

        jLabelLicensesLb.setText(
                ApplicationResourcesBundle.getText("tab.dashboard.label.featuresNo"));

        // The value labels start with placeholder texts from the bundle; setValues overwrites the
        // users and licenses values once a Status is received.
        jLabelUsers.setText(
                ApplicationResourcesBundle.getText("tab.dashboard.text.usersLogged"));

        jLabelLicenses.setText(
                ApplicationResourcesBundle.getText("tab.dashboard.text.featuresNo"));

        javax.swing.GroupLayout jStatisticLayout = new javax.swing.GroupLayout(
                jStatistic);
        jStatistic.setLayout(jStatisticLayout);
        // Two columns: captions aligned on their trailing edge so they end at the same x, and
        // values aligned on their leading edge after an unrelated-size gap; the closing container
        // gap (preferred 210, growable) takes up any extra width so the columns stay packed to the
        // left.
        jStatisticLayout
                .setHorizontalGroup(
                        jStatisticLayout.createParallelGroup(
                                javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                                        jStatisticLayout.createSequentialGroup().addContainerGap().addGroup(jStatisticLayout
                                                .createParallelGroup(
                                                        javax.swing.GroupLayout.Alignment.TRAILING)
                                                .addComponent(
                                                        jLabelLicensesLb)
                                                .addComponent(
                                                        jLabelUsersLb))
                                                .addPreferredGap(
                                                        javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                                .addGroup(
                                                        jStatisticLayout.createParallelGroup(
                                                                javax.swing.GroupLayout.Alignment.LEADING).addComponent(
                                                                        jLabelLicenses)
                                                                .addComponent(jLabelUsers))
                                                .addContainerGap(210,
                                                        Short.MAX_VALUE)));
        // The licenses row is aligned to the trailing edge of a group made of the users row plus a
        // fixed 20-pixel gap, so its vertical position comes from that gap rather than from a
        // preferred gap; the final container gap (default preferred size, growable) absorbs extra
        // height below.
        jStatisticLayout
                .setVerticalGroup(
                        jStatisticLayout.createParallelGroup(
                                javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                                        jStatisticLayout.createSequentialGroup().addGroup(jStatisticLayout
                                                .createParallelGroup(
                                                        javax.swing.GroupLayout.Alignment.TRAILING)
                                                .addGroup(
                                                        jStatisticLayout.createSequentialGroup().addGroup(jStatisticLayout
                                                                .createParallelGroup(
                                                                        javax.swing.GroupLayout.Alignment.BASELINE)
                                                                .addComponent(
                                                                        jLabelUsersLb)
                                                                .addComponent(
                                                                        jLabelUsers))
                                                                .addGap(20, 20, 20))
                                                .addGroup(
                                                        jStatisticLayout.createParallelGroup(
                                                                javax.swing.GroupLayout.Alignment.BASELINE).addComponent(
                                                                        jLabelLicensesLb)
                                                                .addComponent(jLabelLicenses)))
                                                .addContainerGap(-1,
                                                        Short.MAX_VALUE)));

        jGeneralPanel.setBorder(
                javax.swing.BorderFactory.createTitledBorder("General Information"));

        jLabelHostnameLB.setText(
                ApplicationResourcesBundle.getText("tab.dashboard.label.hostname"));

        jLabelPortLB.setText(ApplicationResourcesBundle.getText("tab.dashboard.label.port"));

        jLabelVersionLB.setText(
                ApplicationResourcesBundle.getText("tab.dashboard.label.version"));

        jLabelUptimeLB.setText(
                ApplicationResourcesBundle.getText("tab.dashboard.label.uptime"));

        jLabelHalLB.setText(ApplicationResourcesBundle.getText("tab.dashboard.label.hal"));

        jLabelPlatformLB.setText(
                ApplicationResourcesBundle.getText("tab.dashboard.label.platform"));

        jLabelExtLogLB.setText(
                ApplicationResourcesBundle.getText("tab.dashboard.label.extendedLog"));

        jLabelMachineLB.setText(
                ApplicationResourcesBundle.getText("tab.dashboard.label.machine"));

        // Like the statistics values, these general value labels show bundle placeholder texts
        // until setValues replaces hostname, port, version, username, uptime, HAL, platform,
        // extended log and machine type.
        jLabelHostname.setText(ApplicationResourcesBundle.getText("tab.dashboard.text.hostname"));

        jLabelPort.setText(ApplicationResourcesBundle.getText("tab.dashboard.text.port"));

        jLabelMachineType.setText(
                ApplicationResourcesBundle.getText("tab.dashboard.text.machine"));

        jLabelExtendedLog.setText(
                ApplicationResourcesBundle.getText("tab.dashboard.text.extendedLog"));

        jLabelPlatform.setText(ApplicationResourcesBundle.getText("tab.dashboard.text.platform"));

        jLabelHal.setText(ApplicationResourcesBundle.getText("tab.dashboard.text.hal"));

        jLabelUptime.setText(ApplicationResourcesBundle.getText("tab.dashboard.text.uptime"));

        jLabelVersion.setText(ApplicationResourcesBundle.getText("tab.dashboard.text.version"));

        jLabelUsernameLB.setText(
                ApplicationResourcesBundle.getText("tab.dashboard.label.username"));

        jLabelUsername.setText(ApplicationResourcesBundle.getText("tab.dashboard.text.username"));

        javax.swing.GroupLayout jGeneralPanelLayout = new javax.swing.GroupLayout(
                jGeneralPanel);
        jGeneralPanel.setLayout(jGeneralPanelLayout);
        // The captions form one trailing-aligned column and the values one leading-aligned column;
        // the hostname caption is indented 18 pixels inside a nested group. The machine row is a
        // separate sequential group, so its value lines up with its own caption and not with the
        // value column.
        jGeneralPanelLayout
                .setHorizontalGroup(jGeneralPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(jGeneralPanelLayout.createSequentialGroup().addContainerGap().addGroup(jGeneralPanelLayout
                                .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                .addGroup(jGeneralPanelLayout.createSequentialGroup().addGroup(jGeneralPanelLayout
                                        .createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                                        .addComponent(jLabelUsernameLB).addComponent(jLabelPlatformLB)
                                        .addGroup(
                                                jGeneralPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addGroup(jGeneralPanelLayout.createSequentialGroup()
                                                                .addGap(18, 18, 18).addComponent(jLabelHostnameLB))
                                                        .addComponent(jLabelExtLogLB))
                                        .addComponent(jLabelHalLB).addComponent(jLabelUptimeLB)
                                        .addComponent(jLabelVersionLB)
                                        .addComponent(jLabelPortLB))
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addGroup(
                                                jGeneralPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addComponent(jLabelUsername).addComponent(jLabelPort)
                                                        .addComponent(jLabelVersion).addComponent(jLabelUptime)
                                                        .addComponent(jLabelHal)
                                                        .addComponent(jLabelPlatform).addComponent(jLabelHostname)
                                                        .addComponent(jLabelExtendedLog)))
                                .addGroup(jGeneralPanelLayout.createSequentialGroup().addComponent(jLabelMachineLB)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addComponent(jLabelMachineType)))
                                .addContainerGap(236, Short.MAX_VALUE)));
        // The visual top-to-bottom order is set here, not by the horizontal grouping: hostname,
        // username, port, version, uptime, HAL, platform, extended log, and then a growable gap
        // that pushes the machine row to the bottom when the panel is taller than needed.
        jGeneralPanelLayout
                .setVerticalGroup(jGeneralPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(jGeneralPanelLayout.createSequentialGroup().addGroup(jGeneralPanelLayout
                                .createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                .addComponent(jLabelHostname).addComponent(jLabelHostnameLB))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jGeneralPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabelUsernameLB).addComponent(jLabelUsername))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jGeneralPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabelPortLB).addComponent(jLabelPort))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jGeneralPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabelVersionLB).addComponent(jLabelVersion))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jGeneralPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabelUptimeLB).addComponent(jLabelUptime))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jGeneralPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabelHalLB).addComponent(jLabelHal))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jGeneralPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabelPlatformLB).addComponent(jLabelPlatform))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jGeneralPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabelExtLogLB).addComponent(jLabelExtendedLog))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, -1,
                                        Short.MAX_VALUE)
                                .addGroup(jGeneralPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabelMachineLB).addComponent(jLabelMachineType))));

        // Gives three value labels fixed accessible names that do not depend on their displayed
        // text, which setValues rewrites on each refresh.
        jLabelMachineType.getAccessibleContext().setAccessibleName("PhysicalLabel");
        jLabelExtendedLog.getAccessibleContext().setAccessibleName("ExtendedLog");
        jLabelPlatform.getAccessibleContext().setAccessibleName("PlatformLabel");

        jAdministrationPanel.setBorder(
                javax.swing.BorderFactory.createTitledBorder("License Server Administration"));

        // Neither admin button acts directly; each hands a server action object to
        // LicenseServerControl.showConfirmationDialog.
        jRestartButton.setText(ApplicationResourcesBundle.getText("button.restart"));
        jRestartButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRestartButtonActionPerformed(evt);
            }
        });

        jShutdownButton.setText(ApplicationResourcesBundle.getText("button.shutdown"));
        jShutdownButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jShutdownButtonActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jAdministrationPanelLayout = new javax.swing.GroupLayout(
                jAdministrationPanel);
        jAdministrationPanel.setLayout(jAdministrationPanelLayout);
        // Both buttons are fixed at 88 pixels wide, because PREFERRED_SIZE is used as both minimum
        // and maximum; the trailing gap (preferred 178, growable) keeps them at the left when the
        // panel widens.
        jAdministrationPanelLayout.setHorizontalGroup(
                jAdministrationPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                        jAdministrationPanelLayout.createSequentialGroup().addContainerGap().addComponent(jRestartButton,
                                javax.swing.GroupLayout.PREFERRED_SIZE, 88,
                                javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jShutdownButton,
                                        javax.swing.GroupLayout.PREFERRED_SIZE, 88,
                                        javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(178, Short.MAX_VALUE)));
        jAdministrationPanelLayout.setVerticalGroup(jAdministrationPanelLayout
                .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jAdministrationPanelLayout.createSequentialGroup().addGroup(jAdministrationPanelLayout
                        .createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jRestartButton)
                        .addComponent(jShutdownButton)).addContainerGap(-1, Short.MAX_VALUE)));

        jDescriptionLabel.setText(ApplicationResourcesBundle.getText("tab.dashboard.desc"));

        jRefreshButton.setText(ApplicationResourcesBundle.getText("button.refresh"));
        jRefreshButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRefreshButtonActionPerformed(evt);
            }
        });

        // The dashboard's own layout has a header row of description and refresh button, with a
        // left column of four stacked panels and the statistics tab pane to their right.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // In the header, a growable gap (preferred 435) pushes the fixed 88-pixel refresh button
        // to the right edge. Below it, the IP, general, statistics and administration panels share
        // one leading-aligned column (the IP pane prefers 382 wide), and the tab pane prefers 791
        // wide and also grows.
        layout.setHorizontalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(javax.swing.GroupLayout.Alignment.TRAILING,
                layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING).addGroup(layout.createSequentialGroup().addComponent(
                        jDescriptionLabel).addPreferredGap(
                                javax.swing.LayoutStyle.ComponentPlacement.RELATED, 435, Short.MAX_VALUE).addComponent(jRefreshButton,
                                        javax.swing.GroupLayout.PREFERRED_SIZE, 88,
                                        javax.swing.GroupLayout.PREFERRED_SIZE)).addGroup(javax.swing.GroupLayout.Alignment.LEADING,
                                                layout.createSequentialGroup().addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(
                                                jIPScrollPane,
                                                javax.swing.GroupLayout.DEFAULT_SIZE, 382,
                                                Short.MAX_VALUE)
                                                .addComponent(jGeneralPanel, javax.swing.GroupLayout.DEFAULT_SIZE,
                                                        javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(jStatistic, javax.swing.GroupLayout.DEFAULT_SIZE,
                                                        javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(jAdministrationPanel, javax.swing.GroupLayout.DEFAULT_SIZE,
                                                        javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jTabbedPaneStatistics, javax.swing.GroupLayout.DEFAULT_SIZE, 791,
                                        Short.MAX_VALUE)))
                .addContainerGap()));
        // The general, statistics and administration panels are pinned to their preferred heights,
        // so the IP scroll pane (preferred 304, growable) is the only left-column element that
        // absorbs extra height. The left column is trailing-aligned against the tab pane
        // (preferred 644 high), and the refresh button and description share a baseline.
        layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE).addComponent(
                jRefreshButton).addComponent(
                        jDescriptionLabel)).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                                javax.swing.GroupLayout.Alignment.TRAILING,
                                layout.createSequentialGroup().addComponent(jGeneralPanel,
                                        javax.swing.GroupLayout.PREFERRED_SIZE,
                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                        javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(
                                                javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(jIPScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 304,
                                                Short.MAX_VALUE)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(jStatistic, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(
                                                javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(jAdministrationPanel,
                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addComponent(jTabbedPaneStatistics,
                                        javax.swing.GroupLayout.DEFAULT_SIZE, 644,
                                        Short.MAX_VALUE))
                .addContainerGap()));
    }

    /**
     * The restart action overrides getConfirmationMessage to return null, so the dialog's text
     * then depends entirely on how LicenseServerControl handles a null message; shutdown passes a
     * plain ShutdownServer.
     */
    private void jRestartButtonActionPerformed(java.awt.event.ActionEvent evt) {
        LicenseServerControl.showConfirmationDialog(
                new RestartServer() {
                    public String getConfirmationMessage() {
                        return null;
                    }
                });
    }

    private void jShutdownButtonActionPerformed(java.awt.event.ActionEvent evt) {
        LicenseServerControl.showConfirmationDialog(
                new ShutdownServer());
    }

    /**
     * The single refresh path used by both the scheduler and the refresh button. The server status
     * request is issued first; the statistics pane is refreshed right after, without waiting in
     * this method for setValues to run.
     */
    public void Refresh() {
        setServerState();
        jTabbedPaneStatistics.Refresh();
    }

    /**
     * Only notifications from an UpdateScheduler trigger a refresh; notifications from any other
     * Observable this panel may be registered with are ignored.
     */
    public void update(Observable o, Object arg) {
        if (o instanceof UpdateScheduler) {
            Refresh();
        }
    }

    /**
     * Handle refresh click
     */
    private void jRefreshButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Uses the same Refresh as a scheduler notification, so a manual refresh and a timed one
        // update the same widgets in the same way.
        Refresh();
    }

    /**
     * Set GUI elements from Status container
     */
    private void setValues(Status st) {
        String uptimeLabel = new String();
        // A null Status leaves every label and the IP list showing their previous values.
        if (st == null) {
            return;
        }

        // Uptime is treated as whole seconds and split into days, hours and minutes, with leftover
        // seconds dropped. For 93784: minutes = 1563 % 60 = 3, hours = 26 % 24 = 2, days = 26 / 24
        // = 1.
        int minutes = (st.uptime.intValue() / 60) % 60;
        int hours = (st.uptime.intValue() / 3600) % 24;
        int days = (st.uptime.intValue() / 3600) / 24;

        // Days and hours are added only when non-zero, so 93784 gives 1, 2 and 3, each followed by
        // its unit text from the bundle, while 300 gives just 5 with the minutes text.
        if (days > 0) {
            uptimeLabel += Integer.toString(days)
                    + ApplicationResourcesBundle.getText("tab.dashboard.text.uptime.days");
        }

        if (hours > 0) {
            uptimeLabel += Integer.toString(hours)
                    + ApplicationResourcesBundle.getText("tab.dashboard.text.uptime.hours");
        }

        // Minutes are always appended, even when zero, so the label is never empty; an uptime
        // under 60 seconds shows 0 minutes.
        uptimeLabel += Integer.toString(minutes)
                + ApplicationResourcesBundle.getText("tab.dashboard.text.uptime.minutes");

        // general site information
        jLabelHostname.setText(st.hostname);
        jLabelUptime.setText(uptimeLabel);
        // Port, licenses and users are converted with toString, so a Status passed here needs
        // these fields to be non-null; hostname, version and the other strings are passed to the
        // labels directly.
        jLabelPort.setText(st.port.toString());

        // site statistics
        jLabelLicenses.setText(st.licenses.toString());
        jLabelUsers.setText(st.users.toString());

        // site supplementary information
        jLabelHal.setText(st.isHalEnabled ? ApplicationResourcesBundle.getText("tab.dashboard.text.hal.enabled")
                : ApplicationResourcesBundle.getText("tab.dashboard.text.hal.disabled"));
        // The HAL and extended-log booleans are mapped to the bundle's enabled or disabled texts
        // rather than shown as true or false.
        jLabelExtendedLog.setText(
                st.isExtLogEnabled
                        ? ApplicationResourcesBundle
                                .getText("tab.dashboard.text.extendedLog.enabled")
                        : ApplicationResourcesBundle
                                .getText("tab.dashboard.text.extendedLog.disabled"));
        jLabelMachineType.setText(st.machineType);
        jLabelPlatform.setText(st.platform);

        jLabelVersion.setText(st.version);
        jLabelUsername.setText(st.username);

        // IP addresses
        jListIP.setModel(
                new javax.swing.AbstractListModel() {

                    // A null ipAddresses array yields size 0, so the list shows as empty instead
                    // of failing while it is being painted.
                    public int getSize() {
                        int size = 0;

                        try {
                            size = st.ipAddresses.length;
                        } catch (NullPointerException ex) {
                        }

                        return size;
                    }

                    public Object getElementAt(int i) {
                        // The model keeps a reference to this Status and reads its array on each
                        // call; i is bounded by getSize. Three leading spaces indent each address
                        // inside the list.
                        return "   " + st.ipAddresses[i];
                    }
                });

    }

    /**
     * Get server status
     */
    private void setServerState() {
        // Requests the status as a Status object under the name GetServerStatus; the callback
        // hands the result to setValues, which ignores null.
        JSONRequest.get(
                new JSONRequester<Status>() {
                    @Override
                    public void processResult(Status result) {
                        setValues(result);
                    }
                }, Status.class, "GetServerStatus");
    }
}
