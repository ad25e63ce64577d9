// Stand-in for the program maker's storage-policy (SPBM) client in the com.vmware namespace (in no public
// SDK). It answers from the in-memory vSphere stand-in: storage policies are kept per host.
package com.vmware.service;

import com.vmware.pbm.ArrayOfAnyType;
import com.vmware.pbm.PbmCapabilityDiscreteSet;
import com.vmware.pbm.PbmCapabilityMetadata;
import com.vmware.pbm.PbmCapabilityMetadataPerCategory;
import com.vmware.pbm.PbmCapabilityMetadataUniqueId;
import com.vmware.pbm.PbmCapabilityProfile;
import com.vmware.pbm.PbmCapabilityProfileCreateSpec;
import com.vmware.pbm.PbmCapabilityPropertyMetadata;
import com.vmware.pbm.PbmProfile;
import com.vmware.pbm.PbmProfileId;
import com.vmware.pbm.PbmProfileResourceType;
import com.vmware.vim25.ClusterIoFilterInfo;
import com.vmware.vim25.mo.VsphereInventory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A session with the storage policy service of a vCenter. Every host starts with the default
 * "VM Encryption Policy"; the capabilities offered are one REPLICATION capability per I/O filter
 * installed on any cluster of the host ("name@REPLICATION").
 */
public class SPBMService implements AutoCloseable {

    public static final String CATEGORY_REQUIREMENT = "REQUIREMENT";
    public static final String REPLICATION_SUB_CATEGORY = "REPLICATION";

    private static final Map<String, List<PbmCapabilityProfile>> PROFILES = new ConcurrentHashMap<>();

    private final String host;
    private final Integer port;
    private final String sessionCookie;

    public SPBMService(String host, Integer port, String sessionCookie) {
        if (sessionCookie == null || sessionCookie.isEmpty()) {
            throw new IllegalArgumentException("No vCenter session cookie");
        }
        this.host = host;
        this.port = port;
        this.sessionCookie = sessionCookie;
    }

    private List<PbmCapabilityProfile> profiles() {
        return PROFILES.computeIfAbsent(String.valueOf(host), h -> {
            List<PbmCapabilityProfile> list = new CopyOnWriteArrayList<>();
            PbmCapabilityProfile encryption = new PbmCapabilityProfile();
            PbmProfileId id = new PbmProfileId();
            id.setUniqueId(UUID.nameUUIDFromBytes((h + "VM Encryption Policy").getBytes()).toString());
            encryption.setProfileId(id);
            encryption.setName("VM Encryption Policy");
            encryption.setProfileCategory(CATEGORY_REQUIREMENT);
            encryption.setResourceType(getStorageResourceType());
            list.add(encryption);
            return list;
        });
    }

    public List<PbmProfileId> getListProfileId() {
        List<PbmProfileId> result = new ArrayList<>();
        for (PbmCapabilityProfile profile : profiles()) {
            result.add(profile.getProfileId());
        }
        return result;
    }

    public List<PbmProfileId> queryProfile(String category) {
        List<PbmProfileId> result = new ArrayList<>();
        for (PbmCapabilityProfile profile : profiles()) {
            if (category == null || category.equals(profile.getProfileCategory())) {
                result.add(profile.getProfileId());
            }
        }
        return result;
    }

    public List<PbmProfile> getListProfile(List<PbmProfileId> profileIds) {
        List<PbmProfile> result = new ArrayList<>();
        for (PbmProfileId id : profileIds) {
            for (PbmCapabilityProfile profile : profiles()) {
                if (profile.getProfileId().getUniqueId().equals(id.getUniqueId())) {
                    result.add(profile);
                }
            }
        }
        return result;
    }

    public PbmProfileResourceType getStorageResourceType() {
        PbmProfileResourceType type = new PbmProfileResourceType();
        type.setResourceType("STORAGE");
        return type;
    }

    public List<PbmCapabilityMetadataPerCategory> pbmFetchCapabilityMetadata() {
        Set<String> filters = new LinkedHashSet<>();
        for (List<ClusterIoFilterInfo> infos : VsphereInventory.host(host).clusterIoFilters.values()) {
            for (ClusterIoFilterInfo info : infos) {
                filters.add(info.getName());
            }
        }
        PbmCapabilityMetadataPerCategory category = new PbmCapabilityMetadataPerCategory();
        category.setSubCategory(REPLICATION_SUB_CATEGORY);
        for (String filter : filters) {
            PbmCapabilityMetadata capability = new PbmCapabilityMetadata();
            PbmCapabilityMetadataUniqueId id = new PbmCapabilityMetadataUniqueId();
            id.setNamespace("IOFILTERS");
            id.setId(filter + "@" + REPLICATION_SUB_CATEGORY);
            capability.setId(id);
            capability.setSummary("Replication by " + filter);
            PbmCapabilityPropertyMetadata property = new PbmCapabilityPropertyMetadata();
            property.setId(filter);
            property.setType("string");
            PbmCapabilityDiscreteSet set = new PbmCapabilityDiscreteSet();
            set.getValues().add("enabled");
            ArrayOfAnyType allowed = new ArrayOfAnyType();
            allowed.getAnyType().add(set);
            property.setAllowedValue(allowed);
            capability.getPropertyMetadata().add(property);
            category.getCapabilityMetadata().add(capability);
        }
        List<PbmCapabilityMetadataPerCategory> result = new ArrayList<>();
        result.add(category);
        return result;
    }

    public PbmProfileId createPbm(PbmCapabilityProfileCreateSpec spec) {
        for (PbmCapabilityProfile existing : profiles()) {
            if (existing.getName().equals(spec.getName())) {
                throw new IllegalStateException("A storage policy named " + spec.getName() + " exists");
            }
        }
        PbmCapabilityProfile profile = new PbmCapabilityProfile();
        PbmProfileId id = new PbmProfileId();
        id.setUniqueId(UUID.randomUUID().toString());
        profile.setProfileId(id);
        profile.setName(spec.getName());
        profile.setDescription(spec.getDescription());
        profile.setProfileCategory(spec.getCategory() == null ? CATEGORY_REQUIREMENT : spec.getCategory());
        profile.setResourceType(spec.getResourceType());
        profile.setConstraints(spec.getConstraints());
        profiles().add(profile);
        return id;
    }

    /**
     * The I/O filters the rules of the host's storage policy with this id ask for (by capability "filter@REPLICATION");
     * none for an unknown policy.
     */
    public static List<String> filtersOf(String host, String profileId) {
        List<String> filters = new ArrayList<>();
        for (PbmCapabilityProfile profile : PROFILES.getOrDefault(String.valueOf(host), List.of())) {
            if (profile.getProfileId().getUniqueId().equals(profileId)
                    && profile.getConstraints() instanceof com.vmware.pbm.PbmCapabilitySubProfileConstraints constraints) {
                for (com.vmware.pbm.PbmCapabilitySubProfile rules : constraints.getSubProfiles()) {
                    for (com.vmware.pbm.PbmCapabilityInstance capability : rules.getCapability()) {
                        filters.add(capability.getId().getId().replace("@" + REPLICATION_SUB_CATEGORY, ""));
                    }
                }
            }
        }
        return filters;
    }

    public Integer getPort() {
        return port;
    }

    @Override
    public void close() {
    }
}
