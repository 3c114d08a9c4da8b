/*
 * Restart action; getText never returns null, so LicenseServerControl always asks for confirmation
 * first.
 */
package com.pelvavel;

class RestartServer extends ServerAction {

    @Override
    public String getAction() {
        return "RestartServer";
    }

    @Override
    public String getConfirmationMessage() {
        return ApplicationResourcesBundle.getText("dialog.serverAction.restart");
    }
}
