/*
 * Plain holder of one activation key's text, time, status and action flag.
 */
package com.pelvavel;

class ActivationKey {

    public String activationKey;
    public String activationTime;
    public String activationStatus;
    public Boolean action;
}
