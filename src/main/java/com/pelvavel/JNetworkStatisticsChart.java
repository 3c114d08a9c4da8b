/*
 * Shows network statistics from the server as a chart inside a Swing panel. A reload comes from an
 * UpdateScheduler notification or a direct Reload call, and it starts a worker thread. That thread
 * asks the server for rows after the newest buffered timestamp and appends them to a shared
 * buffer. It then swaps a freshly built chart into the chart panel on the event thread. The buffer
 * is the only state these threads share, and its own monitor guards it.
 */
package com.pelvavel;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;

public class JNetworkStatisticsChart extends JPanel implements Observer {

    /**
     * Gson fills this row type from the GetNetworkStatistics reply, and the class object is passed
     * to JChart.createChart together with the rows.
     */
    class NetworkStatistics {
        public int timestamp;
        public float dataReceived;
        public float dataSent;
        public int connections;
        public int users;
    }

    public JNetworkStatisticsChart() {
        initComponents();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Notifications from any other Observable are ignored.
        if (o instanceof UpdateScheduler) {
            Reload();
        }
    }

    public void Reload() {
        getNetworkStatistics();
    }

    private void getNetworkStatistics() {
        // Each call starts its own thread, so several reloads can overlap; the synchronized block
        // below makes them fetch and redraw one at a time.
        new Thread(new Runnable() {

            public void run() {
                synchronized (networkStatisticsBuffer) {
                    // Example: if the last buffered row has timestamp 1200, the request ends with
                    // lastUpdateTime=1200, and an empty buffer sends 0. Returned rows are only
                    // appended and never removed.
                    final long lastDataTimestamp = networkStatisticsBuffer.isEmpty() ? 0 : networkStatisticsBuffer.get(networkStatisticsBuffer.size() - 1).timestamp;
                    NetworkStatistics[] statistics = JSONRequest.get(NetworkStatistics[].class, "GetNetworkStatistics&lastUpdateTime="+lastDataTimestamp);
                    if(statistics != null)
                        networkStatisticsBuffer.addAll(Arrays.asList(statistics));

                    try {
                        // invokeAndWait holds this thread, and with it the buffer lock, until the
                        // chart is replaced. No other reload can append while the event thread
                        // reads toArray. It must not run on the event thread itself, which is why
                        // the work uses a new thread.
                        EventQueue.invokeAndWait(new Runnable(){

                            public void run() {
                                JFreeChart jFreeChart = JChart.createChart(ApplicationResourcesBundle.getText("tab.networkStatistics.label.chart.title"),
                                        ApplicationResourcesBundle.getText("tab.networkStatistics.label.chart.time"),
                                        ApplicationResourcesBundle.getText("tab.networkStatistics.label.chart.usersNo"),
                                        ApplicationResourcesBundle.getText("tab.networkStatistics.label.chart.data"),
                                        NetworkStatistics.class, networkStatisticsBuffer.toArray());
                                // The chart is rebuilt from the whole buffer on every reload; the
                                // cast is needed because the field is declared as JPanel.
                                jFreeChart.setBackgroundPaint(jChartPanel.getBackground());
                                ((ChartPanel)jChartPanel).setChart(jFreeChart);
                            }

                        });
                    } catch (InterruptedException ex) {
                        Logger.getLogger(JNetworkStatisticsChart.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (InvocationTargetException ex) {
                        Logger.getLogger(JNetworkStatisticsChart.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }

            }

        }).start();
    }

    private void initComponents() {
        // A placeholder line chart with a null dataset, shown until the first reload swaps in a
        // real chart.
        jChartPanel = new ChartPanel(ChartFactory.createLineChart("", "", "", null, PlotOrientation.HORIZONTAL, true, true, true),true,true,true,true,true);

        javax.swing.GroupLayout jChartPanelLayout = new javax.swing.GroupLayout(jChartPanel);
        jChartPanel.setLayout(jChartPanelLayout);
        jChartPanelLayout.setHorizontalGroup(
            jChartPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 400, Short.MAX_VALUE)
        );
        jChartPanelLayout.setVerticalGroup(
            jChartPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 300, Short.MAX_VALUE)
        );

        final GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);

        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jChartPanel,GroupLayout.DEFAULT_SIZE,GroupLayout.DEFAULT_SIZE,Short.MAX_VALUE)
        );
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jChartPanel,GroupLayout.DEFAULT_SIZE,GroupLayout.DEFAULT_SIZE,Short.MAX_VALUE)
        );
    }

    private JPanel jChartPanel;
    private final ArrayList<NetworkStatistics> networkStatisticsBuffer = new ArrayList<NetworkStatistics>();
}
