/*
 * Reads an image resource found through the given class with ImageIO; a read failure is logged and
 * null is returned instead.
 */
package com.pelvavel;

import java.awt.Image;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Loads the images kept beside the classes
 */
public class ImageLoader {

    public static Image load(Class c, String name) {
        try {
            // A name without a leading slash is looked up in the package of the given class.
            return ImageIO.read(c.getResource(name));
        } catch (IOException ex) {
            Logger.getLogger(ImageLoader.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }
}
