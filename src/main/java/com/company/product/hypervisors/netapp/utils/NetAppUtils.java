package com.company.product.hypervisors.netapp.utils;

import com.company.product.lib.netapp.dto.NetAppDto;
import com.company.product.lib.netapp.dto.NetAppSvmDto;
import com.company.product.lib.netapp.dto.NetAppVolumeDto;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

import org.springframework.http.HttpStatus;

/**
 * Common helper methods for NetApp.
 */
public class NetAppUtils {

    private static final Integer MIN_MAJOR_SUPPORTED_VERSION = 9;
    private static final Integer MIN_MINOR_SUPPORTED_VERSION = 6;

    private static final Set<String> SUPPORTED_NETAPP_USER_ROLE = new HashSet<>(Collections.singletonList("admin"));

    private static final String NETAPP_VMWARE_DATASTORE_DEVICE_PREFIX = "600a0980";
    private static final String VOLUME_STATE_ONLINE = "online";
    private static final String SVM_SUBTYPE_SYNC_DESTINATION = "sync_destination";
    private static final String SVM_STATE_STOPPED = "stopped";

    /**
     * Checks if a specific NetApp cluster version is supported by the plugin
     *
     * @param major
     * @param minor
     *
     * @return Whenever or not that specific cluster version is supported.
     */
    public static boolean isSupportedVersion(Integer major, Integer minor) {
        // Versions from 9.6 upward pass: 9.6 and 10.0 return true, 9.5 returns false. major is
        // unboxed, so it must not be null. minor is read only when major is exactly 9. intValue()
        // compares values, because == on two Integer objects compares references.
        return major > MIN_MAJOR_SUPPORTED_VERSION
                || (major.intValue() == MIN_MAJOR_SUPPORTED_VERSION.intValue() && minor >= MIN_MINOR_SUPPORTED_VERSION);
    }


    /**
     * Checks if a specific NetApp user role is supported by the plugin
     *
     * @param role
     *
     * @return Whenever or not that specific user role is supported.
     */
    public static boolean isSupportedUserRole(String role) {
        return SUPPORTED_NETAPP_USER_ROLE.contains(role);
    }

    /**
     * Checks if an http response code is UNAUTHORIZED
     *
     * @param httpResponseCode
     *
     * @return
     */
    public static boolean isUnauthorized(Integer httpResponseCode) {
        return httpResponseCode != null && httpResponseCode.equals(HttpStatus.UNAUTHORIZED.value());
    }

    /**
     * Checks if an http response code is FORBIDDEN
     *
     * @param httpResponseCode
     *
     * @return
     */
    public static boolean isAccessDenied(Integer httpResponseCode) {
        return httpResponseCode != null && httpResponseCode.equals(HttpStatus.FORBIDDEN.value());
    }

    /**
     * Only online volumes should hide unsupported-state alarms.
     */
    public static boolean shouldAlarmForVolumeState(String state) {
        String reported = (state == null ? null : state.trim());
        // Null, empty or blank states never alarm, and "online" in any case does not alarm. Every
        // other value does.
        return reported != null && !reported.isEmpty() && !VOLUME_STATE_ONLINE.equalsIgnoreCase(reported);
    }

    /**
     * Collects the UUIDs of stopped SVMs with the sync-destination subtype.
     */
    public static Set<String> collectDormantSyncDestinationSvmUuids(List<NetAppSvmDto> svms) {
        Set<String> excluded = new HashSet<>();
        // A null list yields an empty, modifiable set rather than null.
        if (svms == null) {
            return excluded;
        }
        for (NetAppSvmDto svm : svms) {
            // Matching ignores case, surrounding spaces, and hyphen versus underscore, so "
            // Sync-Destination " counts. Null entries and entries without a UUID are skipped.
            if (svm != null
                && svm.getUuid() != null
                && SVM_SUBTYPE_SYNC_DESTINATION.equalsIgnoreCase(normalize(svm.getSubtype()))
                && SVM_STATE_STOPPED.equalsIgnoreCase(normalize(svm.getState()))) {
                excluded.add(svm.getUuid());
            }
        }
        return excluded;
    }

    public static boolean isVolumeOnExcludedSvm(NetAppVolumeDto volume, Set<String> excludedSvmUuids) {
        // With no volume or no exclusions, nothing is reported as excluded.
        if (volume == null || excludedSvmUuids == null || excludedSvmUuids.isEmpty()) {
            return false;
        }
        NetAppDto svm = volume.getSvm();
        return svm != null && svm.getUuid() != null && excludedSvmUuids.contains(svm.getUuid());
    }

    private static String normalize(String value) {
        // Example: " sync-destination " becomes "sync_destination".
        return (value == null ? null : value.trim().replace('-', '_'));
    }

    /**
     * Create Vmware-compatible WWN for a LUN
     *
     * @param sn
     *
     * @return
     */
    public static String createLunWwn(String sn) {
        if (sn == null) {
            return null;
        }
        byte[] myBytes = sn.getBytes(StandardCharsets.UTF_8);

        // printHexBinary emits uppercase hex, so the whole result is lowercased. Example: "AB"
        // gives bytes 0x41 0x42 and the WWN "600a09804142".
        return (NETAPP_VMWARE_DATASTORE_DEVICE_PREFIX + DatatypeConverter.printHexBinary(myBytes)).toLowerCase();
    }
}
