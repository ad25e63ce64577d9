package com.company.product.api.constants;

/**
 * Enums and constants of the public API (the DTOs of the RPC facades). Model enums are converted
 * to these by constant name, so each mirrors the constants of its model enum.
 */
public final class ApiConstants {

    private ApiConstants() {
    }

    /** Built-in OAuth app registrations; empty unless the installation configures them. */
    public static final String OAUTH_GOOGLE_CLIENT_ID = System.getProperty("oauth.google.client.id", "");
    public static final String OAUTH_GOOGLE_CLIENT_SECRET = System.getProperty("oauth.google.client.secret", "");
    public static final String OAUTH_MICROSOFT365_TENANT_ID = System.getProperty("oauth.microsoft365.tenant.id", "common");
    public static final String OAUTH_MICROSOFT365_CLIENT_ID = System.getProperty("oauth.microsoft365.client.id", "");
    public static final String OAUTH_MICROSOFT365_CLIENT_SECRET = System.getProperty("oauth.microsoft365.client.secret", "");

    /** SMTP endpoints used with OAuth2 sign-in. */
    public static final String SMTP_SERVER_GOOGLE_OAUTH2 = "smtp.gmail.com";
    public static final int SMTP_PORT_GOOGLE_OAUTH2 = 587;
    public static final String SMTP_SERVER_MICROSOFT365_OAUTH2 = "smtp.office365.com";
    public static final int SMTP_PORT_MICROSOFT365_OAUTH2 = 587;

    /** Hypervisor types; stored by ordinal, so the order must not change. */
    public enum HvType {
        VMWARE, PHYSICAL, HYPERV, AWS, NONE, NUTANIX, VCLOUD, OFFICE365, ORACLERMAN, NAS, PROXMOX, HPE3PAR, HPE_NIMBLE, NETAPP, AZURE, WASABI, S3_COMPATIBLE, BACKBLAZE;

        /** Null when no constant has this name. */
        public static HvType getByName(String name) {
            for (HvType t : values()) {
                if (t.name().equals(name)) {
                    return t;
                }
            }
            return null;
        }
    }

    public enum ACTIVITY_ENCODING {
        DEFAULT, ALTERNATIVE
    }

    public enum ACTIVITY_INITIATOR {
        SYSTEM, USER, SCHEDULE
    }

    public enum ACTIVITY_RECOVERY_TYPE {
        DOWNLOAD, FORWARD, SOURCE_SQL, SOURCE_FILE, DISK_MOUNT, SOURCE_OFFICE365, SOURCE_MSAD, SOURCE_EXCHANGE, EXPORT_TO_SHARE, SOURCE_NAS, SOURCE_FILE_LEVEL, OFFICE365
    }

    public enum ACTIVITY_STATUS {
        RUNNING, SUCCEEDED, FAILED, STOPPED, WARNING
    }

    public enum ACTIVITY_TYPE {
        JOB, RECOVERY, TAPE, SELF_BACKUP, REPOSITORY_MAINTENANCE
    }

    public enum AWS_DI_TYPE {
        NORMAL, US_GOVCLOUD, CHINA_BEIJING
    }

    public enum AWS_TYPE {
        AWS_DISCOVERY_ITEM, AWS_EC2INSTANCE, AWS_AMI, AWS_BUCKET
    }

    public enum AZURE_STORAGE_ACCOUNT_TYPE {
        STANDARD, PREMIUM
    }

    public enum BACKUP_OBJECT_SOURCE_TYPE {
        VM, DISK, FILE_SYSTEM, APPLICATION, MAILBOX, ONE_DRIVE, SHARE_POINT, TEAM, DATABASE, FILE_SHARE
    }

    public enum BACKUP_REPOSITORY_OPERATION {
        SELF_HEAL, SPACE_RECLAIM, VERIFY_BACKUPS, REPAIR, MIGRATE, DETACH, DELETE
    }

    public enum BACKUP_TYPE {
        FULL, INCREMENTAL, UNKNOWN
    }

    public enum BRANDING_RESIZE_TYPE {
        NONE, FIT, FILL
    }

    public enum CALENDAR_EVENT_LAST_RUN_STATUS {
        SUCCEEDED, FAILED, STOPPED, WARNING, RUNNING
    }

    public enum CHECK_STATE {
        NOT_CHECKED, CHECKING, SUCCEEDED, FAILED
    }

    public enum CLIENT_NAME {
        WEB, CLI, API
    }

    public enum COMPRESSION {
        DISABLED, FAST, BEST
    }

    public enum CREDENTIAL_TYPE {
        PASSWORD, PRIVATE_KEY
    }

    public enum CUSTOM_KEEP_SAVEPOINT_TYPE {
        DAYS, WEEKS, MONTHS, YEARS, FOREVER
    }

    public enum DISCOVERY_ITEM_CHANGE_STATUS {
        NONE, CREATE_PENDING, CHANGE_PENDING
    }

    public enum DISCOVERY_ITEM_STATUS {
        NONE, UPDATING
    }

    public enum DISCOVERY_ITEM_TRANSPORTER_CONFIRM_REASON {
        REUSE_TRANSPORTER, REUSE_PHYSICAL_AGENT, UPGRADE_PHYSICAL_AGENT_TO_TRANSPORTER
    }

    public enum EMAIL_AUTHENTICATION_METHOD {
        SMTP_TRADITIONAL, GMAIL_OAUTH2, MICROSOFT365_OAUTH2
    }

    public enum EXPERT_AUTOMATION_WORKFLOW_TRIGGER_CONDITION {
        NONE, JOB_FINISHED, JOB_SUCCEEDED, JOB_STOPPED, JOB_FAILED
    }

    public enum EXPORT_TYPE {
        PDF, CSV, HTML
    }

    public enum GLOBAL_SEARCH_CATEGORY {
        INVENTORY, SAVEPOINT, FILE, JOB, REPOSITORY
    }

    public enum HPE_NIMBLE_DEVICE_TYPE {
        HPE_NIMBLE, HPE_ALLETRA_5000_6000, UNKNOWN
    }

    public enum HYPERV_TYPE {
        HYPERV_DISCOVERY_ITEM, HYPERV_CLUSTER, HYPERV_HOST, HYPERV_VM
    }

    public enum IMPORT_EXPIRED_RECOVERY_POINT_ACTION {
        DELETE, KEEP_FOREVER, KEEP_ORIGINAL
    }

    public enum INVENTORY_PATH_TYPE {
        VIRTUAL, PHYSICAL
    }

    public enum INVENTORY_VIEW_TYPE {
        TENANT_INVENTORY_TREE, MONITORING_INVENTORY_TREE_VIEW, VMWARE_HOSTS_CLUSTERS, VMWARE_VMS_TEMPLATES, VMWARE_VMS_TEMPLATES_LU, VMWARE_DATASTORES, VMWARE_NETWORKS, HYPERV_HOSTS_CLUSTERS, HYPERV_NETWORKS, PHYSICAL_MACHINES, AWS_ENVIRONMENT, AWS_ENVIRONMENT_LU, AWS_ENVIRONMENT_NETWORK, AWS_NETWORKS_TREE, AZURE_BLOB_ENVIRONMENT, WASABI_ENVIRONMENT, NAS_ENVIRONMENT, NUTANIX_CLUSTER, NUTANIX_VIRTUAL_ENVIRONMENT, NUTANIX_VIRTUAL_ENVIRONMENT_LU, NUTANIX_NETWORKS_TREE, ORACLERMAN_ENVIRONMENT, OFFICE365_ENVIRONMENT, PROXMOX_ENVIRONMENT, VCLOUD_ENVIRONMENT
    }

    public enum JOB_EDITOR_ACTION {
        CREATE, EDIT, COPY
    }

    public enum JOB_OBJECT_POWER_STATE {
        POWERED_ON, POWERED_OFF, SUSPENDED, UNKNOWN
    }

    public enum JOB_OBJECT_STATE {
        WAITING, RUNNING, SUCCEEDED, FAILED, STOPPED, SKIPPED
    }

    public enum JOB_TYPE {
        BACKUP, REPLICATION, BACKUP_COPY, SITE_RECOVERY
    }

    public enum LOCK_REASON {
        JOB, RECOVERY, MAINTENANCE, DISCOVERY, TAPE, OTHER
    }

    public enum MAPPED_COMPONENT_TYPE {
        MAPPED_NETWORKS, MAPPED_STORAGES
    }

    public enum MONITORING_ALERT_STATE {
        ENABLED, DISABLED
    }

    public enum NAS_CONNECTION_TYPE {
        SMB, NFS
    }

    public enum NAS_TYPE {
        NAS_DISCOVERY_ITEM, FILE_SHARE
    }

    public enum NETWORK_MAPPING_NETWORK_TYPE {
        NETWORK, ISOLATED_NETWORK, NOT_CONNECT
    }

    public enum OFFICE365_AUTH_TYPE {
        SECRET, CERTIFICATE
    }

    public enum OFFICE365_DISCOVERY_SERVICE {
        EXCHANGE, ONE_DRIVE, SHARE_POINT, TEAMS
    }

    public enum OFFICE365_TYPE {
        OFFICE365_DISCOVERY_ITEM, OFFICE365_EXCHANGE_MAILBOX, OFFICE365_ONE_DRIVE, OFFICE365_SHARE_POINT, OFFICE365_TEAM
    }

    public enum PROXMOX_TYPE {
        PROXMOX_DISCOVERY_ITEM, PROXMOX_CLUSTER, PROXMOX_HOST, PROXMOX_VM
    }

    public enum RECOVERY_APP_TYPE {
        EXCHANGE, ONE_DRIVE, SHARE_POINT, TEAMS
    }

    public enum RECOVERY_LIST_FILTER {
        ALL, FOLDERS, ITEMS
    }

    public enum RECOVERY_LIST_MODE {
        FLAT, TREE
    }

    public enum RECOVERY_SESSION_STATE {
        CREATED, ACTIVE, CLOSED, FAILED
    }

    public enum REPOSITORY_CAPABILITY_TYPE {
        GENERIC, FEDERATED_REPOSITORY_SUPPORT
    }

    public enum REPOSITORY_DATA_STORAGE_TYPE {
        FOREVER_INCREMENTAL, INCREMENTAL_WITH_FULL_BACKUPS, SAAS_REPOSITORY
    }

    public enum REPOSITORY_IMPORT_STATE {
        REFRESHING, AWAITING_CONFIRMATION, APPLYING, COMPLETED, FAILED, APPLY_FAILED, CANCELLED
    }

    public enum RESET_EMAIL_SETTINGS_DISABLE_REASON {
        NOT_CONFIGURED, TWO_FA_ENABLED
    }

    public enum SAVEPOINT_PROTECTED_POLICY {
        NONE, PROTECT_FOREVER, PROTECT_UNTIL
    }

    public enum SAVEPOINT_TYPE {
        FULL, INCREMENTAL
    }

    public enum SMTP_CONNECTION_ENCRYPTION {
        NONE, SSL_REQUIRED, TLS_REQUIRED
    }

    public enum STATE {
        OK, WARNING, ERROR, INACCESSIBLE
    }

    public enum TAPE_COMPRESSION {
        DISABLED, ENABLED
    }

    public enum TAPE_DEVICE_TYPE {
        TAPE_LIBRARY, TAPE_STANDALONE_DRIVE
    }

    public enum TAPE_ERASE_TYPE {
        QUICK, FULL
    }

    public enum TENANT_CONNECT_TYPE {
        LOCAL_TENANT, REMOTE_TENANT
    }

    public enum TENANT_STATISTIC_STATUS {
        OK, WARNING, ERROR, INACCESSIBLE, DISCONNECT, ENABLING, DISABLING, DISABLE, ADDING
    }

    public enum TENANT_TYPE {
        ALL, MASTER, NORMAL
    }

    public enum TRANSPORTER_CAPABILITY_TYPE {
        GENERIC, VMWARE_VSPHERE_SUPPORT
    }

    public enum TRANSPORTER_HOST_TYPE {
        LINUX, WINDOWS
    }

    public enum TRANSPORTER_MODE {
        HOTADD, NBD, SAN
    }

    public enum TYPE {
        BACKUP_REPOSITORY, BACKUP_OBJECT, SAVEPOINT, JOB, GROUP, TRANSPORTER, TAPE_DEVICE, TAPE_CARTRIDGE
    }

    public enum VCLOUD_TYPE {
        VCLOUD_DISCOVERY_ITEM, VCLOUD_VAPP, VCLOUD_VM
    }

    public enum VIRTUAL_NODE {
        VMWARE_INFRASTRUCTURE, HYPERV_INFRASTRUCTURE, PHYSICAL_INFRASTRUCTURE
    }

    public enum VMWARE_TYPE {
        VMWARE_DISCOVERY_ITEM, VMWARE_VC, VMWARE_DATACENTER, VMWARE_CLUSTER, VMWARE_ESX, VMWARE_RESOURCE_POOL, VMWARE_FOLDER, VM
    }

    public enum VM_VERIFICATION_STATE {
        WAITING, RUNNING, SUCCEEDED, FAILED, SKIPPED
    }

    public enum WASABI_DI_TYPE {
        NORMAL
    }

}
