/*
 * Public fields naming a feature, its version and its license total.
 */
package com.pelvavel;

class Feature {

    public String feature;
    public String version;
    public Integer totalLicenses; // -1 = unlimited
}
