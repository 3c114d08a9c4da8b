/*
 * Public fields holding one hostid's type, value and description text.
 */
package com.pelvavel;

class Hostid {

    public String type;
    public String value;
    public String description;
}
