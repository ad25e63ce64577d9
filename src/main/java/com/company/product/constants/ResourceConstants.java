package com.company.product.constants;

import com.company.product.services.core.model.HasTypeId;

/**
 * Types of the server's own resources (not hypervisor objects): repositories, jobs, tape devices,
 * tenants, ... Each type carries the value string it is stored and referenced as.
 */
public final class ResourceConstants {

    private ResourceConstants() {
    }

    public enum TYPE implements HasTypeId {
        UNKNOWN("UNKNOWN"),
        BACKUP_REPOSITORY("BACKUP_REPOSITORY"),
        BACKUP_OBJECT("BACKUP_OBJECT"),
        SAVEPOINT("SAVEPOINT"),
        SAVEPOINT_DISK("SAVEPOINT_DISK"),
        SAVEPOINT_NIC("SAVEPOINT_NIC"),
        JOB("JOB"),
        JOB_OBJECT("JOB_OBJECT"),
        CHILD_JOB_OBJECT("CHILD_JOB_OBJECT"),
        GROUP("GROUP"),
        TRANSPORTER("TRANSPORTER"),
        AGENT("AGENT"),
        TENANT("TENANT"),
        USER("USER"),
        TAPE_LIBRARY("TAPE_LIBRARY"),
        TAPE_STANDALONE_DRIVE("TAPE_STANDALONE_DRIVE"),
        TAPE_CARTRIDGE("TAPE_CARTRIDGE"),
        TAPE_MEDIA_POOL("TAPE_MEDIA_POOL"),
        TAPE_LIBRARY_DRIVE("TAPE_LIBRARY_DRIVE"),
        TAPE_LIBRARY_SLOT("TAPE_LIBRARY_SLOT"),
        TAPE_LIBRARY_CHANGER("TAPE_LIBRARY_CHANGER"),
        VIRTUAL_CONTAINER("VIRTUAL_CONTAINER"),
        VDISK("VDISK"),
        VNIC("VNIC"),
        SUPPORT_BUNDLE("SUPPORT_BUNDLE"),
        CREDENTIAL("CREDENTIAL"),
        RE_IP_RULE("RE_IP_RULE");

        private final String value;

        TYPE(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

        @Override
        public String getValue() {
            return value;
        }

        public boolean equals(String val) {
            return value.equals(val);
        }

        /** Matches on the value string; null when nothing matches (null included). */
        public static TYPE getByValue(String t) {
            for (TYPE val : TYPE.values()) {
                if (val.getValue().equals(t)) {
                    return val;
                }
            }
            return null;
        }

        /** The String.hashCode of the value, widened to long: the same on every run. */
        @Override
        public Long getTypeUuid() {
            return (long) value.hashCode();
        }

        @Override
        public String getTypeName() {
            return name();
        }
    }
}
