/*
 * Builds multi-line, human-readable text dumps of objects from the wsapi library (storage system
 * info, hosts, volumes, virtual LUNs and an API accessor's URLs) for logging. Five public entry
 * points take a top-level object or list, and each nested part goes to a private overload picked
 * by its static type, so a host dump pulls in its descriptors, FC and iSCSI paths and their port
 * positions. Every method returns null for a null argument, and that null becomes the literal text
 * null inside an enclosing dump. No state is shared, so the methods can be called in any order and
 * from any thread.
 */
package com.company.product.hypervisors.hpe3par.util;

import com.company.product.utils.StringUtils;
import com.hp.hpsd.wsapi.accessor.APIAccessor;
import com.hp.hpsd.wsapi.base.FCpaths;
import com.hp.hpsd.wsapi.base.Host;
import com.hp.hpsd.wsapi.base.PortPos;
import com.hp.hpsd.wsapi.base.SystemInfo;
import com.hp.hpsd.wsapi.base.VLUN;
import com.hp.hpsd.wsapi.base.Volume;
import com.hp.hpsd.wsapi.base.iSCSIpaths;

import java.util.List;

/**
 * Stateless holder of static formatting methods; every output is assembled from scratch on each
 * call.
 */
public class Hpe3ParApiLogUtils {
    /**
     * Dumps one storage system record, one field per line, with text fields wrapped in single
     * quotes and numeric fields left bare, so an empty name shows as name='' and a missing one as
     * name='null'. The two node collections go through the matching overload, which prints null
     * rather than failing when either is absent.
     */
    public static String getLogDump(SystemInfo.Properties storageSystemInfo) {
        if (storageSystemInfo == null)
            return null;

        return "SystemInfo.Properties{\n" +
                "id=" + storageSystemInfo.id + ",\n" +
                " name='" + storageSystemInfo.name + '\'' + ",\n" +
                " IPv4Addr='" + storageSystemInfo.IPv4Addr + '\'' + ",\n" +
                " IPv6Addr='" + storageSystemInfo.IPv6Addr + '\'' + ",\n" +
                " model='" + storageSystemInfo.model + '\'' + ",\n" +
                " serialNumber='" + storageSystemInfo.serialNumber + '\'' + ",\n" +
                " systemVersion='" + storageSystemInfo.systemVersion + '\'' + ",\n" +
                " totalNodes=" + storageSystemInfo.totalNodes + ",\n" +
                " masterNode=" + storageSystemInfo.masterNode + ",\n" +
                " onlineNodes=" + getLogDump(storageSystemInfo.onlineNodes) + ",\n" +
                " clusterNodes=" + getLogDump(storageSystemInfo.clusterNodes) + ",\n" +
                " chunkletSizeMiB=" + storageSystemInfo.chunkletSizeMiB + ",\n" +
                " totalCapacityMiB=" + storageSystemInfo.totalCapacityMiB + ",\n" +
                " allocatedCapacityMiB=" + storageSystemInfo.allocatedCapacityMiB + ",\n" +
                " freeCapacityMiB=" + storageSystemInfo.freeCapacityMiB + ",\n" +
                " failedCapacityMiB=" + storageSystemInfo.failedCapacityMiB + ",\n" +
                " location='" + storageSystemInfo.location + '\'' + ",\n" +
                " owner='" + storageSystemInfo.owner + '\'' + ",\n" +
                " contact='" + storageSystemInfo.contact + '\'' + ",\n" +
                " comment='" + storageSystemInfo.comment + '\'' + ",\n" +
                " timeZone='" + storageSystemInfo.timeZone + '\'' + "}";
    }

    /**
     * Joins each host's dump inside a labelled wrapper, e.g. two hosts give {Hosts: [dumpA
     * followed by a newline, a comma and dumpB]}, and an empty list gives {Hosts: []}. This
     * overload keeps the name getLogDump, while the volume and VLUN list dumps need different
     * names because every List parameter has the same erasure and could not be overloaded.
     */
    public static String getLogDump(List<Host.Properties> hosts) {
        if (hosts == null)
            return null;
        StringBuilder children = new StringBuilder();
        for (Host.Properties host : hosts) {
            // The builder's own text decides whether a separator is due, so it goes before every
            // element except the first, with no trailing comma. A null host still appends the text
            // null, so later elements are separated correctly.
            if (!StringUtils.isEmpty(children.toString())) {
                children.append("\n, ");
            }
            children.append(getLogDump(host));
        }
        return "{Hosts: [" + children.toString() + "]}";
    }

    /**
     * Dumps one host with its descriptors, FC paths and iSCSI paths nested through their
     * overloads. These nested dumps are wrapped in single quotes like text fields, so an absent
     * path array prints as FCPaths='null'.
     */
    private static String getLogDump(Host.Properties host) {
        if (host == null)
            return null;
        return "com.hp.hpsd.wsapi.base.Host.Properties{\n" +
                "id=" + host.id + ",\n" +
                " name='" + host.name + '\'' + ",\n" +
                " domain='" + host.domain + '\'' + ",\n" +
                " descriptors='" + getLogDump(host.descriptors) + '\'' + ",\n" +
                " FCPaths='" + getLogDump(host.FCPaths) + '\'' + ",\n" +
                " iSCSIPaths='" + getLogDump(host.iSCSIPaths) + '\'' + ",\n" +
                " persona=" + host.persona + ",\n" +
                " initiatorChapEnabled=" + host.initiatorChapEnabled + ",\n" +
                " initiatorChapName='" + host.initiatorChapName + '\'' + ",\n" +
                " targetChapEnabled=" + host.targetChapEnabled + ",\n" +
                " targetChapName='" + host.targetChapName + '\'' +
                "}";
    }

    /**
     * Dumps the descriptive text attached to a host, all six fields as quoted text; a null
     * descriptor yields null, which the host dump prints as 'null'.
     */
    private static String getLogDump(Host.Descriptors descriptor) {
        if (descriptor == null)
            return null;
        return "com.hp.hpsd.wsapi.base.Host.Descriptors{\n" +
                "location='" + descriptor.location + '\'' + ",\n" +
                " IPAddr='" + descriptor.IPAddr + '\'' + ",\n" +
                " os='" + descriptor.os + '\'' + ",\n" +
                " model='" + descriptor.model + '\'' + ",\n" +
                " contact='" + descriptor.contact + '\'' + ",\n" +
                " comment='" + descriptor.comment + '\'' +
                "}";
    }

    /**
     * Joins FC path dumps with the same first-element rule as the host list, but inside bare
     * square brackets with no label; an empty array gives [].
     */
    private static String getLogDump(FCpaths[] fCpaths) {
        if (fCpaths == null)
            return null;
        StringBuilder children = new StringBuilder();
        for (FCpaths fCpath : fCpaths) {
            if (!StringUtils.isEmpty(children.toString())) {
                children.append("\n, ");
            }
            children.append(getLogDump(fCpath));
        }
        return "[" + children.toString() + "]";
    }

    /**
     * Dumps one Fibre Channel path, nesting its port position through the PortPos overload. The
     * speed is printed unquoted as a number.
     */
    private static String getLogDump(FCpaths fCpaths) {
        if (fCpaths == null)
            return null;
        return "com.hp.hpsd.wsapi.base.fCpaths{\n" +
                "wwn='" + fCpaths.wwn + '\'' + ",\n" +
                " portPos='" + getLogDump(fCpaths.portPos) + '\'' + ",\n" +
                " firmwareVersion='" + fCpaths.firmwareVersion + '\'' + ",\n" +
                " vendor='" + fCpaths.vendor + '\'' + ",\n" +
                " model='" + fCpaths.model + '\'' + ",\n" +
                " driverVersion='" + fCpaths.driverVersion + '\'' + ",\n" +
                " hostSpeed=" + fCpaths.hostSpeed +
                "}";
    }

    /**
     * Shared by FC paths, iSCSI paths and VLUNs to show a port position. For node 1, slot 2, card
     * port 3 it yields the type name and brace, then node=1, slot=2 and cardPort=3 on separate
     * comma-ended lines, closed by a brace.
     */
    private static String getLogDump(PortPos portPos) {
        if (portPos == null)
            return null;
        return "com.hp.hpsd.wsapi.base.PortPos{\n" +
                "node=" + portPos.node + ",\n" +
                " slot=" + portPos.slot + ",\n" +
                " cardPort=" + portPos.cardPort +
                "}";
    }

    /**
     * Same join as the FC path array, applied to iSCSI paths; null elements appear as the text
     * null.
     */
    private static String getLogDump(iSCSIpaths[] paths) {
        if (paths == null)
            return null;
        StringBuilder children = new StringBuilder();
        for (iSCSIpaths iSCSIpath : paths) {
            if (!StringUtils.isEmpty(children.toString())) {
                children.append("\n, ");
            }
            children.append(getLogDump(iSCSIpath));
        }
        return "[" + children.toString() + "]";
    }

    /**
     * Dumps one iSCSI path; unlike the FC path dump, the nested port position is not wrapped in
     * quotes, so both layouts appear in logs.
     */
    private static String getLogDump(iSCSIpaths path) {
        if (path == null)
            return null;
        return "com.hp.hpsd.wsapi.base.iSCSIpaths{\n" +
                "name='" + path.name + '\'' + ",\n" +
                " portPos=" + getLogDump(path.portPos) + ",\n" +
                " IPAddr='" + path.IPAddr + '\'' + ",\n" +
                " firmwareVersion='" + path.firmwareVersion + '\'' + ",\n" +
                " vendor='" + path.vendor + '\'' + ",\n" +
                " model='" + path.model + '\'' + ",\n" +
                " driverVersion='" + path.driverVersion + '\'' + ",\n" +
                " hostSpeed=" + path.hostSpeed +
                "}";
    }

    /**
     * Uses its own name instead of overloading getLogDump, since a second List parameter would
     * have the same erasure as the host list overload. The join and the empty result {Volumes: []}
     * follow the host list's pattern.
     */
    public static String getVolumesLogDump(List<Volume.Properties> volumes) {
        if (volumes == null)
            return null;
        StringBuilder children = new StringBuilder();
        for (Volume.Properties volume : volumes) {
            if (!StringUtils.isEmpty(children.toString())) {
                children.append("\n, ");
            }
            children.append(getLogDump(volume));
        }
        return "{Volumes: [" + children.toString() + "]}";
    }

    /**
     * Dumps one volume; the state collections, the three space records and the policies each go
     * through their own overload, so any null part prints as null without stopping the rest of the
     * dump.
     */
    private static String getLogDump(Volume.Properties volume) {
        if (volume == null)
            return null;
        return "com.hp.hpsd.wsapi.base.Volume.Properties{\n" +
                "id=" + volume.id + "\n" +
                " name='" + volume.name + '\'' + "\n" +
                " uuid='" + volume.uuid + '\'' + ",\n" +
                " domain=" + volume.domain + ",\n" +
                " provisioningType=" + volume.provisioningType + ",\n" +
                " copyType=" + volume.copyType + ",\n" +
                " copyOf='" + volume.copyOf + '\'' + ",\n" +
                " baseId=" + volume.baseId + ",\n" +
                " readOnly=" + volume.readOnly + ",\n" +
                " state=" + volume.state + ",\n" +
                " failedStates=" + getLogDump(volume.failedStates) + ",\n" +
                " degradedStates=" + getLogDump(volume.degradedStates) + ",\n" +
                " additionalStates=" + getLogDump(volume.additionalStates) + ",\n" +
                " adminSpace=" + getLogDump(volume.adminSpace) + ",\n" +
                " snapshotSpace=" + getLogDump(volume.snapshotSpace) + ",\n" +
                " userSpace=" + getLogDump(volume.userSpace) + ",\n" +
                " sizeMiB=" + volume.sizeMiB + ",\n" +
                " parentId=" + volume.parentId + ",\n" +
                " roChildId=" + volume.roChildId + ",\n" +
                " physParentId=" + volume.physParentId + ",\n" +
                " wwn='" + volume.wwn + '\'' + ",\n" +
                " creationTimeSec=" + volume.creationTimeSec + ",\n" +
                " creationTime8601='" + volume.creationTime8601 + '\'' + ",\n" +
                " expirationTimeSec=" + volume.expirationTimeSec + ",\n" +
                " expirationTime8601=" + volume.expirationTime8601 + ",\n" +
                " retentionTimeSec=" + volume.retentionTimeSec + ",\n" +
                " retentionTime8601='" + volume.retentionTime8601 + '\'' + ",\n" +
                " policies=" + getLogDump(volume.policies) + ",\n" +
                " userCPG=" + volume.userCPG + ",\n" +
                " snapCPG=" + volume.snapCPG + ",\n" +
                " snapCPG=" + volume.snapCPG + ",\n" +
                " comment='" + volume.comment + '\'' + ",\n" +
                " usrSpcAllocWarningPct=" + volume.usrSpcAllocWarningPct + ",\n" +
                " usrSpcAllocLimitPct=" + volume.usrSpcAllocLimitPct + ",\n" +
                " ssSpcAllocWarningPct=" + volume.ssSpcAllocWarningPct + ",\n" +
                " ssSpcAllocLimitPct=" + volume.ssSpcAllocLimitPct +
                "}";
    }

    /**
     * Dumps one space record as four bare MiB figures; it serves the admin, snapshot and user
     * space of a volume alike.
     */
    private static String getLogDump(Volume.Space space) {
        if (space == null)
            return null;
        return "com.hp.hpsd.wsapi.base.Volume.Space{\n" +
                "reservedMiB=" + space.reservedMiB + ",\n" +
                " rawReservedMiB=" + space.rawReservedMiB + ",\n" +
                " usedMiB=" + space.usedMiB + ",\n" +
                " freeMiB=" + space.freeMiB +
                "}";
    }

    /**
     * Dumps a volume's policy flags, all printed unquoted.
     */
    private static String getLogDump(Volume.Policies policies) {
        if (policies == null)
            return null;
        return "com.hp.hpsd.wsapi.base.Volume.Policies{\n" +
                "staleSS=" + policies.staleSS + ",\n" +
                " oneHost=" + policies.oneHost + ",\n" +
                " zeroDetect=" + policies.zeroDetect + ",\n" +
                " system=" + policies.system + ",\n" +
                " caching=" + policies.caching +
                "}";
    }

    /**
     * Named separately for the same erasure reason as the volume list; produces {VirtualLuns:
     * [...]} with the usual separator rule, and {VirtualLuns: []} for an empty list.
     */
    public static String getVirtualLunLogDump(List<VLUN.Properties> vLuns) {
        if (vLuns == null)
            return null;
        StringBuilder children = new StringBuilder();
        for (VLUN.Properties vLun : vLuns) {
            if (!StringUtils.isEmpty(children.toString())) {
                children.append("\n, ");
            }
            children.append(getLogDump(vLun));
        }
        return "{VirtualLuns: [" + children.toString() + "]}";
    }

    /**
     * Dumps one virtual LUN, linking a volume name and a host name, with its port position nested
     * through the shared PortPos overload.
     */
    private static String getLogDump(VLUN.Properties vLun) {
        if (vLun == null)
            return null;
        return "com.hp.hpsd.wsapi.base.VLUN.Properties{\n" +
                "lun=" + vLun.lun + ",\n" +
                " volumeName='" + vLun.volumeName + '\'' + ",\n" +
                " hostname='" + vLun.hostname + '\'' + ",\n" +
                " remoteName='" + vLun.remoteName + '\'' + ",\n" +
                " portPos=" + getLogDump(vLun.portPos) + ",\n" +
                " type=" + vLun.type + ",\n" +
                " volumeWWN='" + vLun.volumeWWN + '\'' + ",\n" +
                " multipathing=" + vLun.multipathing + ",\n" +
                " failedPathPol=" + vLun.failedPathPol + ",\n" +
                " failedPathInterval=" + vLun.failedPathInterval + ",\n" +
                " hostDeviceName='" + vLun.hostDeviceName + '\'' + ",\n" +
                " active=" + vLun.active +
                "}";
    }

    /**
     * Joins integers on a single line with a comma and space, without the newlines used for object
     * lists. For {1, 2, 3} the result is [1, 2, 3]; an empty array gives [], and a null element
     * appends the text null.
     */
    private static String getLogDump(Integer[] data) {
        if (data == null)
            return null;
        StringBuilder result = new StringBuilder();
        for (Integer val : data) {
            if (!StringUtils.isEmpty(result.toString()))
                result.append(", ");
            result.append(val);
        }
        return "[" + result.toString() + "]";
    }

    /**
     * Unlike the other dumps this one stays on one line, reading the three URLs through the
     * accessor's getters rather than its fields.
     */
    public static String getLogDump(APIAccessor accessor) {
        if (accessor == null)
            return null;
        return "APIAccessor{" +
                "urlServer='" + accessor.getUrlServer() + '\'' +
                ",urlWsapi='" + accessor.getUrlWsapi() + '\'' +
                ",urlBase='" + accessor.getUrlBase() + '\'' +
                "}";
    }
}
