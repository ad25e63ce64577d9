package com.company.product.services.job.networkmapping.core;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.networkmapping.core.call.SaveNetworkMappingRequest;
import com.company.product.services.job.networkmapping.core.model.NetworkMapping;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Network mapping rules: which network the replicas or recovered VMs of a source network are
 * connected to (in production and in test runs). Jobs name the rules they use in their options
 * (JobOptions.networkMappingVidList), so a rule in use blocks its removal.
 */
@Service
public class NetworkMappingService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    /**
     * Creates (no id) or updates a rule. One rule per source network and hypervisor type: saving a
     * second rule for the same source fails.
     */
    public Long save(SaveNetworkMappingRequest request) throws Exception {
        final Long[] id = new Long[1];
        gr.write(() -> {
            NetworkMapping existing = gr.getSingleByAttribute(NetworkMapping.class, null,
                    NetworkMapping.FIELD_SOURCE_NETWORK_VID, request.getSourceNetworkVid(), "hvType", request.getHvType());
            if (existing != null && !existing.getId().equals(request.getId())) {
                throw new IllegalArgumentException(Lang.get("network.mapping.source.already.mapped"));
            }
            boolean isNew = request.getId() == null;
            NetworkMapping mapping = isNew ? new NetworkMapping() : gr.get(NetworkMapping.class, request.getId());
            ValidationUtils.assertNotNull(mapping, "common.no.item");
            if (isNew) {
                mapping.setAdded(DatetimeUtils.getCurrentDatetime());
            }
            mapping.setHvType(request.getHvType())
                    .setSourceNetworkVid(request.getSourceNetworkVid())
                    .setTargetNetworkType(request.getTargetNetworkType())
                    .setTargetNetworkVid(request.getTargetNetworkType() == NetworkMapping.NETWORK_TYPE.NETWORK
                            ? request.getTargetNetworkVid() : null)
                    .setTestNetworkType(request.getTestNetworkType() == null ? request.getTargetNetworkType() : request.getTestNetworkType())
                    .setTestNetworkVid(request.getTestNetworkType() == null ? mapping.getTargetNetworkVid()
                            : request.getTestNetworkType() == NetworkMapping.NETWORK_TYPE.NETWORK ? request.getTestNetworkVid() : null)
                    .setUpdated(DatetimeUtils.getCurrentDatetime());
            id[0] = gr.save(mapping).getId();
            alerter.l7info(isNew ? "services.network.mapping.created" : "services.network.mapping.updated",
                    mapping.getSourceNetworkVid(), id[0]);
        });
        return id[0];
    }

    /**
     * The rule can be removed when no job uses it; the jobs that do are the blocking items.
     */
    public OperationCheckResponse canRemove(NetworkMapping networkMapping) {
        List<Job> jobs = getJobsUsing(networkMapping);
        return new OperationCheckResponse(jobs, null, jobs.isEmpty());
    }

    /**
     * Removes the rule and takes it out of the options of the jobs that named it.
     */
    public void remove(NetworkMapping networkMapping) throws Exception {
        gr.write(() -> {
            NetworkMapping local = gr.reattach(networkMapping);
            for (Job job : getJobsUsing(local)) {
                JobOptions options = job.getJobOptions();
                options.getNetworkMappingVidList().removeIf(ref -> refersTo(ref, local));
                gr.save(options);
            }
            gr.remove(local);
            alerter.l7info("services.network.mapping.removed", local.getSourceNetworkVid(), local.getId());
        });
    }

    /**
     * The rules the jobs use, each once, in the order the jobs name them.
     */
    public List<NetworkMapping> collectNetworkMappingsFromJobs(Long[] jobIds) throws Exception {
        Map<Long, NetworkMapping> result = new LinkedHashMap<>();
        if (jobIds == null) {
            return new ArrayList<>();
        }
        gr.read(() -> {
            for (Job job : gr.get(Job.class, jobIds)) {
                JobOptions options = job.getJobOptions();
                if (options == null || options.getNetworkMappingVidList() == null) {
                    continue;
                }
                for (String ref : options.getNetworkMappingVidList()) {
                    Long id = toId(ref);
                    if (id != null && !result.containsKey(id)) {
                        NetworkMapping mapping = gr.get(NetworkMapping.class, id);
                        if (mapping != null) {
                            result.put(id, mapping);
                        }
                    }
                }
            }
        });
        return new ArrayList<>(result.values());
    }

    /**
     * Where the job's rules (network mapping on) put the adapters of a machine the job makes: each
     * adapter whose network a rule of the job maps, by its identifier, to the identifier of the
     * rule's network (in a test run its test network), or to null when the rule leaves it not
     * connected (no network, or an isolated one, which only recoveries and test failovers make).
     * Adapters of a network without a rule keep their network. Called inside a resolver read.
     */
    public Map<String, String> resolveNicMapping(JobOptions options, List<? extends VmVirtualNic> nics, boolean testMode,
            Function<Net, String> targetIdentifier) {
        Map<String, String> result = new LinkedHashMap<>();
        if (options == null || options.getNetworkMappingMode() != JobOptions.NETWORK_MAPPING_MODE.ALWAYS
                || options.getNetworkMappingVidList() == null || nics == null) {
            return result;
        }
        for (VmVirtualNic nic : nics) {
            for (String ref : options.getNetworkMappingVidList()) {
                Long id = toId(ref);
                NetworkMapping mapping = id == null ? null : gr.get(NetworkMapping.class, id);
                if (mapping != null && nic.getNetwork() != null
                        && mapping.getSourceNetworkVid().equals(InventoryTypeService.toVid(nic.getNetwork()))) {
                    NetworkMapping.NETWORK_TYPE type = testMode ? mapping.getTestNetworkType() : mapping.getTargetNetworkType();
                    Net network = type != NetworkMapping.NETWORK_TYPE.NETWORK ? null
                            : InventoryUtils.get(gr, testMode ? mapping.getTestNetworkVid() : mapping.getTargetNetworkVid());
                    result.put(nic.getNicIdentifier(), network == null ? null : targetIdentifier.apply(network));
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Whether a rule maps from or to the network (so the network cannot go away unnoticed).
     */
    public boolean containsReferencesTo(String networkVid) throws Exception {
        if (networkVid == null) {
            return false;
        }
        return Boolean.TRUE.equals(gr.readAndReturn(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                return (T) Boolean.valueOf(gr.exists(NetworkMapping.class, NetworkMapping.FIELD_SOURCE_NETWORK_VID, networkVid)
                        || gr.exists(NetworkMapping.class, NetworkMapping.FIELD_TARGET_NETWORK_VID, networkVid)
                        || gr.exists(NetworkMapping.class, NetworkMapping.FIELD_TEST_NETWORK_VID, networkVid));
            }
        }));
    }

    private List<Job> getJobsUsing(NetworkMapping networkMapping) {
        List<Job> result = new ArrayList<>();
        for (Job job : gr.getAll(Job.class)) {
            JobOptions options = job.getJobOptions();
            if (options != null && options.getNetworkMappingVidList() != null
                    && options.getNetworkMappingVidList().stream().anyMatch(ref -> refersTo(ref, networkMapping))) {
                result.add(job);
            }
        }
        return result;
    }

    private static boolean refersTo(String ref, NetworkMapping networkMapping) {
        Long id = toId(ref);
        return id != null && id.equals(networkMapping.getId());
    }

    /**
     * A job names a rule by its vid (or, in older data, its id).
     */
    private static Long toId(String ref) {
        if (ref == null || ref.isEmpty()) {
            return null;
        }
        try {
            return Long.valueOf(ref);
        } catch (NumberFormatException e) {
            return InventoryTypeService.getIdFromVid(ref);
        }
    }
}
