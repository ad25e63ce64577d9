package com.company.product.services.transporter.transporterHost.model;

import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.hypervisors.hyperv.transporter.core.model.HypervDeploymentInfo;
import com.company.product.hypervisors.nutanix.transporter.core.model.NutanixDeploymentInfo;
import com.company.product.hypervisors.oraclerman.transporter.core.model.OracleRmanDeploymentInfo;
import com.company.product.hypervisors.physical.transporter.core.model.PhysicalDeploymentInfo;
import com.company.product.hypervisors.proxmox.transporter.core.model.ProxmoxDeploymentInfo;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareDeploymentInfo;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareIoFilterDaemonInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.transporter.core.TransporterVersionService;
import com.company.product.services.transporterPool.core.model.TransporterPool;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.sql.Time;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A transporter (data mover), a VM or physical agent, or an IO filter daemon the server talks to over the transporter
 * protocol. Rows live in the RemoteNodes table; queries use the entity name TransporterHost. Runtime (what the
 * transporter reported) and state (what the server thinks of it) live in their own rows and are saved and deleted
 * with the host. Each hypervisor part keeps the place the transporter was deployed to in its own deployment section.
 */
@Entity
@Table(name = "RemoteNodes")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class TransporterHost implements Identifiable, Stateful, CanAssignToTenant {

    public static final String TYPE_FIELD = "type";
    public static final String HOST_FIELD = "host";
    public static final String MASTER_TENANT_VID_FIELD = "masterTenantVid";

    /**
     * Persisted by ordinal (native queries compare o.type with ordinal()), so add new constants only at the end.
     */
    public enum TYPE {
        GENERIC,
        VMWARE,
        HYPERV,
        NUTANIX,
        AWS,
        PHYSICAL,
        VMAGENT,
        VMWARE_IO_FILTER_DAEMON,
        UNIVERSAL;

        /**
         * Types whose transporter the server deployed itself on a hypervisor or cloud (as opposed to one installed
         * by hand and only added).
         */
        public boolean isFromDeployment() {
            return this == VMWARE || this == NUTANIX || this == AWS || this == HYPERV;
        }
    }

    /**
     * The level the transporter logs at. AUTO lets the transporter decide.
     */
    public enum LOGGING_LEVEL {
        AUTO,
        DEBUG
    }

    /**
     * The kinds of load a transporter carries. A DISK_MOUNT is exclusive on a transporter.
     */
    public enum LOAD_TYPE {
        GENERIC_TASK,
        DISK_MOUNT
    }

    /**
     * PASSIVE: the transporter listens and is reached through a proxy transporter; ACTIVE: the transporter dials in
     * to the server's direct connect listener.
     */
    public enum DIRECT_CONNECT_TYPE {
        NONE,
        PASSIVE,
        ACTIVE
    }

    /**
     * Acceptance of an active direct connect transporter that dialled in.
     */
    public enum DIRECT_CONNECT_STATUS {
        PENDING,
        ACCEPTED,
        REJECTED
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Description", nullable = true, length = 4096)
    private String description;

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    @Basic
    @Column(name = "LoggingLevel", nullable = true)
    private LOGGING_LEVEL loggingLevel;

    /**
     * The day debug logging is switched back off; with the start time and time zone below.
     */
    @Column(name = "DisableDebugLoggingDate", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime disableDebugLoggingDate;

    @Basic
    @Column(name = "DisableDebugLoggingDateStartTime", nullable = true)
    private Time disableDebugLoggingDateStartTime;

    @Basic
    @Column(name = "DisableDebugLoggingDateTimezone", nullable = true)
    private String disableDebugLoggingDateTimezone;

    /**
     * True for the transporter installed with the server.
     */
    @Basic
    @Column(name = "Local", nullable = true)
    private Boolean local;

    @Basic
    @Column(name = "Host", nullable = true)
    @Setter(lombok.AccessLevel.NONE)
    private String host;

    /**
     * The host before the last edit, restored by rollbackEditChanges.
     */
    @Basic
    @Column(name = "HostPrevious", nullable = true)
    private String hostPrevious;

    @Basic
    @Column(name = "Port", nullable = true)
    private Integer port;

    @Basic
    @Column(name = "PublicIp", nullable = true)
    private String publicIp;

    @Basic
    @Column(name = "PublicPort", nullable = true)
    private Integer publicPort;

    /**
     * Where an active direct connect transporter is reached on the server side (set when it dials in).
     */
    @Basic
    @Column(name = "InternalIp", nullable = true)
    private String internalIp;

    @Basic
    @Column(name = "InternalPort", nullable = true)
    private Integer internalPort;

    @Basic
    @Column(name = "DataPortRangeStart", nullable = true)
    private Integer dataPortRangeStart;

    @Basic
    @Column(name = "DataPortRangeEnd", nullable = true)
    private Integer dataPortRangeEnd;

    /**
     * How many generic tasks the transporter runs at once.
     */
    @Basic
    @Column(name = "LoadFactor", nullable = true)
    private Integer loadFactor;

    /**
     * Extra slots only high-priority load may use.
     */
    @Basic
    @Column(name = "AdditionalLoadFactor", nullable = true)
    private Integer additionalLoadFactor;

    @Basic
    @Column(name = "PreventModification", nullable = true)
    private Boolean preventModification;

    @Basic
    @Column(name = "MonitorAddressChanges", nullable = true)
    private Boolean monitorAddressChanges;

    @Basic
    @Column(name = "Firewalled", nullable = true)
    private Boolean firewalled;

    /**
     * False unless set: discovery of all transporters splits them by this flag.
     */
    @Basic
    @Column(name = "IsProxyTransporter", nullable = true)
    private Boolean isProxyTransporter = false;

    /**
     * Stored out-of-date flag; IO filter daemons report it, other types compute it from their version.
     */
    @Basic
    @Column(name = "IsOutOfDate", nullable = true)
    private Boolean isOutOfDate = false;

    @Basic
    @Column(name = "AutoUpdateDisabled", nullable = true)
    @Getter(lombok.AccessLevel.NONE)
    private Boolean autoUpdateDisabled;

    /**
     * The vid of the VM the agent or transporter runs in, if any.
     */
    @Basic
    @Column(name = "VmVid", nullable = true)
    private String vmVid;

    @Basic
    @Column(name = "CredentialVid", nullable = true)
    private String credentialVid;

    @Basic
    @Column(name = "AllowVmwarevSphereCapability", nullable = true)
    private Boolean allowVmwarevSphereCapability;

    @Basic
    @Column(name = "AllowRepositoryManagementCapability", nullable = true)
    private Boolean allowRepositoryManagementCapability;

    @Basic
    @Column(name = "DirectConnectType", nullable = true)
    private DIRECT_CONNECT_TYPE directConnectType;

    @Basic
    @Column(name = "DirectConnectStatus", nullable = true)
    private DIRECT_CONNECT_STATUS directConnectStatus;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "TransporterPoolId", nullable = true)
    private TransporterPool transporterPool;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "StateInfoId", nullable = true)
    private StateInfo stateInfo;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "RuntimeInfoId", nullable = true)
    private RuntimeInfo runtimeInfo;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "VmwareDeploymentInfoId", nullable = true)
    private VmwareDeploymentInfo vmwareDeploymentInfo;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "VmwareIoFilterDaemonInfoId", nullable = true)
    private VmwareIoFilterDaemonInfo vmwareIoFilterDaemonInfo;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "HypervDeploymentInfoId", nullable = true)
    private HypervDeploymentInfo hypervDeploymentInfo;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "NutanixDeploymentInfoId", nullable = true)
    private NutanixDeploymentInfo nutanixDeploymentInfo;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "AwsDeploymentInfoId", nullable = true)
    private AwsDeploymentInfo awsDeploymentInfo;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "PhysicalDeploymentInfoId", nullable = true)
    private PhysicalDeploymentInfo physicalDeploymentInfo;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "OracleRmanDeploymentInfoId", nullable = true)
    private OracleRmanDeploymentInfo oracleRmanDeploymentInfo;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "ProxmoxDeploymentInfoId", nullable = true)
    private ProxmoxDeploymentInfo proxmoxDeploymentInfo;

    /**
     * The tenants this (master tenant) transporter is assigned to; Tenant owns the join table.
     */
    @ManyToMany(mappedBy = "transporterHosts", fetch = FetchType.LAZY)
    private List<Tenant> tenants = new ArrayList<>();

    /**
     * Set on a tenant's copy: the vid of the master tenant's transporter.
     */
    @Basic
    @Column(name = "MasterTenantVid", nullable = true)
    private String masterTenantVid;

    @Column(name = "Added", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    // ---------------------------------------------------------------------------------------------------------- host

    /**
     * An edit of the host; rollbackEditChanges restores the previous one.
     */
    public TransporterHost setHost(String host) {
        this.host = host;
        return this;
    }

    /**
     * Sets the host as the new baseline, so a rollback does not undo it (used when the deployment learns the
     * address of the machine).
     */
    public TransporterHost setHostNoRollback(String host) {
        this.host = host;
        this.hostPrevious = host;
        return this;
    }

    /**
     * The address to open the transporter connection to: for an active direct connect transporter the server-side
     * endpoint it dialled in to (internal ip), else the host.
     */
    public String getHostBaseOnActiveDirectConnect() {
        if (isActiveDirectConnect() && StringUtils.isNotEmpty(internalIp)) {
            return internalIp;
        }
        return host;
    }

    public boolean samePublicIpAndPort(String otherPublicIp, Integer otherPublicPort) {
        return Objects.equals(publicIp, otherPublicIp) && Objects.equals(publicPort, otherPublicPort);
    }

    // ---------------------------------------------------------------------------------------------------- kind

    public boolean isVmAgent() {
        return TYPE.VMAGENT == type;
    }

    public boolean isPhysical() {
        return TYPE.PHYSICAL == type;
    }

    public boolean isFromDeployment() {
        return type != null && type.isFromDeployment();
    }

    public boolean isActiveDirectConnect() {
        return DIRECT_CONNECT_TYPE.ACTIVE == directConnectType;
    }

    public boolean isPassiveDirectConnect() {
        return DIRECT_CONNECT_TYPE.PASSIVE == directConnectType;
    }

    /**
     * A transporter that did not report a Windows OS counts as Linux.
     */
    public boolean isLinuxTransporter() {
        return runtimeInfo == null || !runtimeInfo.isWindows();
    }

    public boolean isAutoUpdateDisabled() {
        return Boolean.TRUE.equals(autoUpdateDisabled);
    }

    /**
     * The reported version is older than the oldest this server works with. A transporter that never reported a
     * version is not outdated.
     */
    public boolean isOutdated() {
        return runtimeInfo != null && StringUtils.isNotEmpty(runtimeInfo.getVersion())
                && TransporterVersionService.isOutdated(this);
    }

    /**
     * The reported version is newer than the newest this server works with.
     */
    public boolean isTooNew() {
        return runtimeInfo != null && StringUtils.isNotEmpty(runtimeInfo.getVersion())
                && TransporterVersionService.isTooNew(this);
    }

    /**
     * A physical agent whose own machine bars a deployment: the machine reuses an agent installed by hand.
     */
    public boolean isDeploymentBarredByOwnItem() {
        if (physicalDeploymentInfo == null || physicalDeploymentInfo.getPhysicalMachine() == null) {
            return false;
        }
        return physicalDeploymentInfo.getPhysicalMachine().getDiscoveryItem() != null
                && Boolean.TRUE.equals(physicalDeploymentInfo.getPhysicalMachine().getDiscoveryItem().getUseExistingAgent());
    }

    // ---------------------------------------------------------------------------------------------------- state

    @Override
    public STATE getState() {
        return stateInfo == null ? null : stateInfo.getState();
    }

    /**
     * A transporter is usable unless the server could not reach it.
     */
    public boolean isAccessible() {
        return stateInfo != null && stateInfo.getState() != STATE.INACCESSIBLE;
    }

    // ----------------------------------------------------------------------------------------------------- load

    /**
     * The slots a transporter offers for a type of load. High-priority load may use the additional slots too.
     * A disk mount is exclusive, so the same limit applies to mounts at once.
     */
    public int getMaxLoad(LOAD_TYPE loadType, boolean highPriorityLoad) {
        int max = loadFactor == null ? 0 : loadFactor;
        if (highPriorityLoad && additionalLoadFactor != null) {
            max += additionalLoadFactor;
        }
        return max;
    }

    // ----------------------------------------------------------------------------------------------------- edit

    /**
     * Makes the current values the baseline for a later rollback.
     */
    public TransporterHost applyEditChanges() {
        hostPrevious = host;
        if (runtimeInfo != null) {
            runtimeInfo.applyEditChanges();
        }
        return this;
    }

    /**
     * Restores the values of the last applyEditChanges.
     */
    public TransporterHost rollbackEditChanges() {
        host = hostPrevious;
        if (runtimeInfo != null) {
            runtimeInfo.rollbackEditChanges();
        }
        return this;
    }

    public boolean areCriticalChanges() {
        return !Objects.equals(host, hostPrevious) || (runtimeInfo != null && runtimeInfo.areCriticalChanges());
    }

    // ---------------------------------------------------------------------------------------------------- proxy

    /**
     * The transporter through which this one is reached, taken from the place it was deployed to; null when it is
     * reached directly.
     */
    public TransporterHost getProxyTransporterFromDeploymentInfo(GenericResolver gr) throws Exception {
        if (vmwareDeploymentInfo != null) {
            return vmwareDeploymentInfo.getProxyTransporterFromDeploymentInfo(gr);
        }
        if (physicalDeploymentInfo != null) {
            return physicalDeploymentInfo.getProxyTransporterFromDeploymentInfo(gr);
        }
        if (proxmoxDeploymentInfo != null) {
            return proxmoxDeploymentInfo.getProxyTransporterFromDeploymentInfo(gr);
        }
        return null;
    }

    /**
     * What a plugin needs to open a connection through this transporter.
     */
    public TransporterHostProxyInfo toTransporterHostProxyInfo() {
        return new TransporterHostProxyInfo(getHostBaseOnActiveDirectConnect(), port,
                runtimeInfo == null ? null : runtimeInfo.getKey(),
                runtimeInfo == null ? null : runtimeInfo.getFingerprint(),
                runtimeInfo == null ? null : runtimeInfo.getUuid(),
                isActiveDirectConnect(), internalPort);
    }

    /**
     * What the deployment services need to reach a machine through this transporter.
     */
    public TransporterHostProxyInfoDto toTransporterHostProxyInfoDto() {
        return new TransporterHostProxyInfoDto(getHostBaseOnActiveDirectConnect(), port,
                runtimeInfo == null ? null : runtimeInfo.getKey(),
                runtimeInfo == null ? null : runtimeInfo.getFingerprint(),
                runtimeInfo == null ? null : runtimeInfo.getUuid(),
                isActiveDirectConnect(), internalPort);
    }

    // ---------------------------------------------------------------------------------------------- multitenancy

    /**
     * A tenant's copy of this transporter: the general settings only. State, runtime and deployment sections are
     * copied by the caller.
     */
    @Override
    public Identifiable cloneInstance(String masterTenantVid) {
        TransporterHost clone = new TransporterHost().setMasterTenantVid(masterTenantVid);
        clone.update(this);
        return clone;
    }

    @Override
    public Identifiable updateItem(Identifiable newItem) {
        update((TransporterHost) newItem);
        return this;
    }

    private void update(TransporterHost newItem) {
        setName(newItem.getName())
                .setDescription(newItem.getDescription())
                .setType(newItem.getType())
                .setLoggingLevel(newItem.getLoggingLevel())
                .setDisableDebugLoggingDate(newItem.getDisableDebugLoggingDate())
                .setDisableDebugLoggingDateStartTime(newItem.getDisableDebugLoggingDateStartTime())
                .setDisableDebugLoggingDateTimezone(newItem.getDisableDebugLoggingDateTimezone())
                .setLocal(newItem.getLocal())
                .setHostNoRollback(newItem.getHost())
                .setPort(newItem.getPort())
                .setPublicIp(newItem.getPublicIp())
                .setPublicPort(newItem.getPublicPort())
                .setInternalIp(newItem.getInternalIp())
                .setInternalPort(newItem.getInternalPort())
                .setDataPortRangeStart(newItem.getDataPortRangeStart())
                .setDataPortRangeEnd(newItem.getDataPortRangeEnd())
                .setLoadFactor(newItem.getLoadFactor())
                .setAdditionalLoadFactor(newItem.getAdditionalLoadFactor())
                .setPreventModification(newItem.getPreventModification())
                .setMonitorAddressChanges(newItem.getMonitorAddressChanges())
                .setFirewalled(newItem.getFirewalled())
                .setIsProxyTransporter(newItem.getIsProxyTransporter())
                .setIsOutOfDate(newItem.getIsOutOfDate())
                .setAutoUpdateDisabled(newItem.autoUpdateDisabled)
                .setAllowVmwarevSphereCapability(newItem.getAllowVmwarevSphereCapability())
                .setAllowRepositoryManagementCapability(newItem.getAllowRepositoryManagementCapability())
                .setDirectConnectType(newItem.getDirectConnectType())
                .setDirectConnectStatus(newItem.getDirectConnectStatus())
                .setAdded(newItem.getAdded())
                .setUpdated(newItem.getUpdated());
    }

    @Override
    public String toString() {
        return "TransporterHost{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", type=" + type +
                ", host='" + host + '\'' +
                ", port=" + port +
                ", publicIp='" + publicIp + '\'' +
                ", publicPort=" + publicPort +
                ", dataPortRangeStart=" + dataPortRangeStart +
                ", dataPortRangeEnd=" + dataPortRangeEnd +
                ", loadFactor=" + loadFactor +
                ", additionalLoadFactor=" + additionalLoadFactor +
                ", loggingLevel=" + loggingLevel +
                ", local=" + local +
                ", isProxyTransporter=" + isProxyTransporter +
                ", directConnectType=" + directConnectType +
                ", directConnectStatus=" + directConnectStatus +
                ", masterTenantVid='" + masterTenantVid + '\'' +
                ", runtimeInfo=" + runtimeInfo +
                '}';
    }
}
