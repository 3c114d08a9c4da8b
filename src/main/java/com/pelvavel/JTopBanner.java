/*
 * Paints a banner with a stretched background image, one image at the left edge and one at the
 * right, and makes the area from the right image to the panel's right edge clickable. Both the
 * mouse handlers and paint use getRightImgXPos, so the clickable area matches where the right
 * image is drawn. The no-argument constructor only sets a layout and leaves every image null.
 */
package com.pelvavel;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.GroupLayout;
import javax.swing.JPanel;

public class JTopBanner extends JPanel {

    /**
     * Each of these is checked for null in paint before it is drawn.
     */
    Image leftImg, rightImg, backgroundImg;

    /**
     * Creates new form JTopBanner
     */
    public JTopBanner() {
        initComponents();
    }

    public JTopBanner(String left, String right, String background) {

        leftImg = ImageLoader.load(this.getClass(), left);
        rightImg = ImageLoader.load(this.getClass(), right);
        backgroundImg = ImageLoader.load(this.getClass(), background);

        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                // The hand cursor shows only strictly inside the panel's height and to the right
                // of the right image's left edge.
                if (e.getY() > 0 && e.getY() < getHeight() && e.getX() > getRightImgXPos() && e.getX() < getWidth())
                    setCursor(new Cursor(Cursor.HAND_CURSOR));
                else
                    setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent e) {
                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // The click region is the same as in mouseMoved; it opens the address read from
                // the resource bundle.
                if (e.getY() > 0 && e.getY() < getHeight() && e.getX() > getRightImgXPos() && e.getX() < getWidth())
                    BrowserWindow.open(ApplicationResourcesBundle.getText("x-formation.website"));
            }
        });
    }

    protected int getRightImgXPos() {
        // Right-aligns the right image, but its left edge never goes below 800 minus its width.
        // With a 200-pixel image, a 1000-pixel panel gives 800, and a 600-pixel panel also gives
        // 600, so the image is partly cut off.
        return Math.max(getWidth() - rightImg.getWidth(this), 800 - rightImg.getWidth(this));
    }

    @Override
    public void update(Graphics g) {
        paint(g);
    }

    @Override
    public void paint(Graphics g) {
        g.clearRect(0, 0, getWidth(), getHeight());

        if (backgroundImg != null) {
            BufferedImage newImg = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);

            // The width is scaled to at least 800 pixels, the same minimum used by
            // getRightImgXPos, and the height to the panel. A 100×10 image in a 1000×55 panel gets
            // factors 10 and 5.5. The cast below requires a BufferedImage.
            AffineTransform at = AffineTransform.getScaleInstance(Math.max(getWidth(), 800) / (double) backgroundImg.getWidth(this), (double) getHeight() / backgroundImg.getHeight(this));
            newImg.createGraphics().drawRenderedImage((BufferedImage) backgroundImg, at);
            g.drawImage(newImg, 0, 0, this);
        }

        if (leftImg != null)
            g.drawImage(leftImg, 0, 0, this);

        if (rightImg != null)
            g.drawImage(rightImg, getRightImgXPos(), 0, this);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 722, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 93, Short.MAX_VALUE)
        );
    }
}
