/*
 * Provides one shared translucent overlay panel that holds a centered busy indicator and can paint
 * a red message over a gray veil. show stores the message, sets whether the indicator is visible
 * and then makes the pane visible, which also requests keyboard focus. The pane registers empty
 * mouse and key handlers on itself, so while shown it receives those events instead of the
 * components beneath it.
 */
package com.pelvavel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;

import org.jdesktop.swingx.JXBusyLabel;
import org.jdesktop.swingx.painter.BusyPainter;

class JGlassPane extends JPanel implements MouseListener, KeyListener {

    private static volatile JGlassPane instance = null;
    private String message;

    JXBusyLabel progressIndicator;

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * pane, and the lock ensures only one pane is created.
     */
    public static JGlassPane getInstance() {
        if (instance == null) {
            synchronized (JGlassPane.class) {
                if (instance == null) {
                    instance = new JGlassPane();
                }
            }
        }
        return instance;
    }

    private JGlassPane() {
        // With a single unconstrained child, GridBagLayout centers the busy indicator.
        setLayout(new GridBagLayout());
        message = "";
        progressIndicator = createProgressIndicator();
        progressIndicator.setBusy(true);
        add(progressIndicator);
        setOpaque(false);

        addMouseListener(this);
        addKeyListener(this);

    }

    private JXBusyLabel createProgressIndicator() {
        JXBusyLabel indicator = new JXBusyLabel();
        BusyPainter painter = new BusyPainter();
        painter.setBaseColor(new Color(170, 170, 170));
        painter.setHighlightColor(new Color(50, 50, 50));
        indicator.setBusyPainter(painter);
        return indicator;
    }

    public void show(String message, boolean isIndicatorVisible) {
        // A null message keeps the previous one, so show(null, flag) only changes indicator
        // visibility.
        if (message != null)
            this.message = message;
        progressIndicator.setVisible(isIndicatorVisible);
        repaint();
        setVisible(true);
    }

    @Override
    public void setVisible(boolean isVisible) {
        super.setVisible(isVisible);
        if (isVisible)
            requestFocusInWindow();
    }

    @Override
    public boolean isManagingFocus() {
        return true;
    }

    @Override
    protected void paintComponent(Graphics g) {
        // An empty message paints nothing, leaving the pane transparent except for the indicator.
        if (!message.isEmpty()) {
            g.setColor(new Color(0.6f, 0.6f, 0.6f, 0.6f));
            g.fillRect(0, 0, getWidth(), getHeight());
            Graphics2D g2 = (Graphics2D) g;
            Font font = new Font("Tahoma", Font.BOLD, 24);

            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setFont(font);
            g2.setColor(new Color(0.8f, 0.0f, 0.0f, 0.6f));
            // x assumes about 12 pixels per character to center the text: with a width of 800 and
            // a 10-character message, x = 400 - 60 = 340. The baseline sits 30 pixels above the
            // middle.
            g2.drawString(
                    message,
                    getWidth() / 2 - message.length() * 6,
                    getHeight() / 2 - 30);
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {

    }

    @Override
    public void mousePressed(MouseEvent e) {

    }

    @Override
    public void mouseReleased(MouseEvent e) {

    }

    @Override
    public void mouseEntered(MouseEvent e) {

    }

    @Override
    public void mouseExited(MouseEvent e) {

    }

    @Override
    public void keyTyped(KeyEvent e) {

    }

    @Override
    public void keyPressed(KeyEvent e) {

    }

    @Override
    public void keyReleased(KeyEvent e) {

    }
}
