// Stand-in for HPE 3PAR WSAPI client library (com.hp.hpsd.wsapi), which no registry serves.
// A Fibre Channel path of a host.
package com.hp.hpsd.wsapi.base;

public class FCpaths {
    public String wwn;
    public PortPos portPos;
    public String firmwareVersion;
    public String vendor;
    public String model;
    public String driverVersion;
    public Integer hostSpeed;
}
