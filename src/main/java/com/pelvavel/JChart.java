/*
 * Builds a JFreeChart time-series chart from beans by reflection: each public field except
 * timestamp becomes one series, plotted against that timestamp as a Second. Series go to the main
 * dataset; when a second label is given, float fields go instead to a separate dataset drawn on a
 * second range axis.
 */
package com.pelvavel;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * Time charts of statistics beans
 */
public class JChart {

    /**
     * Creates a time chart with one line per numeric public field of the beans; the field 'timestamp'
     * (seconds) gives the time. Where secondLabel is not empty, the float fields go on a second axis.
     */
    public static <T> JFreeChart createChart(String title, String timeLabel, String valueLabel, String secondLabel,
            Class<T> c, Object[] items) {
        TimeSeriesCollection values = new TimeSeriesCollection();
        TimeSeriesCollection secondValues = new TimeSeriesCollection();
        try {
            // A bean class without a public timestamp field is logged and yields a chart with no
            // series.
            Field timestamp = c.getField("timestamp");
            for (Field field : c.getFields()) {
                if (field.equals(timestamp)) {
                    continue;
                }
                TimeSeries series = new TimeSeries(field.getName());
                for (Object item : items) {
                    // Seconds become milliseconds for Date, e.g. 60 gives 60000; addOrUpdate keeps
                    // the last value when two items fall in the same second.
                    series.addOrUpdate(new Second(new Date(timestamp.getLong(item) * 1000)), (Number) field.get(item));
                }
                boolean isSecond = !secondLabel.isEmpty() && field.getType() == float.class;
                (isSecond ? secondValues : values).addSeries(series);
            }
        } catch (NoSuchFieldException | IllegalAccessException ex) {
            Logger.getLogger(JChart.class.getName()).log(Level.SEVERE, null, ex);
        }

        JFreeChart chart = ChartFactory.createTimeSeriesChart(title, timeLabel, valueLabel, values, true, true, false);
        if (!secondLabel.isEmpty()) {
            XYPlot plot = chart.getXYPlot();
            // Mapping dataset 1 to axis 1 puts the float series on their own scale.
            plot.setDataset(1, secondValues);
            plot.setRangeAxis(1, new NumberAxis(secondLabel));
            plot.mapDatasetToRangeAxis(1, 1);
            plot.setRenderer(1, new XYLineAndShapeRenderer(true, false));
        }
        return chart;
    }
}
