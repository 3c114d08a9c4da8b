/*
 * Shows feature statistics. Each update requests "GetFeatures" and rebuilds the rows from the
 * Feature array. It then installs a renderer on the total-licences column that prints a localized
 * unlimited text for -1.
 */
package com.pelvavel;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * 
 * JTable to show features statistics
 */
public class JLicStatFeatures extends JTableExt {

	/**
	 * Expects Integer cell values. -1 renders as the localized unlimited label, and any other
	 * number as its decimal text, so 5 shows as "5". Colours follow the table's selection state.
	 */
	class JTotalLicensesRenderer extends JLabel implements TableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable jTable, Object obj, boolean isSelected, boolean hasFocus,
				int row, int column) {
			setOpaque(true);
			if (isSelected) {
				setBackground(jTable.getSelectionBackground());
				setForeground(jTable.getSelectionForeground());
			} else {
				setBackground(jTable.getBackground());
				setForeground(jTable.getForeground());
			}
			Integer totalLicenses = (Integer) obj;
			setText(totalLicenses == -1 ? ApplicationResourcesBundle
					.getText("tab.licstatFeatures.label.totalLicenses.unlimited") : totalLicenses.toString());
			return this;
		}
	}

	@Override
	public void updateTable() {
		JSONRequest.get(new JSONRequester<Feature[]>() {

			@Override
			public void processResult(Feature[] result) {
				updateModel(Feature.class, result);
				// The column is found by its localized header, so the renderer can only be set
				// after updateModel has built the columns. A new renderer is created on every
				// update.
				for (int i = 0; i < getColumnCount(); i++) {
					if (getColumnName(i).equals(
							ApplicationResourcesBundle.getText("tab.licstatFeatures.column.totalLicenses"))) {
						setCellRenderer(i, new JTotalLicensesRenderer());
					}
				}
			}
		}, Feature[].class, "GetFeatures");
	}
}
