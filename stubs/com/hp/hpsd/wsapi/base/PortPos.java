// Stand-in for HPE 3PAR WSAPI client library (com.hp.hpsd.wsapi), which no registry serves.
// A port position (node:slot:port) of the array.
package com.hp.hpsd.wsapi.base;

public class PortPos {
    public Integer node;
    public Integer slot;
    public Integer cardPort;
}
