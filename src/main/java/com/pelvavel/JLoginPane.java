package com.pelvavel;

import com.google.gson.Gson;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.UIManager;

import org.jdesktop.swingx.JXLoginPane;
import org.jdesktop.swingx.auth.LoginService;

/**
 * Dialog window for password-protected processes authentication.
 *
 * @see java.util.Observable
 */
public class JLoginPane extends Observable {
    //Clas Singleton.

    private static volatile JLoginPane instance = null;
    //Internal login pane.

    private JXLoginPane loginPane;
    private JXLoginPane.JXLoginFrame loginFrame;
    //Information if user is authenticated.

    private volatile boolean isLoggedIn;
    //Time of the last user activity.
    private Date lastActivityTime;
    private Timer timer;
    //Action to perform after user authenticates.
    private Runnable loginAction;

    /**
     * Gets the only instance of JLoginPane.
     *
     * @return the only instance of JLoginPane.
     */
    public static JLoginPane getInstance() {
        if (instance == null) {
            synchronized (JLoginPane.class) {
                if (instance == null) {
                    instance = new JLoginPane();
                }
            }
        }
        return instance;
    }

    /**
     * TimerTask implementation, which checks elapsed time since last activity.
     * If time exceeds SESSION_EXPIRE, then user is logged off.
     */
    class SessionExpireCheckTask extends TimerTask {

        /**
         * 30 * 60 * 1000 = 1,800,000 ms, so a session lasts 30 minutes after the last recorded
         * activity.
         */
        private static final int SESSION_EXPIRE = 30 * 60 * 1000;

        @Override
        public void run() {
            Date currentTime = Calendar.getInstance().getTime();
            // Elapsed milliseconds since the last updateLastActivityTime call. Because logOut
            // notifies without checking state, observers receive false on every check after
            // expiry, even when nobody is logged in.
            if (currentTime.getTime() - lastActivityTime.getTime() > SESSION_EXPIRE) {
                // logout
                logOut();
            }
        }
    }

    /**
     * No outer initialization - singleton class.
     */
    private JLoginPane() {
        // The first expiry check runs with zero delay and reads lastActivityTime, so it must be
        // set before the timer is scheduled.
        updateLastActivityTime();
        isLoggedIn = false;

        timer = new Timer();
        // The check runs every 60,000 ms, so logout happens between 30 and 31 minutes after the
        // last activity. The Timer thread runs logOut and its observers, not the Swing event
        // thread.
        timer.schedule(new SessionExpireCheckTask(), 0, 1 * 60 * 1000);
    }

    /**
     * Creates JXLoginPane, passes it to JXLoginFrame and displays the frame.
     */
    private void showLoginPanel() {
        // Hides the frame from an earlier login call so that two login frames are never shown at
        // once.
        if (loginFrame != null) {
            loginFrame.setVisible(false);
        }

        // These texts are put into UIManager before the JXLoginPane is created below so that the
        // new pane uses the localized strings.
        UIManager.put("JXLoginPane.loginString", ApplicationResourcesBundle.getText("tab.loginPane.label.login"));
        UIManager.put("JXLoginPane.cancelString", ApplicationResourcesBundle.getText("tab.loginPane.label.cancel"));
        UIManager.put("JXLoginPane.titleString", ApplicationResourcesBundle.getText("tab.loginPane.label.title"));
        UIManager.put("JXLoginPane.nameString", ApplicationResourcesBundle.getText("tab.loginPane.label.username"));
        UIManager.put("JXLoginPane.passwordString", ApplicationResourcesBundle.getText("tab.loginPane.label.password"));
        UIManager.put("JXLoginPane.cancelLogin", ApplicationResourcesBundle.getText("tab.loginPane.label.stop"));
        UIManager.put("JXLoginPane.pleaseWait", ApplicationResourcesBundle.getText("tab.loginPane.msg.verifycredentials"));
        UIManager.put("JXLoginPane.errorMessage", ApplicationResourcesBundle.getText("tab.loginPane.error.html.verifycredentials"));

        loginPane = new JXLoginPane(createLoginService());
        loginPane.setUserName(ApplicationResourcesBundle.getText("tab.loginPane.text.admin"));
        // The user name is fixed and cannot be edited, so only the password is entered.
        loginPane.setUserNameEnabled(false);

        loginPane.setBanner(ImageLoader.load(getClass(), "login.png"));
        loginFrame = JXLoginPane.showLoginFrame(loginPane);
        loginFrame.setIconImage(ImageLoader.load(getClass(),"xficon.png"));
        loginFrame.setVisible(true);
        loginFrame.setAlwaysOnTop(true);

        loginFrame.addWindowListener(
                new WindowAdapter() {
                    @Override
                    public void windowActivated(WindowEvent e) {
                        // While the login frame is active, the glass pane covers the main window
                        // and server state monitoring is paused. windowClosed undoes both.
                        JGlassPane.getInstance().show(null, true);
                        ServerStateMonitor.getInstance().setEnabled(false);
                        loginFrame.requestFocusInWindow();
                    }

                    @Override
                    public void windowClosed(WindowEvent e) {
                        // Observers are notified only when the logged-in state actually changes.
                        // setChanged must come before notifyObservers, otherwise Observable sends
                        // nothing.
                        boolean isLoginSuccessful = loginFrame.getStatus() == JXLoginPane.Status.SUCCEEDED;
                        if (isLoginSuccessful != isLoggedIn) {
                            setChanged();
                            isLoggedIn = isLoginSuccessful;
                            notifyObservers(isLoggedIn);
                        }
                        // The action runs whether login succeeded, failed or was cancelled, so the
                        // action itself must check isLogIn.
                        if (loginAction != null) {
                            loginAction.run();
                        }
                        JGlassPane.getInstance().setVisible(false);
                        ServerStateMonitor.getInstance().setEnabled(true);

                    }
                }
        );
    }

    /**
     * Returns information if user is authenticated.
     * @return information if user is authenticated.
     */
    public boolean isLogIn() {
        return isLoggedIn;
    }

    /**
     * Login attempt. If user is logged in, the action is performed immediately.
     * Otherwise, the login pane is displayed.
     * @param loginAction Action to perform if user has been logged in.
     */
    public void login(Runnable loginAction) {
        // Replaces any pending action, so only the most recent caller's action runs when the frame
        // closes.
        this.loginAction = loginAction;
        if (!isLoggedIn) {
            showLoginPanel();
        } else if (loginAction != null) {
            // When already logged in, the action runs at once on the caller's thread and no frame
            // is shown.
            loginAction.run();
        }
    }

    /**
     * User log off action.
     */
    public void logOut() {
        // Unlike windowClosed, this notifies even if the user was already logged out.
        isLoggedIn = false;
        setChanged();
        notifyObservers(isLoggedIn);
    }

    /**
     * Updated last activity time. If user does not log off before SESSION_EXPIRE time elapses,
     * the session expires.
     */
    public final void updateLastActivityTime() {
        // Called explicitly by the rest of the application, and also on construction. The session
        // expires 30 minutes after the last call.
        lastActivityTime = Calendar.getInstance().getTime();
    }
    
    /**
     * Creates LoginService which is used by JXLoginPane.
     * @return LoginService.
     */
    private LoginService createLoginService() {
        return new LoginService() {
            @Override   
            public boolean authenticate(String username, char[] password, String server) { 
                Gson gson = new Gson();
                
                try {
                    // Only the password is used; the user name and server arguments are ignored.
                    // The password is SHA1-hashed and sent as a hex checksum.
                    MessageDigest digest = MessageDigest.getInstance("SHA1"); 
                    byte[] dataBytes = new String(password).getBytes("UTF-8");
                    String checksum = bytesToHex(digest.digest(dataBytes));
                    
                    // The server reply is parsed as a JSON boolean that decides the login result.
                    return gson.fromJson(HttpPage.get(BrowserWindow.getServerAddress() + "?json=AreCredentialsValid&checksum=" + checksum), Boolean.class);
                } catch (UnsupportedEncodingException ex) {
                    Logger.getLogger(JLoginPane.class.getName()).log(Level.SEVERE, null, ex);
                } catch (NoSuchAlgorithmException ex) {
                    Logger.getLogger(JLoginPane.class.getName()).log(Level.SEVERE, null, ex);
                }      
                
                // Reached only when UTF-8 or SHA1 is unavailable, and authentication then fails.
                return false;
            }
        };
    }
    
    /**
     * Converts fully encoded password to hex.
     * @param   bytesArray Encoded password.
     * @return  Password in hex format.
     */
    private String bytesToHex(byte[] bytesArray) {
        String result = "";
        for(int i = 0; i < bytesArray.length; i++) {
            // Adding 0x100 forces three hex digits, and substring(1) keeps the last two, so each
            // byte gives exactly two digits. For example, 0x0A becomes 0x10A, then "10a", then
            // "0a". A 20-byte SHA1 digest gives 40 characters.
            result += Integer.toString((bytesArray[i] & 0xff) + 0x100, 16).substring(1);
        }
        
        return result;
    }
}
