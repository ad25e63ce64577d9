// Stand-in for HPE 3PAR WSAPI client library (com.hp.hpsd.wsapi), which no registry serves.
// A host defined on the array (GET /api/v1/hosts).
package com.hp.hpsd.wsapi.base;

public class Host {

    public static class Descriptors {
        public String location;
        public String IPAddr;
        public String os;
        public String model;
        public String contact;
        public String comment;
    }

    public static class Properties {
        public Integer id;
        public String name;
        public String domain;
        public Descriptors descriptors;
        public FCpaths[] FCPaths;
        public iSCSIpaths[] iSCSIPaths;
        public Integer persona;
        public Boolean initiatorChapEnabled;
        public String initiatorChapName;
        public Boolean targetChapEnabled;
        public String targetChapName;
    }
}
