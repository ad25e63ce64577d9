// Stand-in for HPE 3PAR WSAPI client library (com.hp.hpsd.wsapi), which no registry serves.
// There is no array behind it: each array address gets a small in-memory array (system info,
// hosts, volumes with their snapshots, VLUNs) that the calls read and change. An address starting
// with "offline" cannot be reached, and the password "wrong" is refused.
package com.hp.hpsd.wsapi.accessor;

import com.company.product.services.util.logging.core.LoggerWrapper;
import com.hp.hpsd.wsapi.base.Host;
import com.hp.hpsd.wsapi.base.SystemInfo;
import com.hp.hpsd.wsapi.base.UserInfo;
import com.hp.hpsd.wsapi.base.VLUN;
import com.hp.hpsd.wsapi.base.Volume;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class APIAccessor {

    private static volatile boolean debugMode;
    private static volatile LoggerWrapper logger;

    /** The in-memory arrays, by address. */
    private static final Map<String, Array> ARRAYS = new ConcurrentHashMap<>();

    private final String host;
    private final int port;
    private final String username;
    private final Array array;

    public static void setDebugMode(boolean debug, LoggerWrapper loggerWrapper) {
        debugMode = debug;
        logger = loggerWrapper;
    }

    /**
     * Signs in to the array's WSAPI (https://host:port/api/v1).
     */
    public APIAccessor(String host, Integer port, String username, String password) throws Exception {
        if (host == null || host.isBlank() || host.toLowerCase().startsWith("offline")) {
            throw new ConnectException("Connection refused: " + host);
        }
        if (username == null || username.isBlank() || password == null || "wrong".equals(password)) {
            throw new SecurityException("HTTP 403: invalid username or password");
        }
        this.host = host;
        this.port = port == null ? 8080 : port;
        this.username = username;
        this.array = ARRAYS.computeIfAbsent(host.toLowerCase(), Array::new);
        debug("signed in to " + getUrlBase() + " as " + username);
    }

    public String getUrlServer() {
        return "https://" + host + ":" + port;
    }

    public String getUrlWsapi() {
        return getUrlServer() + "/api";
    }

    public String getUrlBase() {
        return getUrlWsapi() + "/v1";
    }

    /**
     * The user with its privileges. A user named "browse..." only has the browse role; any
     * other has super.
     */
    public UserInfo getUserInfo(String name) {
        String role = name != null && name.toLowerCase().startsWith("browse") ? "browse" : "super";
        return new UserInfo(name, List.of(new UserInfo.Privilege("all_domains", role)));
    }

    public SystemInfo.Properties getSystemInfo() {
        return array.system;
    }

    public List<Host.Properties> getHosts() {
        synchronized (array) {
            return new ArrayList<>(array.hosts);
        }
    }

    public List<Volume.Properties> getVolumes() {
        synchronized (array) {
            return new ArrayList<>(array.volumes);
        }
    }

    /**
     * The volume with the name, or null.
     */
    public Volume.Properties getVolume(String name) {
        synchronized (array) {
            return array.volumes.stream().filter(v -> v.name.equals(name)).findFirst().orElse(null);
        }
    }

    public List<VLUN.Properties> getVLUNs() {
        synchronized (array) {
            return new ArrayList<>(array.vluns);
        }
    }

    /**
     * Takes a read-only virtual copy (snapshot) of a base volume.
     */
    public Volume.Properties createSnapshot(String baseVolumeName, String snapshotName, String comment) throws Exception {
        synchronized (array) {
            Volume.Properties base = getVolume(baseVolumeName);
            if (base == null) {
                throw new Exception("HTTP 404: volume " + baseVolumeName + " does not exist");
            }
            if (getVolume(snapshotName) != null) {
                throw new Exception("HTTP 409: volume " + snapshotName + " exists");
            }
            Volume.Properties snapshot = array.newVolume(snapshotName, base.sizeMiB, Volume.CopyType.VIRTUAL_COPY);
            snapshot.copyOf = base.name;
            snapshot.baseId = base.id;
            snapshot.parentId = base.id;
            snapshot.readOnly = true;
            snapshot.provisioningType = Volume.ProvType.SNP;
            snapshot.comment = comment;
            debug("created snapshot " + snapshotName + " of " + baseVolumeName);
            return snapshot;
        }
    }

    /**
     * Deletes a volume (a snapshot) and its VLUNs.
     */
    public void deleteVolume(String name) throws Exception {
        synchronized (array) {
            Volume.Properties volume = getVolume(name);
            if (volume == null) {
                throw new Exception("HTTP 404: volume " + name + " does not exist");
            }
            array.vluns.removeIf(v -> v.volumeName.equals(name));
            array.volumes.remove(volume);
            debug("deleted volume " + name);
        }
    }

    /**
     * Exports the volume to the host under the next free LUN.
     */
    public VLUN.Properties createVLUN(String volumeName, String hostname) throws Exception {
        synchronized (array) {
            Volume.Properties volume = getVolume(volumeName);
            if (volume == null) {
                throw new Exception("HTTP 404: volume " + volumeName + " does not exist");
            }
            VLUN.Properties vlun = new VLUN.Properties();
            vlun.volumeName = volumeName;
            vlun.hostname = hostname;
            vlun.lun = (int) array.vluns.stream().filter(v -> hostname.equals(v.hostname)).count() + 1;
            vlun.volumeWWN = volume.wwn;
            vlun.type = 5;
            vlun.active = true;
            array.vluns.add(vlun);
            debug("exported " + volumeName + " to " + hostname + " as LUN " + vlun.lun);
            return vlun;
        }
    }

    private void debug(String message) {
        LoggerWrapper current = logger;
        if (debugMode && current != null) {
            current.debug("3PAR WSAPI " + host + ": " + message);
        }
    }

    /**
     * One in-memory array: two ESXi hosts and two base volumes exported to both.
     */
    private static final class Array {
        private final SystemInfo.Properties system = new SystemInfo.Properties();
        private final List<Host.Properties> hosts = Collections.synchronizedList(new ArrayList<>());
        private final List<Volume.Properties> volumes = new ArrayList<>();
        private final List<VLUN.Properties> vluns = new ArrayList<>();
        private int nextVolumeId = 1;

        Array(String address) {
            system.id = Math.abs(address.hashCode() % 100000);
            system.name = address;
            system.model = "HPE 3PAR 8200";
            system.serialNumber = "CZ" + Math.abs(address.hashCode());
            system.systemVersion = "3.3.1.648";
            system.totalNodes = 2;
            system.masterNode = 0;
            system.onlineNodes = new Integer[]{0, 1};
            system.clusterNodes = new Integer[]{0, 1};
            system.totalCapacityMiB = 4L * 1024 * 1024;
            system.allocatedCapacityMiB = 1024L * 1024;
            system.freeCapacityMiB = system.totalCapacityMiB - system.allocatedCapacityMiB;
            system.failedCapacityMiB = 0L;
            system.timeZone = "UTC";
            for (int i = 1; i <= 2; i++) {
                Host.Properties h = new Host.Properties();
                h.id = i;
                h.name = "esxi-" + i;
                h.persona = 11;
                hosts.add(h);
            }
            for (int i = 1; i <= 2; i++) {
                Volume.Properties v = newVolume("datastore-vv-" + i, 512 * 1024, Volume.CopyType.BASE);
                for (Host.Properties h : hosts) {
                    VLUN.Properties vlun = new VLUN.Properties();
                    vlun.volumeName = v.name;
                    vlun.hostname = h.name;
                    vlun.lun = i;
                    vlun.volumeWWN = v.wwn;
                    vlun.type = 5;
                    vlun.active = true;
                    vluns.add(vlun);
                }
            }
        }

        Volume.Properties newVolume(String name, Integer sizeMiB, int copyType) {
            Volume.Properties v = new Volume.Properties();
            v.id = nextVolumeId++;
            v.name = name;
            v.uuid = UUID.nameUUIDFromBytes((system.name + "/" + name).getBytes()).toString();
            v.wwn = String.format("60002AC%025X", Math.abs((long) (system.name + "/" + name).hashCode()) * 1000 + v.id);
            v.sizeMiB = sizeMiB;
            v.provisioningType = Volume.ProvType.TPVV;
            v.copyType = copyType;
            v.readOnly = false;
            v.state = Volume.State.NORMAL;
            v.creationTimeSec = System.currentTimeMillis() / 1000;
            volumes.add(v);
            return v;
        }
    }
}
