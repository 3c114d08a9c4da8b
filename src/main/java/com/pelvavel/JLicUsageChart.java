/*
 * Shows a line chart of license usage over time for one feature and version that the user picks
 * from a combo box. `Reload`, triggered by `UpdateScheduler` notifications, rebuilds the combo box
 * from the `GetFeatures` reply, then fetches usage for the current selection; picking another
 * entry fetches usage as well. Each fetch runs on a new thread that holds the `licenseUsageBuffer`
 * lock, asks the server only for records newer than the last one cached for that feature, and
 * appends them. While still holding the lock, it rebuilds the chart on the event dispatch thread
 * from the whole cached list.
 */
package com.pelvavel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Observable;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;

public class JLicUsageChart extends javax.swing.JPanel implements java.util.Observer
{
    private javax.swing.JPanel jChartPanel;
    private javax.swing.JLabel jFeatureLabel;
    private javax.swing.JComboBox jFeaturesComboBox;
    /**
     * Cache of usage records per feature, keyed "name_version" (for example "FEAT_1.0"). Records
     * are only ever appended, and every fetch thread reads and writes it under its own monitor.
     */
    private final HashMap<String, ArrayList<LicenseUsage>> licenseUsageBuffer = new HashMap<>();


    /**
     * Creates new form JLicUsageChart
     */
    public JLicUsageChart()
    {
        initComponents();
    }

    @Override
    public void update(Observable o, Object arg)
    {
        // Notifications from any other kind of `Observable` are ignored.
        if (o instanceof UpdateScheduler)
        {
            Reload();
        }
    }

    /**
     * The usage fetch reads whatever the combo box holds when it is called.
     */
    public void Reload()
    {
        getFeaturesList();
        getLicenseUsage();
    }

    private void getFeaturesList()
    {        
        // Passes a callback to `JSONRequest`, which receives the `GetFeatures` reply as a
        // `Feature` array.
        JSONRequest.get(new JSONRequester<Feature[]>() {

                @Override
                public void processResult(Feature[] result)
                {
                    ArrayList<String> featuresList = new ArrayList<>();
                    String strFeatureText;
                    
                    // Several features can share a name and version, so the text is added only
                    // once, keeping first-seen order.
                    for (Feature feature : result)
                    {
                        strFeatureText = feature.feature + " v" + feature.version;
                        if (!featuresList.contains(strFeatureText))
                        {
                            featuresList.add(strFeatureText);
                        }
                    }
                    // Keeps the user's position across the rebuild when it still fits. With old
                    // index 3 and a new list of 2 items, min(3, 1) gives 1. With no previous
                    // selection (-1), the first item is chosen if any exist; with an empty list,
                    // min(-1, -1) leaves nothing selected.
                    int iselectedIndex = jFeaturesComboBox.getSelectedIndex();
                    jFeaturesComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(featuresList.toArray()));
                    jFeaturesComboBox.setSelectedIndex((iselectedIndex == -1 && jFeaturesComboBox.getItemCount() > 0) ? 0 : Math.min(iselectedIndex, jFeaturesComboBox.getItemCount() - 1));
                }
            }, Feature[].class, "GetFeatures");
    }

    private void getLicenseUsage()
    {
        // Splits entries built as "name vversion" back into parts, so "FEAT v1.0" becomes ["FEAT",
        // "1.0"]. A null selection gives null, and no request is made.
        final String[] featureVersion = (jFeaturesComboBox.getSelectedItem() != null
                                         ? jFeaturesComboBox.getSelectedItem().toString().split(" v")
                                         : null);
        new Thread(new Runnable() {
                @Override
                public void run()
                {
                    // Holding the buffer lock for the whole fetch means threads started by quick
                    // successive reloads or selections run one at a time. Without it, two threads
                    // could compute the same last timestamp and append the same records twice.
                    synchronized (licenseUsageBuffer)
                    {
                        // A name that itself contains " v" splits into more than two parts and is
                        // skipped here.
                        if ((featureVersion != null) && (featureVersion.length == 2))
                        {
                            final String featureKey = featureVersion[0] + "_" + featureVersion[1];
                            // The last cached record is taken as the newest. Its timestamp becomes
                            // `lastUpdateTime`, so only later records come back; 0 is used when
                            // nothing is cached yet.
                            long lastDataTimestamp = 0;
                            ArrayList<LicenseUsage> featureUsage = licenseUsageBuffer.get(featureKey);
                            if (featureUsage != null && !featureUsage.isEmpty())
                            {
                                lastDataTimestamp = featureUsage.get(featureUsage.size() - 1).timestamp;
                            }
                            if (!licenseUsageBuffer.containsKey(featureKey))
                            {
                                licenseUsageBuffer.put(featureKey, new ArrayList<LicenseUsage>());
                            }

                            // Synchronous call on this worker thread. A null reply leaves the
                            // cache unchanged, but the chart is still redrawn.
                            LicenseUsage[] statistics = JSONRequest.get(LicenseUsage[].class, "GetFeatureStatistics&featureName=" + featureVersion[0] + "&featureVersion=" + featureVersion[1] + "&lastUpdateTime=" + lastDataTimestamp);
                            if (statistics != null)
                            {
                                licenseUsageBuffer.get(featureKey).addAll(Arrays.asList(statistics));
                            }

                            try
                            {
                                // Swing components must be changed on the event dispatch thread.
                                // `invokeAndWait` keeps the lock held until the chart has been
                                // built from the cached list, so no other fetch appends to it
                                // meanwhile.
                                java.awt.EventQueue.invokeAndWait(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        JFreeChart jFreeChart = JChart.<LicenseUsage>createChart(ApplicationResourcesBundle.getText("tab.licUsageChart.label.chart.title"),
                                                ApplicationResourcesBundle.getText("tab.licUsageChart.label.chart.time"),
                                                ApplicationResourcesBundle.getText("tab.licUsageChart.label.chart.licensesNo"),
                                                "", LicenseUsage.class, licenseUsageBuffer.get(featureKey).toArray());

                                        // Matches the chart background to the panel so the chart
                                        // blends into the tab.
                                        jFreeChart.setBackgroundPaint(jChartPanel.getBackground());

                                        ((ChartPanel)jChartPanel).setChart(jFreeChart);
                                    }
                                });
                            }
                            catch (InterruptedException ex)
                            {
                                // An interrupt while waiting for the UI update is only logged, and
                                // the chart may not have been refreshed.
                                java.util.logging.Logger.getLogger(JLicUsageChart.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
                            }
                            catch (java.lang.reflect.InvocationTargetException ex)
                            {
                                java.util.logging.Logger.getLogger(JLicUsageChart.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
                            }
                        }
                    }
                }
            }).start();
    }

    private void initComponents()
    {
        // The chart panel starts out with an empty placeholder line chart so that the later cast
        // to `ChartPanel` and `setChart` always have a `ChartPanel` to work on.
        jChartPanel = new ChartPanel(ChartFactory.createLineChart("", "", "", null, PlotOrientation.HORIZONTAL, true, true, true), true, true, true, true, true);
        jFeatureLabel = new javax.swing.JLabel();
        jFeaturesComboBox = new javax.swing.JComboBox<>();

        javax.swing.GroupLayout jChartPanelLayout = new javax.swing.GroupLayout(jChartPanel);
        jChartPanel.setLayout(jChartPanelLayout);
        jChartPanelLayout.setHorizontalGroup(
            jChartPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 788, Short.MAX_VALUE)
        );
        jChartPanelLayout.setVerticalGroup(
            jChartPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 414, Short.MAX_VALUE)
        );

        jFeatureLabel.setText(ApplicationResourcesBundle.getText("tab.licUsageChart.label.feature")); // NOI18N

        // Every action event from the combo box starts a new usage fetch for the entry then
        // selected.
        jFeaturesComboBox.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jFeaturesComboBoxActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(10, 10, 10)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jChartPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jFeatureLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jFeaturesComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, 200, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jFeatureLabel)
                    .addComponent(jFeaturesComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addComponent(jChartPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
    }

    /**
     * Ignores the event and refetches usage for the current selection.
     */
    private void jFeaturesComboBoxActionPerformed(java.awt.event.ActionEvent evt)
    {
        getLicenseUsage();
    }
}
