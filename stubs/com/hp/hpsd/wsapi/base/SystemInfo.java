// Stand-in for HPE 3PAR WSAPI client library (com.hp.hpsd.wsapi), which no registry serves.
// The storage system (GET /api/v1/system).
package com.hp.hpsd.wsapi.base;

public class SystemInfo {

    public static class Properties {
        public Integer id;
        public String name;
        public String IPv4Addr;
        public String IPv6Addr;
        public String model;
        public String serialNumber;
        public String systemVersion;
        public Integer totalNodes;
        public Integer masterNode;
        public Integer[] onlineNodes;
        public Integer[] clusterNodes;
        public Integer chunkletSizeMiB;
        public Long totalCapacityMiB;
        public Long allocatedCapacityMiB;
        public Long freeCapacityMiB;
        public Long failedCapacityMiB;
        public String location;
        public String owner;
        public String contact;
        public String comment;
        public String timeZone;
    }
}
