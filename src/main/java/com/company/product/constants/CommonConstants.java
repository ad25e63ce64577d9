package com.company.product.constants;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Time;
import java.util.List;

/**
 * Constants and small enums shared by the whole server. Enums stored in the database by ordinal
 * (HvType, REPLACEMENT_TRANSPORTER_MODE, PLATFORM, ...) keep their constant order.
 */
public final class CommonConstants {

    private CommonConstants() {
    }

    /** Size, count or time that is not known. */
    public static final int NO_DATA = -1;

    public static final Long[] EMPTY_LONG = new Long[0];

    public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

    /** Top of the 0..10000 progress scale (hundredths of a percent). */
    public static final int PROGRESS_10000 = 10000;

    /** Progress a site recovery action item reports when it starts. */
    public static final int SITE_RECOVERY_PROGRESS_START = 100;

    /** Default data block size of a job, in KB. */
    public static final int DEFAULT_BLOCK_SIZE = 1024;

    /** Seconds a modern transporter may stay idle before it is stopped. */
    public static final int MODERN_TRANSPORTER_IDLE_TIMEOUT = 600;

    /** Minutes the master waits for a remote tenant to deliver collected data. */
    public static final int TENANT_DATA_COLLECT_REMOTE_MAX_WAIT_TIME = 10;

    /** Window of the hourly database backup. */
    public static final Time DATABASE_BACKUP_TIME_START = Time.valueOf("00:00:00");
    public static final Time DATABASE_BACKUP_TIME_END = Time.valueOf("06:00:00");

    /**
     * Days before expiry on which a certificate expiration warning is raised. The first element is
     * the widest window.
     */
    public static final List<Long> SSL_CERTIFICATE_EXPIRATION_WARNING_DAYS = List.of(30L, 14L, 7L, 3L, 2L, 1L);

    /** Plugin factory of the maker's plugin library (production mode). */
    public static final Class<?> defaultPluginFactory = loadOptional("com.company.product.plugin.DefaultPluginFactory");

    /** The project's own emulated plugins, used outside production mode. */
    public static final Class<?> defaultDebugPluginFactory = loadOptional("com.company.product.emulation.plugin.EmulationPluginFactory");

    private static Class<?> loadOptional(String name) {
        try {
            return Class.forName(name, false, CommonConstants.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            return Missing.class;
        }
    }

    /** Stands for a plugin factory class that is not on the class path; creating it fails. */
    private static final class Missing {
        private Missing() {
            throw new IllegalStateException("plugin factory is not available");
        }
    }

    public enum HvType {
        VMWARE("VMWARE"),
        PHYSICAL("PHYSICAL"),
        HYPERV("HYPERV"),
        AWS("AWS"),
        NONE("NONE"),
        NUTANIX("NUTANIX"),
        VCLOUD("VCLOUD"),
        OFFICE365("OFFICE365"),
        ORACLERMAN("ORACLERMAN"),
        NAS("NAS"),
        PROXMOX("PROXMOX"),
        HPE3PAR("HPE3PAR"),
        HPE_NIMBLE("HPE_NIMBLE"),
        NETAPP("NETAPP"),
        AZURE("AZURE"),
        WASABI("WASABI"),
        S3_COMPATIBLE("S3_COMPATIBLE"),
        BACKBLAZE("BACKBLAZE");

        private final String value;

        HvType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return value;
        }

        public boolean equals(String val) {
            return value.equals(val);
        }

        /** Matches on the value string; null when nothing matches. */
        public static HvType getByValue(String value) {
            for (HvType t : values()) {
                if (t.value.equals(value)) {
                    return t;
                }
            }
            return null;
        }
    }

    public enum JobType {
        BACKUP, REPLICATION, BACKUP_COPY, RECOVERY_VMS, RECOVERY_ORACLE_DATABASE, RECOVERY_VMS_FROM_TAPE, RECOVERY_BACKUPS_FROM_TAPE,
        REPLICA_FAILOVER, REPLICA_FAILBACK, SITE_RECOVERY, REAL_TIME_REPLICATION, REAL_TIME_REPLICA_FAILOVER, FLASH_BOOT, FILE_LEVEL
    }

    public enum JOB_MESSAGE {
        DISCARD, STOP, PAUSE, RESUME
    }

    public enum CREDENTIAL_TYPE {
        PASSWORD, PRIVATE_KEY
    }

    public enum CONFIRM_REASON {
        REUSE_TRANSPORTER, REUSE_PHYSICAL_AGENT, UPGRADE_PHYSICAL_AGENT_TO_TRANSPORTER
    }

    public enum DATABASE_TYPE {
        INTERNAL, POSTGRESQL
    }

    public enum REPLACEMENT_TRANSPORTER_MODE {
        AUTOMATIC, MANUAL, DISABLED
    }

    public enum PLATFORM {
        WINDOWS, LINUX
    }

    public enum StorageSnapshotDeviceType {
        HPE3PAR, HPE_NIMBLE, NETAPP
    }

    public enum TARGET_TAPE_STORAGE {
        TAPE_DEVICE, TAPE_MEDIA_POOL
    }

    public enum QUEUE_CERTIFICATE_TYPE {
        SELF_SIGNED, NEW_CERTIFICATE
    }

    public enum VO_PROCESSING_TYPE {
        DEFAULT, ALTERNATIVE
    }

    public enum EMAIL_AUTHENTICATION_METHOD {
        SMTP_TRADITIONAL, GMAIL_OAUTH2, MICROSOFT365_OAUTH2
    }

    public enum SMTP_CONNECTION_ENCRYPTION {
        NONE, SSL_REQUIRED, TLS_REQUIRED
    }

    public enum SMTP_LOCAL_HOST_MODE {
        DEFAULT, DNS, CUSTOM
    }

    public enum SMTP_TLS_VERSION {
        DEFAULT, TLS10, TLS11, TLS12, TLS13
    }

    public enum O365_MAILBOX_API_TYPE {
        EWS_API, MS_GRAPH_API
    }

    public enum MAP_NEW_SOURCE_ITEM_SCOPE {
        DEFAULT_LOCATION, DEFAULT_TRANSPORTER_LOCATIONS, ALL_LOCATIONS
    }

    public enum PROXMOX_API_BEHAVIOR {
        NORMAL, ROOT
    }

    public enum SETTINGS_SOURCE {
        CURRENT_TENANT, MASTER_TENANT
    }

    public enum SNAPSHOTS_EXIST_BEHAVIOR {
        CLEAN_UP, FAIL, IGNORE
    }

    public enum TRANSPORTER_VARIATION_MODE {
        PERCENTAGE, ABSOLUTE
    }

    public enum VIRTUAL_CONTAINER_ID {
        POLICY(1L);

        private final long value;

        VIRTUAL_CONTAINER_ID(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }
    }

    /** Date patterns of notification texts. */
    public enum DATE_FORMAT {
        FORMAT1("yyyy-MM-dd"),
        FORMAT2("dd.MM.yyyy"),
        FORMAT3("MM/dd/yyyy"),
        FORMAT4("yyyy-MM-dd HH:mm"),
        FORMAT5("yyyy-MM-dd HH:mm:ss"),
        FORMAT6("dd MMM yyyy"),
        FORMAT7("dd MMM yyyy, HH:mm");

        private final String pattern;

        DATE_FORMAT(String pattern) {
            this.pattern = pattern;
        }

        public String getPattern() {
            return pattern;
        }

        @Override
        public String toString() {
            return pattern;
        }
    }

    public enum CLOCK_FORMAT {
        CLOCK_12_HOUR, CLOCK_24_HOUR
    }

    public enum SHORT_DATE_FORMAT {
        DATESHORT1, DATESHORT2, DATESHORT3, DATESHORT4, DATESHORT5
    }

    public enum LONG_DATE_FORMAT {
        DATELONG1, DATELONG2, DATELONG3
    }

    public enum FIRST_DAY_OF_WEEK {
        SUNDAY, MONDAY
    }

    public enum DECIMAL_SYMBOL {
        DOT, COMMA
    }
}
