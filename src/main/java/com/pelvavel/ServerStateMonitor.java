/*
 * A singleton that tracks whether the server is up. While the server is down it observes
 * UpdateScheduler, probes the server on each tick, shows a message on the glass pane and runs the
 * scheduler every 5 seconds. On recovery it stops probing, hides the pane and goes back to 120
 * seconds.
 */
package com.pelvavel;

import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

public class ServerStateMonitor implements Observer {

    private static volatile ServerStateMonitor instance = null;
    private Calendar lastChange;
    private boolean isEnabled;
    private boolean isUp = true;

    // private constructor
    private ServerStateMonitor() {
        lastChange = Calendar.getInstance();
        // Backdating by 10 seconds puts the first down report past setState's 5-second wait, so
        // its message shows at once.
        lastChange.add(Calendar.SECOND, -10);
        isEnabled = true;
    }

    public static ServerStateMonitor getInstance() {
        if (instance == null) {
            synchronized (ServerStateMonitor.class) {
                if (instance == null) {
                    instance = new ServerStateMonitor();
                }
            }
        }
        return instance;
    }

    public void update(Observable o, Object arg) {
        // The request itself is the probe; its result is ignored here.
        JSONRequest.get(new JSONRequester<Status>() {
            public void processResult(Status unused) {
                // server is up - nothing to do here
            }
        }, Status.class, "GetServerStatus");
    }

    void setState(boolean isServerUp, boolean isDownloadInProgress) {
        if (isEnabled) {
            if (!isServerUp) // server is down now...
            {
                UpdateScheduler.getInstance().addObserver(this);
                // The down message is held until 5 seconds have passed since the last state
                // change.
                if (Calendar.getInstance().getTimeInMillis() > lastChange.getTimeInMillis() + 5000) {
                    JGlassPane.getInstance().show(ApplicationResourcesBundle.getText("serverstatemonitor.msg.serverDown"), false);
                }
            } else {
                UpdateScheduler.getInstance().deleteObserver(this);
                JGlassPane.getInstance().show("", true);
                if (!isDownloadInProgress) {
                    JGlassPane.getInstance().setVisible(false);
                }
            }
            if (isUp != isServerUp) {
                UpdateScheduler.getInstance().run(isServerUp ? 120 : 5);
            }
        }
        // State and change time are tracked even while disabled, so re-enabling compares against
        // the real last state.
        if (isUp != isServerUp) {
            lastChange = Calendar.getInstance();
        }
        isUp = isServerUp;
    }

    boolean isUp() {
        return isUp;
    }

    void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }
}
