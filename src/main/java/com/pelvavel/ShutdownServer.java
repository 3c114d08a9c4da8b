/*
 * Shutdown action; getText never returns null, so LicenseServerControl always asks for
 * confirmation first.
 */
package com.pelvavel;

class ShutdownServer extends ServerAction {

    @Override
    public String getAction() {
        return "ShutdownServer";
    }

    @Override
    public String getConfirmationMessage() {
        return ApplicationResourcesBundle.getText("dialog.serverAction.shutdown");
    }
}
