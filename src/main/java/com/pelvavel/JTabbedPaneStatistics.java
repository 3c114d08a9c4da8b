/*
 * Shows the license usage chart and the network statistics chart as two tabs filling the panel,
 * and reloads both together.
 */
package com.pelvavel;

import javax.swing.JPanel;

public class JTabbedPaneStatistics extends JPanel {

    /** Creates new form JTabbedPaneStatistics */
    public JTabbedPaneStatistics() {
        initComponents();
    }


    private void initComponents() {
        jTabbedPaneStatistics = new javax.swing.JTabbedPane();
        jLicUsageChart = new JLicUsageChart();
        jNetworkStatisticsChart = new JNetworkStatisticsChart();

        jTabbedPaneStatistics.addTab(ApplicationResourcesBundle.getText("tab.pane.title.usageStatistics"), jLicUsageChart);
        jTabbedPaneStatistics.addTab(ApplicationResourcesBundle.getText("tab.pane.title.networkStatistics"), jNetworkStatisticsChart);

        final javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);

        // The tabbed pane prefers 400 by 300 pixels and stretches without limit with the panel.
        layout.setHorizontalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jTabbedPaneStatistics, javax.swing.GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jTabbedPaneStatistics, javax.swing.GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
        );
    }

    public void Refresh() {
        // The network chart's Reload returns at once because it fetches on its own thread; both
        // charts reload on every Refresh, whichever tab is visible.
        jLicUsageChart.Reload();
        jNetworkStatisticsChart.Reload();
    }

    // Variables declaration - do not modify
    private javax.swing.JTabbedPane jTabbedPaneStatistics;
    private JLicUsageChart jLicUsageChart;
    private JNetworkStatisticsChart jNetworkStatisticsChart;
    // End of variables declaration

}
