package com.pelvavel;

import java.awt.Component;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import net.coderazzi.filters.gui.AutoChoices;
import net.coderazzi.filters.gui.ChoiceRenderer;
import net.coderazzi.filters.gui.FilterSettings;
import net.coderazzi.filters.gui.IFilterEditor;
import net.coderazzi.filters.gui.TableFilterHeader;
import net.coderazzi.filters.gui.editor.FilterEditor;

/**
 * Table whose columns are the public fields of a bean class, with a filter row above it;
 * subclasses supply updateTable.
 */
public abstract class JTableExt extends JTable {
    /**
     * Filter row shown above the table
     */
    protected TableFilterHeader filterHeader;

    /**
     * Returns a custom title for the given field name, or an empty string to use the generated one
     */
    protected String getCustomColumnName(String name) {
        return new String();
    }

    /**
     * Base class of TableModel. Is used to visualize arrays of objects
     */
    class JTableExtModel extends AbstractTableModel {

        /**
         * Class whose public fields give the columns, in the order getFields returns them.
         */
        private Class c;
        /**
         * May be null, which gives zero rows.
         */
        private Object[] items;

        /**
         * Constructs TableModel using the public fields of the given class as columns.
         * @param cls class of object whose fields will be displayed at column
         * @param values objects to display, one per row
         */
        public JTableExtModel(Class cls, Object[] values) {
            c = cls;
            items = values;
        }

        /**
         * updates all values of table model
         * @param values array of object that will be displayed in table
         */
        public void updateValues(Object[] values) {
            items = values;
            fireTableDataChanged();
        }

        /**
         * Builds the column title from the field name, splitting it at capital letters.
         */
        @Override
        final public String getColumnName(int col) {
            String name = getCustomColumnName(c.getFields()[col].getName());
            if (!name.isEmpty())
                return name;
            // Splits before each capital letter: "activationKey" gives "activation" and "Key",
            // then "Activation Key " before the trim.
            for (String ss : c.getFields()[col].getName().split("(?=[A-Z])")) {
                name += ss.substring(0, 1).toUpperCase() + ss.substring(1) + " ";
            }
            return name.trim();
        }

        /**
         * Returns right column class to Objects at specified column number.
         */
        @Override
        public Class getColumnClass(int col) {
            return c.getFields()[col].getType();
        }

        /**
         * Returns column count of table
         * @return column count = number of class fields
         */
        @Override
        public int getColumnCount() {
            return c.getFields().length;
        }

        /**
         * Getting values count of array that was displayed in table
         * @return values count to display
         */
        @Override
        public int getRowCount() {
            return items == null ? 0 : items.length;

        }

        /**
         * Returns object of current array at specified col and row
         * @return Object
         */
        @Override
        public Object getValueAt(int row, int col) {
            // A null array or null row gives a placeholder Object instead of throwing; reflection
            // failures are logged and give the same.
            if (items == null || items[row] == null)
                return new Object();
            try {
                return c.getFields()[col].get(items[row]);
            } catch (IllegalArgumentException ex) {
                Logger.getLogger(JTableExt.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IllegalAccessException ex) {
                Logger.getLogger(JTableExt.class.getName()).log(Level.SEVERE, null, ex);
            }
            return new Object();
        }
    }

    /**
     * Creates a new instance of JTableExt
     */
    public JTableExt() {
        // Static library setting, so it applies to every filter header created afterwards; it must
        // be set before the header below.
        FilterSettings.autoChoices = AutoChoices.ENABLED;
        filterHeader = new TableFilterHeader(this);
        setColumnSelectionAllowed(true);
        setRowSelectionAllowed(false);
        // Called last, since it sets row and column selection together.
        setCellSelectionEnabled(true);
    }

    abstract public void updateTable();

    // Uses the renderer for both the table column and its filter editor choices
    void setCellRenderer(int modelColumn, TableCellRenderer renderer) {
        getColumnModel().getColumn(modelColumn).setCellRenderer(renderer);
        // The cast requires the header's editors to be FilterEditor instances.
        FilterEditor editor = (FilterEditor) filterHeader.getFilterEditor(modelColumn);

        class CustomChoiceRenderer implements ChoiceRenderer {
            private TableCellRenderer renderer;
            private JTable table;

            public CustomChoiceRenderer(JTable t, TableCellRenderer r) {
                renderer = r;
                table = t;
            }

            @Override
            public Component getRendererComponent(IFilterEditor editor, Object value, boolean isSelected) {
                // No real cell exists here, so row and column are 0 and isSelected also stands for
                // focus.
                return renderer.getTableCellRendererComponent(table, value, isSelected, isSelected, 0, 0);
            }

        }
        editor.setRenderer(new CustomChoiceRenderer(this, renderer));
    }

    /**
     * Uses a text area renderer for the given String column and sizes each row to its line count
     * @param column
     */
    public void setTextAreaColumnModel(int column) {
        // Columns of any other class are left unchanged.
        if (getColumnClass(column) != String.class)
            return;

        setCellRenderer(column, new JTextAreaRenderer());

        // Heights come from the rows present now; rows added later keep the default height.
        // Example: "a\nb\nc" has 3 lines, so 15 * 3 + 3 = 48 pixels.
        for (int i = 0; i < getRowCount(); i++) {
            int nlcount = 1;
            // valueOf turns a null value into "null" instead of failing.
            String item = String.valueOf(getValueAt(i, column));
            for (int j = 0; j < item.length(); j++) {
                if (item.charAt(j) == '\n')
                    nlcount++;
            }
            setRowHeight(i, 15 * nlcount + 3);
        }
    }

    /**
     * Subclasses can override this to supply another model.
     */
    protected AbstractTableModel createModel(Class valueBeanClass, Object[] values) {
        return new JTableExtModel(valueBeanClass, values);
    }

    /**
     * updates all values of table model
     * @param values to set
     */
    public void updateModel(Class valueBeanClass, Object[] values) {
        // new model is created once
        if (getModel().getColumnCount() > 0) {
            ((JTableExtModel) getModel()).updateValues(values);
        }
        else {
            // The filter header is switched off while the model is replaced and switched on once
            // the new model is set.
            filterHeader.setEnabled(false);
            setModel(createModel(valueBeanClass, values));
            filterHeader.setEnabled(true);
        }
    }
}
