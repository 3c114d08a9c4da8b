/*
 * Builds the license files table from two sources: files the server lists, prefixed with the
 * server's license directory, and paths from the `LICENSE_FILE` setting, which are marked for
 * action and placed first. The action column shows a remove icon. Clicking it asks for
 * confirmation and goes through the login pane, then `removeLicenseFile` runs on a worker thread.
 * That thread calls `RemoveLicenseFile`, drops the row on the event dispatch thread, and writes
 * the `LICENSE_FILE` setting back without that path. The `licenseFiles` array is shared by the
 * table model, the cell editor and both update paths, and its order must match the table rows.
 */
package com.pelvavel;

import com.google.gson.Gson;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class JLicenseFilesTable extends JTableExt {
    private LicenseFile[] licenseFiles;
    /**
     * Fetched once by an HTTP call while the field is initialized, before the constructor body
     * runs. Every later prefix and `startsWith` check uses this value.
     */
    private String jLicenseFilesPath = this.getLicenseFilesPath();

    public JLicenseFilesTable() {
        super();
        this.addMouseMotionListener(new MouseInputAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                // The action column is found by comparing its header with the localized column
                // title, the same test used by the model and by `updateModel`.
                boolean isActionColumn = JLicenseFilesTable.this.getColumnName(JLicenseFilesTable.this.columnAtPoint(e.getPoint())).equals(ApplicationResourcesBundle.getText("tab.licenseFilesTable.column.action"));
                JLicenseFilesTable.this.setCursor(new Cursor(isActionColumn ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
            }
        });
    }

    /**
     * A single label is reused for every action cell, recoloured to follow the row's selection
     * state.
     */
    class JRemoveButtonCellRenderer implements TableCellRenderer {
        JLabel label;

        public JRemoveButtonCellRenderer() {
            super();
            this.label = new JLabel(new ImageIcon(ImageLoader.load(this.getClass(), "remove.png")));
            this.label.setOpaque(true);
        }

        public Component getTableCellRendererComponent(JTable table,
                                                       Object obj,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column) {
            this.label.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            this.label.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
            return this.label;
        }
    }

    /**
     * Editor for the action column. Clicking the icon confirms, then either starts removal through
     * login or leaves edit mode at once.
     */
    class JRemoveButtonCellEditor extends AbstractCellEditor implements TableCellEditor {
        private JLabel label;
        private Boolean remove;
        private String removedFilename;

        /**
         * Runs after the login pane is done. Editing is stopped whether or not login succeeded, so
         * the cell never stays in edit mode.
         */
        class RemoveLicenseFile implements Runnable {
            public void run() {
                if (JLoginPane.getInstance().isLogIn()) {
                    JLicenseFilesTable.this.removeLicenseFile(JRemoveButtonCellEditor.this.removedFilename);
                }
                JRemoveButtonCellEditor.this.fireEditingStopped();
            }
        }

        public JRemoveButtonCellEditor() {
            super();
            this.label = new JLabel(new ImageIcon(ImageLoader.load(this.getClass(), "remove-big.png")));
            this.label.setOpaque(true);

            this.label.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    if (JOptionPane.showConfirmDialog(null,
                            ApplicationResourcesBundle.getText("tab.licenseFilesTable.dialog.removeLicense"),
                            ApplicationResourcesBundle.getText("tab.licenseFilesTable.dialog.removeLicense.confirm"),
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                        // The removal is passed to the login pane as a callback rather than run
                        // here.
                        JLoginPane.getInstance().login(new RemoveLicenseFile());
                    } else {
                        JRemoveButtonCellEditor.this.fireEditingStopped();
                    }
                }
            });
        }

        /**
         * Returns the original Boolean unchanged, so finishing an edit writes back the value the
         * cell already had.
         */
        public Object getCellEditorValue() {
            return this.remove;
        }

        public Component getTableCellEditorComponent(JTable table,
                                                     Object value,
                                                     boolean isSelected,
                                                     int row,
                                                     int column) {
            this.remove = (Boolean) value;
            // The view row index is used directly into `licenseFiles`, so this relies on the table
            // rows being in array order with no sorting.
            this.removedFilename = JLicenseFilesTable.this.licenseFiles[row].filename;
            // Selects the clicked row so it is highlighted while the confirm dialog is open.
            table.getSelectionModel().setSelectionInterval(row, row);
            this.label.setBackground(table.getSelectionBackground());
            this.label.setForeground(table.getSelectionForeground());
            return this.label;
        }
    }

    /**
     * Network calls run on a new thread, while table and dialog changes are queued onto the event
     * dispatch thread.
     */
    public final void removeLicenseFile(final String removedFilename) {
        Runnable removeLicenseFileThread = new Runnable() {
            public void run() {
                Gson gson = new Gson();
                // The filename is sent JSON-encoded, so it arrives as a quoted string.
                String result = HttpPage.get(BrowserWindow.getServerAddress() + "?json=RemoveLicenseFile",
                        "licenseFilename=" + gson.toJson(removedFilename));

                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // The error dialog appears only when the server answers false for a path
                        // under the server's license directory. Entries coming only from the
                        // setting get no dialog, and the row is dropped in either case.
                        if (!gson.fromJson(result, Boolean.class) && (removedFilename.startsWith(JLicenseFilesTable.this.jLicenseFilesPath))) {
                            JOptionPane.showMessageDialog(null,
                                    ApplicationResourcesBundle.getText("tab.licenseFilesTable.dialog.unableToRemove"),
                                    "Error",
                                    JOptionPane.ERROR_MESSAGE);
                        }

                        // The for-each reads the field once, so replacing `licenseFiles` inside
                        // the loop does not disturb the iteration. Each matching entry is removed
                        // and the model rebuilt.
                        for (LicenseFile licenseFile : JLicenseFilesTable.this.licenseFiles) {
                            if (licenseFile.filename.equals(removedFilename)) {
                                List<LicenseFile> list = new ArrayList<>(Arrays.asList(JLicenseFilesTable.this.licenseFiles));
                                list.remove(licenseFile);
                                JLicenseFilesTable.this.licenseFiles = list.toArray(new LicenseFile[list.size()]);
                                JLicenseFilesTable.this.updateModel(JLicenseFilesTable.this.licenseFiles);
                            }
                        }
                    }
                });

                // This runs without waiting for the queued UI update. It rereads `LICENSE_FILE`,
                // removes every equal path through the iterator, which avoids a
                // `ConcurrentModificationException`, and saves the whole settings map back.
                ConfigSettings settingsMap = gson.fromJson(HttpPage.get(BrowserWindow.getServerAddress() + "?json=ReadSettings", "message=[\"LICENSE_FILE\"]"), ConfigSettings.class);
                if (settingsMap != null && settingsMap.isKeyPresent("LICENSE_FILE")) {
                    Iterator<String> licenseFilesIterator = settingsMap.get("LICENSE_FILE").iterator();
                    while (licenseFilesIterator.hasNext()) {
                        String licenseFilename = licenseFilesIterator.next();
                        if (licenseFilename.equals(removedFilename)) {
                            licenseFilesIterator.remove();
                        }
                    }

                    gson.fromJson(HttpPage.get(BrowserWindow.getServerAddress() + "?json=SaveSettings", "message=" + gson.toJson(settingsMap)), Boolean.class);
                }
            }
        };
        new Thread(removeLicenseFileThread).start();
    }

    /**
     * Lets the base table build this subclass's model, so the editability rule below applies after
     * each update.
     */
    @Override
    protected AbstractTableModel createModel(Class c, Object[] items) {
        return new JLicenseFilesTableModel(c, items);
    }

    /**
     * The action column's renderer and editor are attached again after each model rebuild.
     */
    private void updateModel(LicenseFile[] licenseFiles) {
        super.updateModel(LicenseFile.class, licenseFiles);
        for (int i = 0; i < this.getColumnCount(); i++) {
            if (this.getColumnName(i).equals(ApplicationResourcesBundle.getText("tab.licenseFilesTable.column.action"))) {
                this.getColumnModel().getColumn(i).setCellRenderer(new JRemoveButtonCellRenderer());
                this.getColumnModel().getColumn(i).setCellEditor(new JRemoveButtonCellEditor());
            }
        }
    }

    class JLicenseFilesTableModel extends JTableExtModel {
        public JLicenseFilesTableModel(Class c, Object[] items) {
            super(c, items);
        }

        /**
         * Only the action column opens an editor, so only it can trigger removal.
         */
        public boolean isCellEditable(int rowIndex, int
                columnIndex) {
            return getColumnName(columnIndex).equals(ApplicationResourcesBundle.getText("tab.licenseFilesTable.column.action"));
        }
    }

    @Override
    public synchronized void updateTable() {
        JSONRequest.get(new JSONRequester<LicenseFile[]>() {

            public void processResult(LicenseFile[] result) {
                // Server names are made into full paths so they compare equal to the paths used by
                // removal and by the setting.
                for (LicenseFile licenseFile : result) {
                    licenseFile.filename = JLicenseFilesTable.this.jLicenseFilesPath + licenseFile.filename;
                }

                JLicenseFilesTable.this.licenseFiles = result;

                Gson gson = new Gson();
                ConfigSettings settingsMap = gson.fromJson(HttpPage.get(BrowserWindow.getServerAddress() + "?json=ReadSettings", "message=[\"LICENSE_FILE\"]"), ConfigSettings.class);
                List<LicenseFile> list = new ArrayList<>();
                if (settingsMap != null && settingsMap.isKeyPresent("LICENSE_FILE")) {
                    // Paths from the setting become rows marked for action, placed ahead of the
                    // server's files.
                    for (String licensePath : settingsMap.get("LICENSE_FILE")) {
                        LicenseFile licenseFile = new LicenseFile();
                        licenseFile.filename = licensePath;
                        licenseFile.action = true;
                        list.add(licenseFile);
                    }
                }
                list.addAll(Arrays.asList(JLicenseFilesTable.this.licenseFiles));
                // When the setting adds no paths, the list fits exactly and the old array is
                // reused. Otherwise, for example 2 server files plus 1 setting path, a new
                // 3-element array is made.
                JLicenseFilesTable.this.licenseFiles = list.toArray(JLicenseFilesTable.this.licenseFiles);


                JLicenseFilesTable.this.updateModel(JLicenseFilesTable.this.licenseFiles);
            }
        }, LicenseFile[].class, "GetLicenseFilesList");
    }

    private String getLicenseFilesPath() {
        Gson gson = new Gson();
        String jPath = gson.fromJson(HttpPage.get(BrowserWindow.getServerAddress() + "?json=GetLicenseFilesPath"), String.class);
        // An empty string is used when the server returns no path, so prefixing and `startsWith`
        // never get null.
        return jPath == null ? "" : jPath;
    }
}
