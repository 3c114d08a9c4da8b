/*
 * Renders table cells with one reused JTextArea, copying the table's normal or selection colors
 * and showing null as empty text.
 */
package com.pelvavel;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a table cell of several lines
 */
public class JTextAreaRenderer extends JTextArea implements TableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        setText(value == null ? "" : value.toString());
        // The same instance serves every cell, so each call must reset its colors and text.
        return this;
    }
}
