// Stand-in for HPE 3PAR WSAPI client library (com.hp.hpsd.wsapi), which no registry serves.
// A virtual volume (GET /api/v1/volumes), with the WSAPI's numeric codes for provisioning type,
// copy type and state.
package com.hp.hpsd.wsapi.base;

public class Volume {

    /** WSAPI provisioningType: 1 FULL, 2 TPVV, 3 SNP, 4 PEER, 5 UNKNOWN, 6 TDVV, 7 DDS. */
    public static class ProvType {
        public static final int FULL = 1;
        public static final int TPVV = 2;
        public static final int SNP = 3;
        public static final int PEER = 4;
        public static final int UNKNOWN = 5;
        public static final int TDVV = 6;
        public static final int DDS = 7;

        private static final String[] NAMES = {null, "FULL", "TPVV", "SNP", "PEER", "UNKNOWN", "TDVV", "DDS"};

        public static String toString(Integer code) {
            return code == null || code < 1 || code >= NAMES.length ? "UNKNOWN" : NAMES[code];
        }
    }

    /** WSAPI copyType: 1 BASE, 2 PHYSICAL_COPY, 3 VIRTUAL_COPY. */
    public static class CopyType {
        public static final int BASE = 1;
        public static final int PHYSICAL_COPY = 2;
        public static final int VIRTUAL_COPY = 3;

        private static final String[] NAMES = {null, "BASE", "PHYSICAL_COPY", "VIRTUAL_COPY"};

        public static String toString(Integer code) {
            return code == null || code < 1 || code >= NAMES.length ? "BASE" : NAMES[code];
        }
    }

    /** WSAPI state: 1 NORMAL, 2 DEGRADED, 3 FAILED, 99 UNKNOWN. */
    public static class State {
        public static final int NORMAL = 1;
        public static final int DEGRADED = 2;
        public static final int FAILED = 3;
        public static final int UNKNOWN = 99;

        public static String toString(Integer code) {
            if (code == null) {
                return "UNKNOWN";
            }
            return switch (code) {
                case NORMAL -> "NORMAL";
                case DEGRADED -> "DEGRADED";
                case FAILED -> "FAILED";
                default -> "UNKNOWN";
            };
        }
    }

    public static class Space {
        public Long reservedMiB;
        public Long rawReservedMiB;
        public Long usedMiB;
        public Long freeMiB;
    }

    public static class Policies {
        public Boolean staleSS;
        public Boolean oneHost;
        public Boolean zeroDetect;
        public Boolean system;
        public Boolean caching;
    }

    public static class Properties {
        public Integer id;
        public String name;
        public String uuid;
        public String domain;
        public Integer provisioningType;
        public Integer copyType;
        public String copyOf;
        public Integer baseId;
        public Boolean readOnly;
        public Integer state;
        public Integer[] failedStates;
        public Integer[] degradedStates;
        public Integer[] additionalStates;
        public Space adminSpace;
        public Space snapshotSpace;
        public Space userSpace;
        public Integer sizeMiB;
        public Integer parentId;
        public Integer roChildId;
        public Integer physParentId;
        public String wwn;
        public Long creationTimeSec;
        public String creationTime8601;
        public Long expirationTimeSec;
        public String expirationTime8601;
        public Long retentionTimeSec;
        public String retentionTime8601;
        public Policies policies;
        public String userCPG;
        public String snapCPG;
        public String comment;
        public Integer usrSpcAllocWarningPct;
        public Integer usrSpcAllocLimitPct;
        public Integer ssSpcAllocWarningPct;
        public Integer ssSpcAllocLimitPct;
    }
}
