/*
 * A JLabel made opaque so its white background is actually painted.
 */
package com.pelvavel;

class JBottomBanner extends javax.swing.JLabel {

    JBottomBanner() {
        setOpaque(true);
        setBackground(java.awt.Color.white);
    }
}
