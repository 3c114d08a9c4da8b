/*
 * One usage sample: a timestamp with counts of used licenses and denials.
 */
package com.pelvavel;

class LicenseUsage {

    public int timestamp;
    public int used;
    public int denials;
}
