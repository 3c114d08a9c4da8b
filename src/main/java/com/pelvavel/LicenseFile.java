package com.pelvavel;

/** Class representing file on server */
class LicenseFile {

    /**
     * Boxed Boolean, so the value may be null.
     */
    public String filename;
    public Boolean action;
}
