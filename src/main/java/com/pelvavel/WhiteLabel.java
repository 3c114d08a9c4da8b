package com.pelvavel;

class WhiteLabel extends javax.swing.JLabel {

    WhiteLabel() {
        setOpaque(true);
        setBackground(java.awt.Color.white);
    }
}
