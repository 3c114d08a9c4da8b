/*
 * A Swing tab for viewing and editing a server's log settings: the log file path, the format, the
 * rotation interval and the excluded event names, all behind an enable checkbox. Refresh sends the
 * four setting keys as JSON to "ReadSettings" and copies the answer into the widgets. Save checks
 * the path field, goes through JLoginPane, then SaveConfiguration sends the same four keys to
 * "SaveSettings" and offers a restart when the server answers true. Both paths share the widget
 * fields built by initComponents and the validationManager, and the checkbox decides whether each
 * key carries a value or the ConfigSettings no-key element.
 */
package com.pelvavel;

import com.google.gson.Gson;
import com.pelvavel.validation.CommonValidators;
import com.pelvavel.validation.ValidationManager;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

import javax.swing.GroupLayout;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 
 * Class for Logging configuration
 * 
 *
 */
@SuppressWarnings("serial")
public class JLogConfig extends javax.swing.JPanel implements LicserverGUITab {

	/**
	 * Updates Logfile configuration by querying the LicServer
	 */
	@Override
	public void update(Observable o, Object arg) {
		// Any notification from the observed object triggers a full re-read from the server; the
		// argument is ignored.
		Refresh();
	}

	/**
	 * Class used to run the save action.
	 */
	class SaveConfiguration implements Runnable {

		/**
		 * Builds one ConfigSettings map with exactly the four keys that Refresh reads, so a save
		 * followed by a reload round-trips the same fields.
		 */
		@Override
		public void run() {
			// Nothing is sent unless JLoginPane reports a logged-in state when the runnable
			// executes.
			if (JLoginPane.getInstance().isLogIn()) {
				final ConfigSettings settingsMap = new ConfigSettings();

				// Maps the shown rotation label, for example "Weekly", to the value stored on the
				// server; it is looked up before the checkbox test, so it runs even when logging
				// is disabled.
				final String rotateInterval = 
						ConfigSettings.USAGE_ROTATION_TYPE_SAVED_PARAM_MAP.get(jComboBoxRotateInterval.getSelectedItem().toString());

				// With the checkbox cleared, every key gets getNoKeyElement() instead of a value;
				// with it set, the path is sent as a one-element list.
				settingsMap.put(ConfigSettings.LOG_FILE_PARAM,
						jEnableCheckBox.isSelected() 
						? Arrays.asList(jTextFieldLogfilePath.getText())
						: ConfigSettings.getNoKeyElement());

				settingsMap.put(ConfigSettings.LOG_FORMAT_PARAM,
						jEnableCheckBox.isSelected() 
						? Arrays.asList(ConfigSettings.USAGE_FORMAT_TYPE_SAVED_PARAM_MAP.get(jComboBoxLogfileFormat.getSelectedItem().toString()))
						: ConfigSettings.getNoKeyElement());
				
				// Exclusions are sent only when at least one list entry is selected, joined into
				// one comma-separated string: selecting CHECKOUT and BORROW gives the single
				// element "CHECKOUT,BORROW", which Refresh later splits on commas.
				settingsMap.put(ConfigSettings.LOG_EXCLUDE_PARAM,
						jEnableCheckBox.isSelected() 
						&& (jListExclude.getSelectedValues().length > 0)
						?  Arrays.asList(StringUtils.join(jListExclude.getSelectedValues(), ','))
						: ConfigSettings.getNoKeyElement());
				
				// The "None" rotation is sent as an empty list rather than its mapped value, so it
				// is distinct both from a real interval and from the disabled case.
				settingsMap.put(ConfigSettings.LOGFILE_ROTATE_INTERVAL_PARAM,
						jEnableCheckBox.isSelected() 
						? (rotateInterval.equals(ConfigSettings.USAGE_ROTATION_TYPE_SAVED_PARAM_MAP.get("None")) 
								? Arrays.asList() : Arrays.asList(rotateInterval))
						: ConfigSettings.getNoKeyElement());

				// The requester receives the server's Boolean reply; only a true reply opens the
				// restart confirmation with a RestartServer action.
				JSONRequest.get(new JSONRequester<Boolean>() {
					@Override
					public void processResult(Boolean result) {
						if (result) {
							LicenseServerControl.showConfirmationDialog(new RestartServer());
						}
					}
				}, Boolean.class, "SaveSettings", "message=" + new Gson().toJson(settingsMap));
			}
		}
	}

	/**
	 * The log file path taken from the server by the most recent Refresh in which the file key was
	 * present.
	 */
	String lastSavedFilename;

	/**
	 * 
	 * Method for reading current config settings from the server and
	 * formatting them in the according fields in GUI.
	 * 
	 */
	@Override
	public void Refresh() {

		// The same four keys that SaveConfiguration writes; they are serialised to a JSON array as
		// the ReadSettings message.
		final List<String> configKeys = Arrays.asList(
				ConfigSettings.LOG_FILE_PARAM, 
				ConfigSettings.LOG_FORMAT_PARAM,
				ConfigSettings.LOG_EXCLUDE_PARAM, 
				ConfigSettings.LOGFILE_ROTATE_INTERVAL_PARAM);

		JSONRequest.get(new JSONRequester<ConfigSettings>() {

			@Override
			public void processResult(ConfigSettings result) {
				
				// update usage format combo box
				String value = null;
				// An absent key leaves value null, which falls back to "Normal"; a translated
				// value not among the combo items leaves the current selection unchanged, because
				// a non-editable JComboBox ignores unknown items.
				if (result.isKeyPresent(ConfigSettings.LOG_FORMAT_PARAM)) {
					value = ConfigSettings.translateSavedValueToUsageFormat(
							result.getSingleResult(ConfigSettings.LOG_FORMAT_PARAM).trim());
				}
				jComboBoxLogfileFormat.setSelectedItem(value != null ? value : "Normal");

				// update usage rotation combo box
				value = null;
				// The same pattern as the format: an absent or untranslatable interval selects
				// "None".
				if (result.isKeyPresent(ConfigSettings.LOGFILE_ROTATE_INTERVAL_PARAM)) {
					value = ConfigSettings.translateSavedValueToRotationType(
							result.getSingleResult(ConfigSettings.LOGFILE_ROTATE_INTERVAL_PARAM).trim());
				}
				jComboBoxRotateInterval.setSelectedItem(value != null ? value : "None");
				
				// update fields dependent on log file parameter
				jEnableCheckBox.setSelected(result.isKeyPresent(ConfigSettings.LOG_FILE_PARAM));

				// Path and exclusions are only rewritten when the file key is present; otherwise
				// the widgets keep their previous contents and are just disabled below.
				if (jEnableCheckBox.isSelected()) {
					
					// update usage file path
					lastSavedFilename = result.getSingleResult(ConfigSettings.LOG_FILE_PARAM);
					jTextFieldLogfilePath.setText(lastSavedFilename);
					
					// Clears the old selection first, so entries from an earlier refresh do not
					// stay selected when the server no longer returns an exclude key.
					jListExclude.setSelectedIndices(new int[0]);
					
					// update usage exclusion list
					if (result.isKeyPresent(ConfigSettings.LOG_EXCLUDE_PARAM)) { 
						List<String> logfileExcludeEntries = result.get(ConfigSettings.LOG_EXCLUDE_PARAM);
						
						LinkedList<Integer> selectedItems = new LinkedList<Integer>();
						// Only the first list element is read and split on commas; each trimmed
						// name is matched against every model entry, and names not in the list are
						// silently skipped. For example " CHECKIN, STATUS" selects indices 1 and
						// 2.
						for (String excluded : logfileExcludeEntries.get(0).split(",")) {
							for(int i=0; i<jListExclude.getModel().getSize(); i++)
							{
								if (jListExclude.getModel().getElementAt(i).toString().equals(excluded.trim())) {
									selectedItems.add(i);
								}
							}
						}
						
						// Allows several non-adjacent indices to be selected together before they
						// are applied.
						jListExclude.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
						jListExclude.setSelectedIndices(
								ArrayUtils.toPrimitive(selectedItems.toArray(new Integer[] {})));
					}
				}
				// Called directly with a null event because setSelected fires no item event when
				// the state is unchanged; this keeps the enabled state of the config widgets in
				// step with the checkbox after every refresh.
				jEnableCheckBoxItemStateChanged(null);
			}
		}, ConfigSettings.class, "ReadSettings", "message=" + new Gson().toJson(configKeys));
	}

	/**
	 * Creates new form JLogConfig
	 */
	public JLogConfig() {
		initComponents();
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	private void initComponents() {
		jEnableCheckBox = new javax.swing.JCheckBox();
		jConfigPanel = new javax.swing.JPanel();
		jLabelLogfilePath = new javax.swing.JLabel();
		jLabelLogfileFormat = new javax.swing.JLabel();
		jLabelLogfileRotateInterval = new javax.swing.JLabel();
		jComboBoxRotateInterval = new javax.swing.JComboBox<>();
		jComboBoxLogfileFormat = new javax.swing.JComboBox<>();
		jTextFieldLogfilePath = new javax.swing.JTextField();
		jLabelExclude = new javax.swing.JLabel();
		jControlScrollPane = new javax.swing.JScrollPane();
		jListExclude = new javax.swing.JList<>();
		
		// validationManager is already set here because the instance initializer runs before the
		// constructor body; the label it returns is placed beside the path field in the layout.
		jLogfileValidationLabel = validationManager.addField(jTextFieldLogfilePath, 
				CommonValidators.getEmptyFilenameValidator());
		jReloadButton = new javax.swing.JButton();
		jButtonSave = new javax.swing.JButton();
		jDescriptionLabel = new javax.swing.JLabel();

		jEnableCheckBox.setText(ApplicationResourcesBundle.getText("tab.logConfig.label.enable"));
		// The item listener, not the action listener, is what enables or disables the config
		// widgets, so it also reacts to programmatic setSelected calls.
		jEnableCheckBox.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				jEnableCheckBoxItemStateChanged(evt);
			}
		});
		jEnableCheckBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jEnableCheckBoxActionPerformed(evt);
			}
		});

		jConfigPanel
				.setBorder(javax.swing.BorderFactory.createTitledBorder(ApplicationResourcesBundle.getText("tab.config.configPanel")));

		jLabelLogfilePath.setText(ApplicationResourcesBundle.getText("tab.logConfig.label.file"));

		jLabelLogfileFormat.setText(ApplicationResourcesBundle.getText("tab.logConfig.label.format"));

		jLabelLogfileRotateInterval.setText(ApplicationResourcesBundle.getText("tab.logConfig.label.interval"));

		// These labels are the keys looked up in USAGE_ROTATION_TYPE_SAVED_PARAM_MAP on save, and
		// "None" is also the default chosen by Refresh.
		jComboBoxRotateInterval.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { 
				"None",
				"Daily",
				"Weekly",
				"Monthly" }));
				
		// These labels are looked up in USAGE_FORMAT_TYPE_SAVED_PARAM_MAP on save; "Normal" is the
		// Refresh default.
		jComboBoxLogfileFormat.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { 
				"Normal",
				"Extended" }));

		jLabelExclude.setText(ApplicationResourcesBundle.getText("tab.logConfig.label.exclude"));

		jListExclude.setModel(
				new javax.swing.AbstractListModel() {
					// The event names Refresh compares with the server's exclude string and Save
					// joins with commas; matching is by exact, case-sensitive string equality.
					String[] strings = new String[] { 
							"CHECKOUT", 
							"CHECKIN", 
							"STATUS", 
							"BORROW", 
							"BORROW_RETURN", 
							"REMOVE_USER",
							"REMOTE_RESTART", 
							"REMOTE_SHUTDOWN", 
							"AUTOMATIC_DISCOVERY" };

					@Override
					public int getSize() {
						return strings.length;
					}

					@Override
					public Object getElementAt(int i) {
						return strings[i];
					}
				});
		jControlScrollPane.setViewportView(jListExclude);

		GroupLayout jConfigPanelLayout = new GroupLayout(jConfigPanel);
		jConfigPanel.setLayout(jConfigPanelLayout);
		// Labels sit in a left column, the inputs in a second column, and the validation label in
		// a third to the right of the path field.
		jConfigPanelLayout.setHorizontalGroup(
			jConfigPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jConfigPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(jConfigPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
					.addGroup(jConfigPanelLayout.createSequentialGroup()
						.addGroup(jConfigPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(jLabelLogfileRotateInterval)
							.addComponent(jLabelLogfileFormat)
							.addComponent(jLabelLogfilePath))
						.addGap(26, 26, 26))
					.addGroup(jConfigPanelLayout.createSequentialGroup()
						.addComponent(jLabelExclude)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)))
				.addGroup(jConfigPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
					.addComponent(jComboBoxLogfileFormat, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(jComboBoxRotateInterval, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(jControlScrollPane)
					.addComponent(jTextFieldLogfilePath, GroupLayout.PREFERRED_SIZE, 220, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(jLogfileValidationLabel, GroupLayout.PREFERRED_SIZE, 259, GroupLayout.PREFERRED_SIZE)
				.addContainerGap(420, Short.MAX_VALUE))
		);
		// The validation label shares its top row with the path field; the 262-pixel gap below it
		// keeps that column as tall as the stacked inputs.
		jConfigPanelLayout.setVerticalGroup(
			jConfigPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jConfigPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(jConfigPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(jConfigPanelLayout.createSequentialGroup().addComponent(
								jLogfileValidationLabel, GroupLayout.DEFAULT_SIZE, 20, Short.MAX_VALUE)
							.addGap(262, 262, 262))
					.addGroup(jConfigPanelLayout.createSequentialGroup()
						.addGroup(jConfigPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
							.addComponent(jTextFieldLogfilePath, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addComponent(jLabelLogfilePath))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(jConfigPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
							.addComponent(jLabelLogfileFormat)
							.addComponent(jComboBoxLogfileFormat, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(jConfigPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
							.addComponent(jLabelLogfileRotateInterval)
							.addComponent(jComboBoxRotateInterval, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(jConfigPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(jControlScrollPane, GroupLayout.PREFERRED_SIZE, 193, GroupLayout.PREFERRED_SIZE)
							.addComponent(jLabelExclude))
						.addContainerGap())))
		);

		jReloadButton.setText(ApplicationResourcesBundle.getText("button.refresh"));
		jReloadButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jReloadButtonActionPerformed(evt);
			}
		});

		jButtonSave.setText("Save");
		jButtonSave.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonSaveActionPerformed(evt);
			}
		});

		jDescriptionLabel.setText(ApplicationResourcesBundle.getText("tab.logConfig.msg.desc"));

		// The outer layout puts the description and the two buttons on the top row, the enable
		// checkbox beneath them, and the titled config panel below.
		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(jConfigPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
										.addComponent(jDescriptionLabel)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 554, Short.MAX_VALUE)
										.addComponent(jButtonSave, GroupLayout.PREFERRED_SIZE, 88, GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(jReloadButton, GroupLayout.PREFERRED_SIZE, 88, GroupLayout.PREFERRED_SIZE))
								.addGroup(layout.createSequentialGroup()
										.addComponent(jEnableCheckBox, GroupLayout.PREFERRED_SIZE, 106, GroupLayout.PREFERRED_SIZE)
										.addGap(576, 937, Short.MAX_VALUE)))
						.addContainerGap())
				);
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(jReloadButton)
								.addComponent(jButtonSave)
								.addComponent(jDescriptionLabel))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jEnableCheckBox, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(jConfigPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addContainerGap(160, Short.MAX_VALUE))
				);
		jConfigPanel.getAccessibleContext().setAccessibleName(ApplicationResourcesBundle.getText("tab.label.config.configPanel"));
	}

	/**
	 * Also called from Refresh with a null event, so evt must not be read here.
	 */
	private void jEnableCheckBoxItemStateChanged(java.awt.event.ItemEvent evt) {
		boolean isEnabled = jEnableCheckBox.isSelected();
		if (isEnabled) {
			// The result is discarded; the call only runs validation when logging is switched on.
			validationManager.isValid();
		}
		jConfigPanel.setEnabled(isEnabled);
		// Set separately because the list lives inside the scroll pane's viewport, and
		// getComponents only returns the panel's direct children.
		jListExclude.setEnabled(isEnabled);
		for (Component component : jConfigPanel.getComponents()) {
			component.setEnabled(isEnabled);
		}
	}

	private void jReloadButtonActionPerformed(java.awt.event.ActionEvent evt) {
		Refresh();
	}

	private void jButtonSaveActionPerformed(ActionEvent evt) {

		// Validation blocks the save only while logging is enabled; a disabled configuration is
		// saved even with an empty path.
		if (jEnableCheckBox.isSelected() && !validationManager.isValid()) {
			// show validation message
			JOptionPane.showMessageDialog(jConfigPanel, 
					ApplicationResourcesBundle.getText("validation.msg.error.fields"), 
					ApplicationResourcesBundle.getText("validation.msg.error.fields.dialogTitle"), 
					JOptionPane.ERROR_MESSAGE);
			
			return;
		}

		// The save request runs through JLoginPane rather than being sent directly from this
		// handler.
		JLoginPane.getInstance().login(new SaveConfiguration());
	}

	private void jEnableCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
	}

	// Declaration of variables: variables are in alphabetical order
	private javax.swing.JButton jButtonSave;
	/**
	 * Raw combo types; their items are Strings, so toString in SaveConfiguration returns the shown
	 * label.
	 */
	private javax.swing.JComboBox jComboBoxLogfileFormat;
	private javax.swing.JComboBox jComboBoxRotateInterval;
	private javax.swing.JPanel jConfigPanel;
	private javax.swing.JScrollPane jControlScrollPane;
	private javax.swing.JLabel jDescriptionLabel;
	private javax.swing.JCheckBox jEnableCheckBox;
	private javax.swing.JLabel jLabelExclude;
	private javax.swing.JLabel jLabelLogfileFormat;
	private javax.swing.JLabel jLabelLogfilePath;
	private javax.swing.JLabel jLabelLogfileRotateInterval;
	private javax.swing.JList jListExclude;
	private javax.swing.JLabel jLogfileValidationLabel;
	private javax.swing.JButton jReloadButton;
	private javax.swing.JTextField jTextFieldLogfilePath;
	private ValidationManager validationManager;

	{
		// Runs before the constructor body, so initComponents can register the path field with
		// this manager.
		validationManager = new ValidationManager<>();
	}

}
