// Stand-in for HPE 3PAR WSAPI client library (com.hp.hpsd.wsapi), which no registry serves.
// There is no array behind it: the arrays (system, accounts, hosts, volumes with their WWNs and the
// hosts they are exported to) are read from the resource standins/hpe3par-inventory.txt into memory,
// where the calls read and change them. An address reaches the array named by its first label
// (3par-a.lab.local reaches 3par-a); an address of no listed array cannot be reached, and a user
// the array does not hold, or a wrong password, is refused.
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
        // This stub sends no request: it looks the array up in memory and compares the password
        // with the one in the inventory, whereas the WSAPI signs in by posting the credentials to
        // /api/v1/credentials and receiving a session key.
        this.array = host == null ? null : ARRAYS.get(host.toLowerCase().replaceAll("\\..*", ""));
        if (array == null) {
            throw new ConnectException("Connection refused: " + host);
        }
        String[] account = array.accounts.get(String.valueOf(username));
        if (account == null || !account[0].equals(password)) {
            throw new SecurityException("HTTP 403: invalid username or password");
        }
        this.host = host;
        this.port = port == null ? 8080 : port;
        this.username = username;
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
     * The user with its privileges: its role on the array, in all domains.
     */
    public UserInfo getUserInfo(String name) {
        // Here a user the array does not hold gets the role browse, whereas the WSAPI answers a
        // request for an unknown user with an error.
        String role = array.accounts.getOrDefault(name, new String[] {null, "browse"})[1];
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
            // This stub deletes a volume that is still exported and drops its VLUNs with it,
            // whereas the array refuses to remove an exported volume.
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
            // This stub does not check the hostname against the array's hosts, whereas the WSAPI
            // refuses to export a volume to a host that does not exist.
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

    static {
        try (java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(
                APIAccessor.class.getClassLoader().getResourceAsStream("standins/hpe3par-inventory.txt"),
                java.nio.charset.StandardCharsets.UTF_8))) {
            Array array = null;
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                String[] f = line.trim().split("\\s+");
                if (f[0].isEmpty() || f[0].startsWith("#")) {
                    continue;
                }
                switch (f[0]) {
                    case "Array" -> ARRAYS.put(f[1], array = new Array(f[1], f[2].replace("%20", " "), f[3], f[4]));
                    case "Account" -> array.accounts.put(f[1], new String[] {f[2], f[3]});
                    case "Host" -> array.addHost(f[1], Integer.valueOf(f[2]));
                    case "Volume" -> array.addVolume(f[1], Integer.valueOf(f[2]), f[3], f.length > 4 ? f[4].split(",") : new String[0]);
                    default -> throw new IllegalStateException("hpe3par-inventory.txt: " + line);
                }
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * One in-memory array, as its lines in the inventory file give it.
     */
    private static final class Array {
        private final SystemInfo.Properties system = new SystemInfo.Properties();
        /** user name -> {password, role}. */
        private final Map<String, String[]> accounts = new ConcurrentHashMap<>();
        private final List<Host.Properties> hosts = Collections.synchronizedList(new ArrayList<>());
        private final List<Volume.Properties> volumes = new ArrayList<>();
        private final List<VLUN.Properties> vluns = new ArrayList<>();
        private int nextVolumeId = 1;

        Array(String name, String model, String serialNumber, String version) {
            system.id = Math.abs(name.hashCode() % 100000);
            system.name = name;
            system.model = model;
            system.serialNumber = serialNumber;
            system.systemVersion = version;
            system.totalNodes = 2;
            system.masterNode = 0;
            system.onlineNodes = new Integer[]{0, 1};
            system.clusterNodes = new Integer[]{0, 1};
            system.totalCapacityMiB = 4L * 1024 * 1024;
            system.allocatedCapacityMiB = 1024L * 1024;
            system.freeCapacityMiB = system.totalCapacityMiB - system.allocatedCapacityMiB;
            system.failedCapacityMiB = 0L;
            system.timeZone = "UTC";
        }

        void addHost(String name, Integer persona) {
            Host.Properties h = new Host.Properties();
            h.id = hosts.size() + 1;
            h.name = name;
            h.persona = persona;
            hosts.add(h);
        }

        /** A base volume with this WWN, exported to the hosts under the next LUN of each. */
        void addVolume(String name, Integer sizeMiB, String wwn, String[] exportedTo) {
            Volume.Properties v = newVolume(name, sizeMiB, Volume.CopyType.BASE);
            v.wwn = wwn;
            for (String host : exportedTo) {
                VLUN.Properties vlun = new VLUN.Properties();
                vlun.volumeName = v.name;
                vlun.hostname = host;
                vlun.lun = (int) vluns.stream().filter(l -> host.equals(l.hostname)).count() + 1;
                vlun.volumeWWN = v.wwn;
                vlun.type = 5;
                vlun.active = true;
                vluns.add(vlun);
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
