/*
 * Lets a file chooser list only .lic files, matched in any letter case, with a bundle-supplied
 * description.
 */
package com.pelvavel.components;

import com.pelvavel.ApplicationResourcesBundle;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter of the *.lic files
 */
public class LicFileFilter extends FileFilter {

    @Override
    public boolean accept(File pathname) {
        // Directories must pass too, or the chooser could not browse into folders.
        return pathname.getName().toLowerCase().endsWith(".lic") || pathname.isDirectory();
    }

    @Override
    public String getDescription() {
        return ApplicationResourcesBundle.getText("filter.licfile.desc");
    }
}
