/*
 * Extends JTableExt into a table of activation keys, keeping the rows in its own activationKeys
 * list beside the model built from them. updateTable fetches keys from the server, merges them
 * with local rows and rebuilds the model, reinstalling the action column's renderer and editor, a
 * panel with activate and remove icons. The editor records which row's key was clicked, then calls
 * reactivateKey or removeActivationKey, which talk to the server and refresh the rows. An inner
 * Observable notifies registered observers whenever a server reload yields no keys.
 */
package com.pelvavel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Table of activation keys whose action column is the only editable one, so clicks there reach the
 * action editor.
 */
public class JLicenseManagementTable extends JTableExt {

    public JLicenseManagementTable() {
        super();
        // Shows a hand cursor over the action column, found by comparing its header with the
        // localized action title, and the default cursor elsewhere.
        addMouseMotionListener(new MouseInputAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                boolean isActionColumn = getColumnName(columnAtPoint(e.getPoint())).equals(ApplicationResourcesBundle.getText("tab.licenseManagementTable.column.action"));
                setCursor(new Cursor(isActionColumn ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
            }
        });
    }

    /**
     * Appends a key or, when a row with the same key string exists, copies only its status onto
     * that row and keeps the row's time; changes show only after the model is updated.
     */
    void addKey(ActivationKey activationKey) {
        for (ActivationKey key : activationKeys) {
            if (key.activationKey.equals(activationKey.activationKey)) {
                //if exists - update status only
                key.activationStatus = activationKey.activationStatus;
                return;
            }
        }
        activationKeys.add(activationKey);
    }

    /**
     * Shared base for the action cell renderer and editor: a white panel with the activate icon in
     * grid column 0, anchored east, and the remove icon in column 1, anchored west, so the two
     * meet in the middle of the cell.
     */
    class JActionsButtonCell extends AbstractCellEditor {

        protected JLabel removeLabel;
        protected JLabel activateLabel;
        protected JPanel actionPanel = new JPanel();

        public JActionsButtonCell() {
            actionPanel.setLayout(new GridBagLayout());
            actionPanel.setBackground(Color.white);
            activateLabel = addLabel(actionPanel, "activate", 0, 0, GridBagConstraints.EAST);
            removeLabel = addLabel(actionPanel, "remove", 1, 0, GridBagConstraints.WEST);
        }

        /**
         * Uses resourceName plus ".png" as the icon and the same name as the tooltip key's suffix,
         * so "activate" and "remove" each need both an image and a text resource.
         */
        private JLabel addLabel(JPanel parent, String resourceName, int posX, int posY, int anchor) {
            JLabel label = new JLabel(new ImageIcon(ImageLoader.load(getClass(), resourceName + ".png")));
            label.setOpaque(true);
            label.setBackground(Color.white);
            label.setToolTipText(ApplicationResourcesBundle.getText("tab.licenseManagement.table.action.tooltip." + resourceName));
            GridBagConstraints constraint = new GridBagConstraints();
            constraint.insets = new Insets(2, 2, 2, 2);
            constraint.gridx = posX;
            constraint.gridy = posY;
            constraint.anchor = anchor;
            parent.add(label, constraint);
            return label;
        }

        /**
         * The action cell holds no value; editing only triggers actions.
         */
        @Override
        public Object getCellEditorValue() {
            return null;
        }
    }

    class JActionsButtonCellRenderer extends JActionsButtonCell implements TableCellRenderer {

        JActionsButtonCellRenderer() {
            super();
        }

        /**
         * Every row gets the same panel instance, since the icons do not depend on the row.
         */
        @Override
        public Component getTableCellRendererComponent(JTable table, Object obj,
                boolean isSelected, boolean hasFocus, int row, int column) {
            return actionPanel;
        }
    }

    class JActionsCellEditor extends JActionsButtonCell implements TableCellEditor {

        /**
         * Key string of the row being edited, set when editing starts and read by both runnables.
         */
        private String activationKey;

        class RemoveActivationKey implements Runnable {

            /**
             * Both runnables end editing after their action so the cell goes back to the renderer.
             */
            public void run() {
                removeActivationKey(activationKey);
                JActionsCellEditor.this.fireEditingStopped();
            }
        }

        class ReactivateKey implements Runnable {

            public void run() {
                reactivateKey(activationKey);
                JActionsCellEditor.this.fireEditingStopped();
            }
        }

        public JActionsCellEditor() {
            super();
            activateLabel.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    // Reactivation runs on a new thread, so its server calls and any restart
                    // dialog happen off the event thread.
                    new Thread(new ReactivateKey()).start();
                }
            });
            removeLabel.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    if (JOptionPane.showConfirmDialog(null, ApplicationResourcesBundle.getText("tab.licenseManagementTable.dialog.removeKey"),
                            ApplicationResourcesBundle.getText("tab.licenseManagementTable.dialog.removeKey.confirm"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                        // Calls run directly, so removal starts on the event thread, unlike
                        // reactivation.
                        new RemoveActivationKey().run();
                    } else {
                        // Ending editing on a No answer keeps the cell from staying in edit mode.
                        JActionsCellEditor.this.fireEditingStopped();
                    }
                }
            });
        }

        @Override
        public Component getTableCellEditorComponent(JTable table,
                Object value, boolean isSelected, int row, int column) {
            // The row index goes straight into activationKeys, so table rows are taken to be in
            // list order.
            activationKey = (activationKeys.get(row)).activationKey;
            return actionPanel;
        }
    }

    /**
     * Sends the key with activationTime=-1 and, on a true answer, drops every local row with that
     * key string and rebuilds the model; a false answer shows an error dialog ending with the
     * returned value.
     */
    public final void removeActivationKey(final String removedActivationKey) {
        JSONRequest.get(new JSONRequester<Boolean>() {
            @Override
            public void processResult(Boolean result) {
                if (result) {
                    for (Iterator<ActivationKey> it = activationKeys.iterator(); it.hasNext();) {
                        if (it.next().activationKey.equals(removedActivationKey)) {
                            it.remove();
                        }
                    }
                    updateModel(activationKeys.toArray(new ActivationKey[0]));
                } else {
                    JOptionPane.showMessageDialog(null, ApplicationResourcesBundle.getText("tab.licenseManagementTable.dialog.removeKey.unable") + result + ".", "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }, Boolean.class, "SetActivationKey&activationKey=" + removedActivationKey + "&activationTime=-1");
    }

    /**
     * Activates only the first row matching the key string, offering a restart when activateKey
     * returns true, then reloads all rows from the server whether or not a match was found.
     */
    public final void reactivateKey(String reactivatedKey) {
        for (ActivationKey activationKey : activationKeys) {
            if (!activationKey.activationKey.equals(reactivatedKey)) {
                continue;
            }
            if (LicenseManagementUtils.activateKey(activationKey)) {
                LicenseServerControl.showConfirmationDialog(new RestartServer());
            }
            break;
        }
        updateTable();
    }

    /**
     * Supplies the model subclass that limits editing to the action column.
     */
    @Override
    protected AbstractTableModel createModel(Class c, Object[] items) {
        return new JLicenseManagementTableModel(c, items);
    }

    /**
     * Rebuilds the model from the array, which also replaces activationKeys, then puts a new
     * renderer and editor on each column whose header equals the localized action title.
     */
    private void updateModel(ActivationKey[] activationKeys) {
        updateModel(ActivationKey.class, activationKeys);
        for (int i = 0; i < getColumnCount(); ++i) {
            if (getColumnName(i).equals(ApplicationResourcesBundle.getText("tab.licenseManagementTable.column.action"))) {
                getColumnModel().getColumn(i).setCellRenderer(new JActionsButtonCellRenderer());
                getColumnModel().getColumn(i).setCellEditor(new JActionsCellEditor());
            }
        }
    }

    class JLicenseManagementTableModel extends JTableExtModel {

        public JLicenseManagementTableModel(Class c, Object[] items) {
            super(c, items);
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return getColumnName(columnIndex).equals(ApplicationResourcesBundle.getText("tab.licenseManagementTable.column.action"));
        }
    }

    /**
     * Replaces all rows with the server's keys, merged with local rows as below.
     */
    @Override
    public void updateTable() {
        JSONRequest.get(new JSONRequester<ActivationKey[]>() {
            @Override
            public void processResult(ActivationKey[] result) {
                List<ActivationKey> activationKeyList = new ArrayList<>();
                for (ActivationKey key : result) {
                    // A key with no activation time shows its status in the time column instead.
                    if (key.activationTime.isEmpty()) {
                        key.activationTime = key.activationStatus;
                    }
                    if (activationKeys != null) {
                        for (ActivationKey existingKey : activationKeys) {
                            // A local row whose status starts with "Error" survives when the
                            // server gives the same key a time starting with "Not": the local row
                            // keeps its error status, takes the server's time and is added in
                            // place of the server copy.
                            if (key.activationKey.equals(existingKey.activationKey) && (key.activationTime.startsWith("Not")) && (existingKey.activationStatus.startsWith("Error"))) {
                                existingKey.activationTime = key.activationTime;
                                activationKeyList.add(existingKey);
                                break;
                            }
                        }
                    }
                    // Skips the server key when the last added row has the same key string, which
                    // holds right after the merge above and also drops a key repeated back to back
                    // in the result.
                    if (activationKeyList.isEmpty() || !activationKeyList.get(activationKeyList.size() - 1).activationKey.equals(key.activationKey)) {
                        activationKeyList.add(key);
                    }
                }
                activationKeys = activationKeyList;
                ActivationKey[] keysTable = activationKeys.toArray(new ActivationKey[0]);
                updateModel(keysTable);
                // Observers hear only about an empty result.
                activationKeysStatus.update(keysTable);
            }
        }, ActivationKey[].class, "GetActivationKeys");
    }

    /**
     * Signals observers when a reload yields no keys; setChanged is needed because Observable
     * ignores notifyObservers unless its changed flag is set, and observers receive a null
     * argument.
     */
    class ActivationKeysStatus extends Observable {

        public void update(ActivationKey[] activationKeys) {
            if (activationKeys.length == 0) {
                setChanged();
                notifyObservers();
            }
        }
    }

    /**
     * Keeps activationKeys in step with the model by copying the items into a new list; items must
     * be an ActivationKey array at runtime or the cast fails.
     */
    public void updateModel(Class c, Object[] items) {
        super.updateModel(c, items);
        activationKeys = new ArrayList<>(Arrays.asList((ActivationKey[]) items));
    }

    /**
     * Calls the superclass directly with the current list, so the list is not copied again and the
     * action renderer and editor are not reinstalled.
     */
    public void updateModel() {
        super.updateModel(ActivationKey[].class, activationKeys.toArray());
    }

    /**
     * Observers registered here go to the status observable, not to the table itself.
     */
    public void addObserver(Observer o) {
        activationKeysStatus.addObserver(o);
    }
    /**
     * Rows behind the table in model order, indexed by row in the action editor.
     */
    private List<ActivationKey> activationKeys = new ArrayList<>();
    private ActivationKeysStatus activationKeysStatus = new ActivationKeysStatus();
}
