/*
 * Plain data holder with no logic of its own: Lombok's @Data generates accessors, equals, hashCode
 * and toString over every field, and chained setters return this so a row is filled in one
 * expression. Fields fall into settings, reported facts, alert and dependency data, and four
 * per-platform deployment sections. Wrapper types (Boolean, Integer, Long) stay null when a value
 * was never set, while primitive fields default to false or 0.
 */
package com.company.product.api.services.transporter.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.hyperv.transporter.dto.HypervDeploymentInfoDto;
import com.company.product.api.hypervisors.oraclerman.transporter.dto.OracleRmanDeploymentInfoDto;
import com.company.product.api.hypervisors.physical.transporter.dto.PhysicalDeploymentInfoDto;
import com.company.product.api.hypervisors.proxmox.transporter.dto.ProxmoxDeploymentInfoDto;

import java.sql.Time;
import java.util.Collection;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A transporter as the console shows it: its settings, what it reported (version, certificate, capabilities),
 * its state, locks, load and what depends on it. The enums carry the names of the server's own, so values convert
 * by name.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class TransporterHostDto {

    public enum TYPE {
        GENERIC,
        VMWARE,
        HYPERV,
        NUTANIX,
        AWS,
        PHYSICAL,
        VMAGENT,
        VMWARE_IO_FILTER_DAEMON,
        UNIVERSAL
    }

    public enum LOGGING_LEVEL {
        AUTO,
        DEBUG
    }

    public enum STATUS {
        NONE,
        UPDATING,
        REFRESHING
    }

    public enum CHANGE_STATUS {
        NONE,
        CREATE_PENDING,
        CHANGE_PENDING,
        DEPLOY_PENDING
    }

    public enum DIRECT_CONNECT_TYPE {
        NONE,
        PASSIVE,
        ACTIVE
    }

    public enum DIRECT_CONNECT_STATUS {
        PENDING,
        ACCEPTED,
        REJECTED
    }

    /**
     * Only two constants, so a certificate field that was never set is null rather than a third
     * state.
     */
    public enum CERTIFICATE_STATUS {
        REJECTED,
        ACCEPTED
    }

    private Long id;
    private String vid;
    private String masterTenantVid;
    private String name;
    private String description;
    private TYPE type;
    private LOGGING_LEVEL loggingLevel;
    /**
     * The debug-logging cutoff comes as a full DateTime plus a separate time of day and a zone
     * name; nothing in this class keeps the three consistent.
     */
    private DateTime disableDebugLoggingDate;
    /**
     * java.sql.Time carries only a time of day, read together with the zone string two fields
     * down.
     */
    private Time disableDebugLoggingDateStartTime;
    private String disableDebugLoggingDateTimezone;
    /**
     * Boolean wrapper: Lombok names its getter getIsExpiredDebugLoggingDate, not
     * isExpiredDebugLoggingDate, and it may be null.
     */
    private Boolean isExpiredDebugLoggingDate;
    private Boolean local;
    private String host;
    private Integer port;
    private String publicIp;
    private Integer publicPort;
    /**
     * Bounds of the data port range, each nullable independently of the other.
     */
    private Integer dataPortRangeStart;
    private Integer dataPortRangeEnd;
    private Integer loadFactor;
    private Integer additionalLoadFactor;
    private Boolean preventModification;
    private ApiConstants.STATE state;
    private STATUS status;
    private CHANGE_STATUS changeStatus;
    /**
     * Primitive flags default to false when a row is built without them.
     */
    private boolean outOfDate;
    private boolean wasEdited;
    private boolean wasDiscoveredOnce;
    private boolean wasDeployed;
    private Boolean wasAutoPoweredOff;
    private Integer progress;
    private boolean proxyTransporter;
    private DIRECT_CONNECT_TYPE directConnectType;
    private DIRECT_CONNECT_STATUS directConnectStatus;
    private String transporterPoolName;
    private Long transporterPoolId;
    private Boolean allowVmwarevSphereCapability;
    private Boolean allowRepositoryManagementCapability;
    private String vmVid;
    private String credentialVid;

    // what the transporter reported
    private String version;
    private String fingerprint;
    private CERTIFICATE_STATUS certificate;
    private DateTime notBefore;
    private DateTime notAfter;
    private String os;
    private boolean vmwarevSphereSupport;
    private boolean msHypervSupport;
    private boolean nutanixSupport;
    private boolean awsEc2Support;
    private boolean repositoryManagementSupport;
    private boolean cifsShareSupport;
    private boolean nfsShareSupport;
    private boolean awsS3Support;
    private boolean hpeStoreOnceCatalystSupport;
    private boolean repositoryEncryptionSupport;
    private boolean windowsGuestsRecoverySupport;
    private boolean linuxGuestsRecoverySupport;
    private boolean flashVmBootSupport;
    /**
     * Lombok derives isSaaSRepositorySupport from this name by capitalizing only the first letter.
     */
    private boolean saaSRepositorySupport;
    private boolean olrSupport;
    private boolean azureBlobSupport;
    private String preSharedKey;
    private boolean directConnectSupport;
    private boolean freeBsd;
    private boolean executeCommandSupport;
    private String journalServiceVersion;
    private boolean journalServiceSupport;
    private boolean tapeManagementSupport;

    // alert, locks and dependants
    private Long alertErrorCode;
    private String alertTitle;
    private String alertDescription;
    private boolean lockedShared;
    private boolean lockedExclusive;
    /**
     * Null until set; it has no empty default, unlike collections initialized at declaration.
     */
    private Collection<ApiConstants.LOCK_REASON> lockReasons;
    private boolean hasAssignedBackupRepositories;
    private boolean hasAssignedDiscoveryItems;
    private boolean hasAssignedNasDiscoveryItems;
    private Integer tenantCount;
    /**
     * Set independently of tenantCount, so this class does not keep the count and the list size in
     * step.
     */
    private List<String> assignedTenantVids;
    /**
     * Primitive int, so a load that was never set reads as 0 rather than null.
     */
    private int currentTotalLoad;

    // deployment sections
    private HypervDeploymentInfoDto hypervDeploymentInfo;
    private PhysicalDeploymentInfoDto physicalDeploymentInfo;
    private OracleRmanDeploymentInfoDto oracleRmanDeploymentInfo;
    private ProxmoxDeploymentInfoDto proxmoxDeploymentInfo;
}
