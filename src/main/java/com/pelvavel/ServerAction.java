/*
 * Runs the server action named by getAction only while logged in. When the reply arrives it marks
 * the server as down, with no download in progress, through ServerStateMonitor.
 */
package com.pelvavel;

abstract class ServerAction implements Runnable {

    abstract public String getAction();

    abstract public String getConfirmationMessage();

    public void run() {
        if (JLoginPane.getInstance().isLogIn()) {
            JSONRequest.get(new JSONRequester<Void>() {
                public void processResult(Void result) {
                    ServerStateMonitor.getInstance().setState(false, false);
                }
            }, Void.class, getAction());
        }
    }
}
