/*
 * Server status requested through GetServerStatus; every field is boxed, so each may be null.
 */
package com.pelvavel;

class Status {

    public String[] ipAddresses;
    public String hostname;
    public Integer port;
    public Integer uptime;
    public Boolean isHalEnabled;
    public Integer users;
    public Integer licenses;
    public String version;
    public String platform;
    public String machineType;
    public Boolean isExtLogEnabled;
    public String username;
}
