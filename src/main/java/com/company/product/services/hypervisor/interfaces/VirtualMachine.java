package com.company.product.services.hypervisor.interfaces;

import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * A virtual machine as a source item, with host, disk, NIC, licensing, platform, replication and
 * CBT details.
 */
public interface VirtualMachine extends VmSummaryProvider, SourceItem, HasSavepoints, VmTemplateAware {

    /**
     * Fixed attribute name strings shared between implementors and callers.
     */
    String TAGS_ATTRIBUTE = "tags";

    String SIZE_ATTRIBUTE = "size";

    String MEMORY_SIZE_ATTRIBUTE = "memorySize";

    String CORE_COUNT_ATTRIBUTE = "coreCount";

    String POWER_STATE_ATTRIBUTE = "powerState";

    String IP_ADDRESS_ATTRIBUTE = "ipAddress";

    String IS_REPLICA_ATTRIBUTE = "isReplica";

    String IS_REALTIME_REPLICATION_REPLICA_ATTRIBUTE = "isRealtimeReplicationReplica";

    String REPLICATION_STATE_ATTRIBUTE = "replicationState";

    /**
     * UNKNOWN covers a replication state that is neither normal nor failover.
     */
    enum REPLICATION_STATE {
        NORMAL,
        FAILOVER,
        UNKNOWN
    }

    enum OS_TYPE {
        WINDOWS,
        LINUX,
        UNKNOWN
    }

    VirtualHost getHost();

    /**
     * Defaults to no cluster. isClustered is false by default, in line with this.
     */
    default VirtualCluster getCluster() {
        return null;
    }

    List<? extends VmVirtualDisk> getVirtualDisks();

    List<? extends Volume> getVirtualVolumes();

    List<? extends VmVirtualNic> getVirtualNics();

    Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers();

    String getPluginIdentifier();

    List<String> getIpAddresses();

    /**
     * Redeclared from SourceItem as part of the virtual machine contract.
     */
    @Override
    DateTime getUpdated();

    DateTime getAdded();

    OS_TYPE getOsType();

    /**
     * Gets the windows platform indicator.
     *
     * @return True if the machine platform is Windows.
     */
    boolean isWindowsPlatform();

    REPLICATION_STATE getReplicationState();

    void setReplicationState(final REPLICATION_STATE state);

    boolean isReplica();

    boolean isPoweredOn();

    /**
     * Boxed return type, so null is possible here, unlike supportsCbt. Unbox with care.
     */
    Boolean getCbtEnabled();

    /**
     * Checks if CBT is supported on this VM.
     *
     * @return True if CBT is supported, false otherwise.
     */
    boolean supportsCbt();

    /**
     * Whether a savepoint may be a backup of this VM: by default its hardware UUID is this VM's UUID.
     */
    default boolean isSourceItemCandidate(com.company.product.services.savepoint.core.model.Savepoint savepoint) {
        return savepoint.getHwUuid() != null && savepoint.getHwUuid().equals(getUuid());
    }

    /**
     * False by default, matching getCluster returning null.
     */
    default boolean isClustered() {
        return false;
    }
}
