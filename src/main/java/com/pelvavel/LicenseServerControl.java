package com.pelvavel;

import javax.swing.JOptionPane;

/**
 * Asks before a server action and runs it after login
 */
public class LicenseServerControl {

    /**
     * Shows the confirmation message of the action (none when it is null); on yes the action runs after login
     */
    static void showConfirmationDialog(ServerAction action) {
        String message = action.getConfirmationMessage();
        if (message == null || JOptionPane.showConfirmDialog(null, message,
                ApplicationResourcesBundle.getText("dialog.serverAction.title"), JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
            JLoginPane.getInstance().login(action);
        }
    }
}
