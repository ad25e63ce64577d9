// Stand-in for HPE 3PAR WSAPI client library (com.hp.hpsd.wsapi), which no registry serves.
// An iSCSI path of a host.
package com.hp.hpsd.wsapi.base;

public class iSCSIpaths {
    public String name;
    public PortPos portPos;
    public String IPAddr;
    public String firmwareVersion;
    public String vendor;
    public String model;
    public String driverVersion;
    public Integer hostSpeed;
}
