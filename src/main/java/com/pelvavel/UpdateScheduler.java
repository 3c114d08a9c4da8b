/*
 * A singleton Observable that notifies its observers at a fixed period from a java.util.Timer
 * thread, so observers run off the Swing event thread.
 */
package com.pelvavel;

import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

public class UpdateScheduler extends Observable {

    private static volatile UpdateScheduler instance = null;
    private Timer timer;

    public static UpdateScheduler getInstance() {
        if (instance == null) {
            synchronized (UpdateScheduler.class) {
                if (instance == null) {
                    instance = new UpdateScheduler();
                }
            }
        }
        return instance;
    }

    // private constructor
    private UpdateScheduler() {
    }

    class UpdateTask extends TimerTask {

        @Override
        public void run() {
            UpdateScheduler.getInstance().notifyAllObservers();
        }
    }

    synchronized void notifyAllObservers() {
        // Observable skips notifyObservers unless setChanged was called first.
        setChanged();
        notifyObservers();
    }

    public void run(int periodSeconds) {
        // Cancelling first keeps a single timer running. run(5) ticks every 5000 ms, with the
        // first tick after one full period.
        cancel();
        timer = new Timer();

        timer.schedule(new UpdateTask(), periodSeconds * 1000, periodSeconds * 1000);
    }

    public void cancel() {
        if (timer != null) {
            timer.cancel();
        }
    }
}
