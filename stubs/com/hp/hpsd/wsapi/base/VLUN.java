// Stand-in for HPE 3PAR WSAPI client library (com.hp.hpsd.wsapi), which no registry serves.
// A VLUN: a volume exported to a host under a LUN (GET/POST /api/v1/vluns).
package com.hp.hpsd.wsapi.base;

public class VLUN {

    public static class Properties {
        public Integer lun;
        public String volumeName;
        public String hostname;
        public String remoteName;
        public PortPos portPos;
        public Integer type;
        public String volumeWWN;
        public Integer multipathing;
        public Integer failedPathPol;
        public Integer failedPathInterval;
        public String hostDeviceName;
        public Boolean active;
    }
}
