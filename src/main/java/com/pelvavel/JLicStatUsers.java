/*
 * Shows licence users and lets one be removed from an action column. updateTable requests
 * "GetUsers", keeps the array in users, and rebuilds the rows with an icon renderer and editor on
 * the action column. Clicking the editor asks for confirmation and goes through JLoginPane. When
 * logged in, it calls removeUser with the row's uid, and a "User removed" or "User not found"
 * reply drops that user locally and rebuilds the rows.
 */
package com.pelvavel;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * 
 * JTable to show users statistics
 */
public class JLicStatUsers extends JTableExt {

	/**
	 * Row type decoded from the "GetUsers" reply; uid identifies the user in the RemoveUser
	 * request.
	 */
	class User {

		public String name;
		public String host;
		public String ipAddress;
		public String feature;
		public String usedLicenses;
		public String loginTime;
		public String checkoutTime;
		public String licenseState;
		public String borrowExpiration;
		public Boolean action;
		private long uid; // removal identifier
	}

	class JRemoveButtonCellRenderer implements TableCellRenderer {

		JLabel label;

		public JRemoveButtonCellRenderer() {
			label = new JLabel(new ImageIcon(ImageLoader.load(this.getClass(), "remove.png")));
			label.setOpaque(true);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object obj, boolean isSelected, boolean hasFocus,
				int row, int column) {
			label.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
			label.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
			return label;
		}
	}

	/**
	 * Holds the clicked row's value and uid from the click until the removal callback runs.
	 */
	class JRemoveButtonCellEditor extends AbstractCellEditor implements TableCellEditor {

		private JLabel label;
		private Boolean remove;
		private long removedUserUid;

		public JRemoveButtonCellEditor() {
			label = new JLabel(new ImageIcon(ImageLoader.load(this.getClass(), "remove-big.png")));
			label.setOpaque(true);

			label.addMouseListener(new MouseAdapter() {

				@Override
				public void mousePressed(MouseEvent e) {
					int option = JOptionPane.showConfirmDialog(null, ApplicationResourcesBundle
							.getText("tab.licstatUsers.dialog.removeUser"), ApplicationResourcesBundle
							.getText("tab.licstatUsers.dialog.removeUser.confirm"), JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE);
					// Yes hands the removal to JLoginPane as a Runnable, and editing stays open
					// until RemoveUser ends it; No ends editing at once.
					if (option == JOptionPane.YES_OPTION) {
						JLoginPane.getInstance().login(new RemoveUser());
					} else {
						fireEditingStopped();
					}
				}
			});
		}

		@Override
		public Object getCellEditorValue() {
			return this.remove;
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			// row is used as an index into users, so the rows must stay in the order of the users
			// array. The row is also selected so the edited row is highlighted.
			this.remove = (Boolean) value;
			this.removedUserUid = users[row].uid;
			table.getSelectionModel().setSelectionInterval(row, row);
			label.setBackground(table.getSelectionBackground());
			label.setForeground(table.getSelectionForeground());
			return label;
		}

		class RemoveUser implements Runnable {

			@Override
			public void run() {
				// The user is removed only if login succeeded, but editing is stopped in either
				// case so the cell leaves edit mode.
				if (JLoginPane.getInstance().isLogIn()) {
					removeUser(removedUserUid);
				}
				fireEditingStopped();
			}

		}
	}

	class JUsersTableModel extends JTableExtModel {

		public JUsersTableModel(Class c, Object[] items) {
			super(c, items);
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// Only the action column, found by its localized header, is editable, so clicks
			// elsewhere never open the remove editor.
			return getColumnName(columnIndex).equals(
					ApplicationResourcesBundle.getText("tab.licstatUsers.column.action"));
		}
	}
	private User[] users;

	@Override
	protected AbstractTableModel createModel(Class c, Object[] items) {
		return new JUsersTableModel(c, items);
	}

	public JLicStatUsers() {
		super();
		// Shows a hand cursor over the action column to mark it as clickable, and the default
		// cursor elsewhere.
		addMouseMotionListener(new MouseInputAdapter() {

			@Override
			public void mouseMoved(MouseEvent e) {
				boolean isActionColumn = getColumnName(columnAtPoint(e.getPoint())).equals(
						ApplicationResourcesBundle.getText("tab.licstatUsers.column.action"));
				setCursor(new Cursor(isActionColumn ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
			}
		});
	}

	@Override
	protected String getCustomColumnName(String baseName) {
		if (baseName.equals(ApplicationResourcesBundle.getText("tab.licstatUsers.column.ip"))) {
			return ApplicationResourcesBundle.getText("tab.licstatUsers.column.ip");
		} else {
			return new String();
		}
	}

	@Override
	public void updateTable() {
		JSONRequest.get(new JSONRequester<User[]>() {

			@Override
			public void processResult(User[] result) {
				// users is stored before the rows are rebuilt because the cell editor reads uids
				// from it by row index.
				users = result;
				updateModel(users);
			}
		}, User[].class, "GetUsers");
	}

	private void updateModel(User[] users) {
		updateModel(User.class, users);
		// A fresh renderer and editor are set on each rebuild, after updateModel has made the
		// columns.
		for (int i = 0; i < getColumnCount(); i++) {
			if (getColumnName(i).equals(ApplicationResourcesBundle.getText("tab.licstatUsers.column.action"))) {
				getColumnModel().getColumn(i).setCellRenderer(new JRemoveButtonCellRenderer());
				getColumnModel().getColumn(i).setCellEditor(new JRemoveButtonCellEditor());
			}
		}
	}

	/**
	 * Sends "RemoveUser&uid=" plus the uid, so uid 42 gives "RemoveUser&uid=42". On "User removed"
	 * or "User not found", each user with that uid is dropped from a copy of the array and the
	 * rows are rebuilt. The for-each keeps walking the array it started on, so reassigning users
	 * inside it does not disturb the loop.
	 */
	public final void removeUser(final long removedUserUid) {
		JSONRequest.get(new JSONRequester<String>() {

			@Override
			public void processResult(String result) {
				if (result.equals("User removed") || result.equals("User not found")) {
					for (User user : users) {
						if (user.uid == removedUserUid) {
							List<User> list = new ArrayList<>(Arrays.asList(users));
							list.remove(user);
							users = list.toArray(new User[list.size()]);
							updateModel(users);
						}
					}
				}
				// Any other reply, including "User not found", is shown in an error dialog as the
				// localized message followed by the reply and a period.
				if (!result.equals("User removed")) {
					JOptionPane.showMessageDialog(null, ApplicationResourcesBundle
								.getText("tab.licstatUsers.dialog.unableToRemove") + result + ".", "Error",
							JOptionPane.ERROR_MESSAGE);
				}
			}
		}, String.class, "RemoveUser&uid=" + Long.toString(removedUserUid));
	}
}
