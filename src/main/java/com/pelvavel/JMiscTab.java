/*
 * Builds a configuration tab with fields for a TCP port, a remote-access password with a retype
 * check, and an optional minimum user-removal time. Each validated field is registered with one
 * shared ValidationManager, which returns a status label for it. Refresh sends a "ReadSettings"
 * JSON request and fills the fields from the returned ConfigSettings; it runs from the refresh
 * button and whenever an UpdateScheduler notifies this tab. Saving checks every validator, then
 * passes a SaveConfiguration task to the JLoginPane singleton's login; that task sends
 * "SaveSettings" and, on a true reply, offers a server restart. A removal time of -1 means
 * removing is disabled, both when reading and when writing.
 */
package com.pelvavel;

import com.google.gson.Gson;
import com.jgoodies.validation.util.ValidationUtils;
import com.pelvavel.validation.AbstractComponentValidator;
import com.pelvavel.validation.ValidationManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

/**
 * Jmisc core class responsible for displaying and control window where service specific parameters are configured.
 *
 * @see javax.swing.JPanel
 * @see com.pelvavel.LicserverGUITab
 * @see java.util.Observable
 */
public class JMiscTab extends JPanel implements LicserverGUITab{

    /**
     * All components are created in initComponents. The three labels ending in ValidLabel come
     * from validationManager.addField rather than a constructor, so each one is bound to the
     * validator of the field registered with it.
     */
    private JButton jCancelButton;
    private JPanel jConfigPanel;
    private JLabel jDescriptionLabel;
    private JCheckBox jEnableRemovingCheckBox;
    private JLabel jPasswordConfirmLabel;
    private JPasswordField jPasswordConfirmTextField;
    private JLabel jPasswordConfirmValidLabel;
    private JLabel jPasswordLabel;
    private JPasswordField jPasswordTextField;
    private JLabel jRemovalTimeLabel;
    private JTextField jRemovalTimeTextField;
    private JLabel jRemovalTimeValidLabel;
    private JButton jSaveButton;
    private JLabel jTcpLabel;
    private JTextField jTcpTextField;
    private JLabel jTcpValidLabel;


    /**
     * Creates new form JMiscTab
     */
    public JMiscTab() {
        // validationManager is declared lower in the class, but its field initializer runs before
        // this constructor body, so it is already set when initComponents calls addField.
        initComponents();
    }

    /**
     * Returns validator for TCP port text field.
     *
     * @return validator
     */
    private AbstractComponentValidator getTcpFieldValidator() {
        // An empty value gives the port message, and a non-empty value that is not numeric gives
        // the numeric message. Because of the else-if, at most one message is returned. For
        // example, "" yields the port message, "80a" yields the numeric message, and "8080" yields
        // an empty list, which counts as valid.
        return new AbstractComponentValidator() {
            @Override
            public List<String> validate(String fieldValue) {
                List<String> messages = new ArrayList<>();
                if (!ValidationUtils.hasMinimumLength(fieldValue, 1)) {
                    messages.add(ApplicationResourcesBundle.getText("tab.misc.validation.port"));
                } else if (!ValidationUtils.isNumeric(fieldValue)) {
                    messages.add(ApplicationResourcesBundle.getText("tab.misc.validation.port.numeric"));
                }

                return messages;
            }
        };
    }

    /**
     * Returns validator for re-type password text field.
     *
     * @return validator
     */
    private AbstractComponentValidator getPasswordRetypeFieldValidator() {
        // Compares the retyped value with the password field's current text. Two blank fields are
        // equal and pass, so the password can be left unchanged without an error.
        return new AbstractComponentValidator() {
            @Override
            public List<String> validate(String fieldValue) {
                List<String> messages = new ArrayList<>();
                if (!jPasswordTextField.getText().equals(fieldValue)) {
                    messages.add(ApplicationResourcesBundle.getText("tab.misc.validation.retypePassword"));
                }

                return messages;
            }
        };
    }

    /**
     * Applies only while the enable-removing checkbox is selected; when it is cleared the list is
     * always empty, whatever the field holds. When selected, an empty value, a non-numeric value
     * and a number below 120 each give their own message. Example: "" yields removalTime, "2m"
     * yields numeric, "90" yields toLow, "120" passes.
     */
    private AbstractComponentValidator getRemovalTimeFieldValidator() {
        return new AbstractComponentValidator() {
            @Override
            public List<String> validate(String fieldValue) {
                List<String> messages = new ArrayList<>();
                if (jEnableRemovingCheckBox.isSelected()) {
                    if (!ValidationUtils.hasMinimumLength(fieldValue, 1)) {
                        messages.add(ApplicationResourcesBundle.getText("tab.misc.validation.removalTime"));
                    } else if (!ValidationUtils.isNumeric(fieldValue)) {
                        messages.add(ApplicationResourcesBundle.getText("tab.misc.validation.removalTime.numeric"));
                    } else {
                        // 120 is the same lower bound that changeRemovalTimeFieldsAccess and
                        // Refresh use as the default. A digit string beyond int range makes
                        // Integer.valueOf throw NumberFormatException instead of adding a message.
                        if (Integer.valueOf(fieldValue) < 120) {
                            messages.add(ApplicationResourcesBundle.getText("tab.misc.validation.removalTime.toLow"));
                        }

                    }
                }
                return messages;
            }
        };
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */

    private void initComponents() {

        // The text fields must exist before the addField calls below, because each call receives
        // the field it validates.
        jDescriptionLabel = new JLabel();
        jSaveButton = new JButton();
        jCancelButton = new JButton();
        jConfigPanel = new JPanel();
        jTcpLabel = new JLabel();
        jPasswordLabel = new JLabel();
        jPasswordConfirmLabel = new JLabel();
        jRemovalTimeLabel = new JLabel();
        jTcpTextField = new JTextField();
        jRemovalTimeTextField = new JTextField();
        jPasswordTextField = new JPasswordField();
        jPasswordConfirmTextField = new JPasswordField();
        // addField returns the label that shows this field's validation result; the layout places
        // it beside the field.
        jTcpValidLabel = validationManager.addField(jTcpTextField, getTcpFieldValidator());
        jPasswordConfirmValidLabel = validationManager.addField(jPasswordConfirmTextField, getPasswordRetypeFieldValidator());
        jEnableRemovingCheckBox = new JCheckBox();
        jRemovalTimeValidLabel = validationManager.addField(jRemovalTimeTextField, getRemovalTimeFieldValidator());

        jDescriptionLabel.setText(ApplicationResourcesBundle.getText("tab.misc.desc"));

        jSaveButton.setText(ApplicationResourcesBundle.getText("button.save"));
        // Each listener only forwards to a private handler, which keeps the event logic out of
        // this setup code.
        jSaveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jSaveButtonActionPerformed(evt);
            }
        });

        // The button text comes from the "button.refresh" key, and its handler calls Refresh,
        // which reloads values from the server and overwrites unsaved edits.
        jCancelButton.setText(ApplicationResourcesBundle.getText("button.refresh"));
        jCancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCancelButtonActionPerformed(evt);
            }
        });

        jConfigPanel.setBorder(BorderFactory.createTitledBorder(ApplicationResourcesBundle.getText("tab.config.configPanel")));

        jTcpLabel.setText(ApplicationResourcesBundle.getText("tab.misc.label.port"));

        jPasswordLabel.setText(ApplicationResourcesBundle.getText("tab.misc.label.password"));

        jPasswordConfirmLabel.setText(ApplicationResourcesBundle.getText("tab.misc.label.retypePassword"));

        jRemovalTimeLabel.setText(ApplicationResourcesBundle.getText("tab.misc.label.removalTime"));

        jTcpTextField.setToolTipText(ApplicationResourcesBundle.getText("tab.misc.tooltip.port"));

        jRemovalTimeTextField.setToolTipText(ApplicationResourcesBundle.getText("tab.misc.tooltip.removalTime"));

        jPasswordTextField.setToolTipText(ApplicationResourcesBundle.getText("tab.misc.tooltip.password"));

        jEnableRemovingCheckBox.setText(ApplicationResourcesBundle.getText("tab.misc.label.enableRemoving"));
        // ItemListener fires on both select and deselect, including the programmatic setSelected
        // calls in Refresh, but only when the state actually changes.
        jEnableRemovingCheckBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jEnableRemovingCheckBoxItemStateChanged(evt);
            }
        });

        // The left column holds the labels, the middle column holds the 220-wide fields, and the
        // validation labels share a 413-wide column to their right.
        GroupLayout jConfigPanelLayout = new GroupLayout(jConfigPanel);
        jConfigPanel.setLayout(jConfigPanelLayout);
        jConfigPanelLayout.setHorizontalGroup(
                jConfigPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jConfigPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jConfigPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(jEnableRemovingCheckBox, GroupLayout.PREFERRED_SIZE, 137, GroupLayout.PREFERRED_SIZE)
                                        .addGroup(jConfigPanelLayout.createSequentialGroup()
                                                .addGroup(jConfigPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                                        .addGroup(GroupLayout.Alignment.TRAILING, jConfigPanelLayout.createSequentialGroup()
                                                                .addComponent(jPasswordConfirmLabel, GroupLayout.PREFERRED_SIZE, 185, GroupLayout.PREFERRED_SIZE)
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(jPasswordConfirmTextField, GroupLayout.PREFERRED_SIZE, 220, GroupLayout.PREFERRED_SIZE))
                                                        .addGroup(jConfigPanelLayout.createSequentialGroup()
                                                                .addGap(21, 21, 21)
                                                                .addComponent(jRemovalTimeLabel, GroupLayout.PREFERRED_SIZE, 164, GroupLayout.PREFERRED_SIZE)
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                .addComponent(jRemovalTimeTextField, GroupLayout.PREFERRED_SIZE, 220, GroupLayout.PREFERRED_SIZE))
                                                        .addGroup(jConfigPanelLayout.createSequentialGroup()
                                                                .addGroup(jConfigPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                        .addComponent(jPasswordLabel, GroupLayout.PREFERRED_SIZE, 185, GroupLayout.PREFERRED_SIZE)
                                                                        .addComponent(jTcpLabel))
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                .addGroup(jConfigPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                        .addComponent(jTcpTextField, GroupLayout.PREFERRED_SIZE, 220, GroupLayout.PREFERRED_SIZE)
                                                                        .addComponent(jPasswordTextField, GroupLayout.PREFERRED_SIZE, 220, GroupLayout.PREFERRED_SIZE))))
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(jConfigPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(jPasswordConfirmValidLabel, GroupLayout.PREFERRED_SIZE, 413, GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jTcpValidLabel, GroupLayout.PREFERRED_SIZE, 413, GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jRemovalTimeValidLabel, GroupLayout.PREFERRED_SIZE, 413, GroupLayout.PREFERRED_SIZE))))
                                .addGap(203, 203, 203))
        );
        // Each validation label sits in a parallel group with its row's label and field, so its
        // message lines up vertically with the field it reports on.
        jConfigPanelLayout.setVerticalGroup(
                jConfigPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jConfigPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jConfigPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(jTcpValidLabel, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                                        .addGroup(jConfigPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(jTcpLabel)
                                                .addComponent(jTcpTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                                .addGap(6, 6, 6)
                                .addGroup(jConfigPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jPasswordLabel)
                                        .addComponent(jPasswordTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jConfigPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(jPasswordConfirmValidLabel, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                                        .addGroup(jConfigPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(jPasswordConfirmTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                .addComponent(jPasswordConfirmLabel, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)))
                                .addGap(15, 15, 15)
                                .addComponent(jEnableRemovingCheckBox)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jConfigPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                        .addComponent(jRemovalTimeValidLabel, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                                        .addGroup(jConfigPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(jRemovalTimeLabel)
                                                .addComponent(jRemovalTimeTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // The outer layout puts the description and the two 88-wide buttons on the top row, with
        // the config panel stretched below.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jConfigPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jDescriptionLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 344, Short.MAX_VALUE)
                        .addComponent(jSaveButton, GroupLayout.PREFERRED_SIZE, 88, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jCancelButton, GroupLayout.PREFERRED_SIZE, 88, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jCancelButton)
                    .addComponent(jSaveButton)
                    .addComponent(jDescriptionLabel, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jConfigPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(338, Short.MAX_VALUE))
        );

        jConfigPanel.getAccessibleContext().setAccessibleName(ApplicationResourcesBundle.getText("tab.label.config.configPanel"));
    }

    /**
     * The cancel action calls Refresh.
     */
    private void jCancelButtonActionPerformed(ActionEvent evt) {
        Refresh();
    }

    /**
     * Saving goes ahead only if every registered field validates. JLoginPane.login runs
     * SaveConfiguration at once if the user is logged in; otherwise it shows the login frame, and
     * the frame's windowClosed listener runs the task whether or not the login succeeded.
     */
    private void jSaveButtonActionPerformed(ActionEvent evt) {
        if (validationManager.isValid()) {
            JLoginPane.getInstance().login(new SaveConfiguration());
        } else {
            JOptionPane.showMessageDialog(jConfigPanel,
                    ApplicationResourcesBundle.getText("validation.msg.error.fields"),
                    ApplicationResourcesBundle.getText("validation.msg.error.fields.dialogTitle"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * The checkbox's selected state drives whether the removal-time controls are enabled.
     */
    private void jEnableRemovingCheckBoxItemStateChanged(ItemEvent evt) {
        changeRemovalTimeFieldsAccess(jEnableRemovingCheckBox.isSelected());
    }

    /**
     * Enables or disables the removal-time field, its label and its validation label together.
     * When enabling an empty field, it puts in the minimum, 120, so the validator passes straight
     * away. It then validates just this field to update its status label. On disabling, the text
     * is kept, and the validator returns no messages while the box is unchecked.
     */
    private void changeRemovalTimeFieldsAccess(boolean isEnabled) {
        jRemovalTimeTextField.setEnabled(isEnabled);
        jRemovalTimeValidLabel.setEnabled(isEnabled);
        jRemovalTimeLabel.setEnabled(isEnabled);
        if (isEnabled) {
            if (jRemovalTimeTextField.getText().isEmpty()) {
                jRemovalTimeTextField.setText(String.valueOf(120));
            }
            validationManager.isValid(jRemovalTimeTextField);
        }
    }

    /**
     * The single validator registry for this tab. isValid() checks every registered field, and
     * isValid(field) checks one field.
     */
    private ValidationManager validationManager = new ValidationManager();

    /**
     * Gets service configuration data from xf-cllic-server and fills GUI fields.
     */
    @Override
    public void Refresh() {
        //get service configuration and fill some fields on GUI
        JSONRequest.get(new JSONRequester<ConfigSettings>() {
            // The port field is updated only when the key is present; otherwise it keeps its
            // current text.
            @Override
            public void processResult(ConfigSettings result) {
                if (result.isKeyPresent("TCP_LISTEN_PORT")) {
                    jTcpTextField.setText(result.getSingleResult("TCP_LISTEN_PORT"));
                }

                // If the server does not send MIN_USER_REMOVE_TIME, the default is 120, the
                // validator's minimum, and removing is treated as enabled.
                String removalTime = String.valueOf(120);
                if (result.isKeyPresent("MIN_USER_REMOVE_TIME")) {
                    removalTime = result.getSingleResult("MIN_USER_REMOVE_TIME");
                }

                // "-1" means removing is disabled. For example, a reply of "-1" clears the
                // checkbox and empties the field, while "300" checks the box and shows 300.
                if (String.valueOf(-1).equals(removalTime)) {
                    jEnableRemovingCheckBox.setSelected(false);
                    jRemovalTimeTextField.setText("");
                } else {
                    jEnableRemovingCheckBox.setSelected(true);
                    jRemovalTimeTextField.setText(removalTime);
                }
                // Called explicitly because setSelected fires no item event when the state is
                // unchanged, so the listener alone would not always update field access.
                changeRemovalTimeFieldsAccess(jEnableRemovingCheckBox.isSelected());
                // Revalidates every field after loading so the status labels match the loaded
                // values and not earlier edits.
                validationManager.isValid();

            }
        }, ConfigSettings.class,
                "ReadSettings",
                "message=[\"TCP_LISTEN_PORT\", \"REMOTE_ACCESS_PASSWORD\", \"MIN_USER_REMOVE_TIME\"]");
    }

    /**
     * Only notifications from an UpdateScheduler trigger a reload; any other Observable is
     * ignored.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (o instanceof UpdateScheduler) {
            Refresh();
        }
    }

    /**
     * Saves configuration data.
     */
    class SaveConfiguration implements Runnable {

        @Override
        public void run() {
            // The login state is checked again because JLoginPane runs this action even when the
            // login frame closes after a failed or cancelled login.
            if (JLoginPane.getInstance().isLogIn()) {
                ConfigSettings settingsMap = new ConfigSettings();
                settingsMap.put("TCP_LISTEN_PORT", Arrays.asList(jTcpTextField.getText()));
                // A blank password leaves the REMOTE_ACCESS_PASSWORD key out of the request, so
                // only a newly typed password is sent.
                if (!String.valueOf(jPasswordTextField.getPassword()).isEmpty()) {
                    settingsMap.put("REMOTE_ACCESS_PASSWORD", Arrays.asList(new String(jPasswordTextField.getPassword())));
                }
                // A cleared checkbox sends "-1", which is the value Refresh reads back as
                // disabled. For example, unchecked sends ["-1"], and checked with "300" sends
                // ["300"].
                settingsMap.put("MIN_USER_REMOVE_TIME",
                        Arrays.asList((jEnableRemovingCheckBox.isSelected()) ? jRemovalTimeTextField.getText() : String.valueOf(-1)));

                // The map is serialized by Gson into the message parameter of a "SaveSettings"
                // request.
                JSONRequest.get(new JSONRequester<Boolean>() {
                    @Override
                    public void processResult(Boolean result) {
                        // Only a true reply leads to the restart confirmation; for a false reply
                        // nothing is shown.
                        if (result) {
                            LicenseServerControl.showConfirmationDialog(new RestartServer());
                        }
                    }
                }, Boolean.class,
                        "SaveSettings",
                        "message=" + new Gson().toJson(settingsMap));
            }
        }
    }
}
