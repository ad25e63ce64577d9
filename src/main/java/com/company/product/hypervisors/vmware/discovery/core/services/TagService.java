/*
 * Discovers vSphere tags through the vAPI tagging endpoints, stores them per discovery item, and
 * links each discovered VM to its attached tags. discoverTags preloads every tag the server lists
 * into the DiscoveryContext tag map. The VM methods open a VapiConnection, list each VM's attached
 * tag ids, and resolve every id either from that map or by fetching and upserting it. They then
 * replace the VM's tag collection inside one gr.write. Tag rows are created under a static lock
 * with a second lookup, so concurrent discovery threads do not insert the same tag twice. Servers
 * whose version compares below "6.0" are skipped; the VM methods also skip standalone contexts and
 * give some failures one retry after a pause.
 */
package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.TagServiceException;
import com.company.product.hypervisors.vmware.util.VapiConnection;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.vmware.cis.tagging.Tag;
import com.vmware.cis.tagging.TagAssociation;
import com.vmware.cis.tagging.TagModel;
import com.vmware.vapi.std.DynamicID;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("VmwareTagService") 
public class TagService {
    
    /**
     * Alerter from the AlerterDiscovery qualifier; it receives scan progress, retry notices and
     * each found, created or updated tag.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;
    /**
     * Used for tag lookups, saves and deletes, for reattaching VMs, and to open a ServiceInstance
     * from the discovery item.
     */
    @Autowired
    private GenericResolver gr;
    
    //object lock is required to avoid duplicates during tags discovery in different threads
    private static final Object LOCK = new Object();
    
    /**
     * Milliseconds passed to Thread.sleep before the single retry in the VM tag methods.
     */
    private static final long WAITING_TIME_TO_RETRY_DISCOVERY_TAGS = 1000;

    /**
     * Fills the context's tag map with every tag the server lists, so later per-VM passes can
     * resolve ids without fetching each one again. A ServiceInstance is opened only for the
     * version check, and a separate VapiConnection is opened for the tagging calls. Both are
     * closed by try-with-resources, and any failure becomes a TagServiceException.
     */
    public void discoverTags(DiscoveryContext context) throws TagServiceException {
        VmwareDiscoveryItem di = context.getDi();

        try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, di)) {
            long start = System.currentTimeMillis();
            alerter.l7info("vmware.services.discovery.tag.scan.start", "system.vmware.skip.tag.discovery");
            // When the server version compares below "6.0", the method returns early and leaves
            // the tag map as it was.
            if (!isTagSupported(si)) {
                alerter.l7info("vmware.services.discovery.tag.scan.skip");
                return;
            }

            try (VapiConnection connection = new VapiConnection(di.getHost(), di.getUsername(), di.getPassword())) {

                Pair<Tag, TagAssociation> taggingServices = createTaggingServices(connection);
                Tag taggingService = taggingServices.getOne();

                List<String> tagIds = taggingService.list();
                Map<String, com.company.product.hypervisors.vmware.discovery.core.model.Tag> tagMap = context.getTags();
                for (String tagId : tagIds) {
                    // Ids already in the map were resolved earlier in this context and cost no
                    // remote call or database write.
                    if (tagMap.containsKey(tagId)) {
                        continue;
                    }

                    TagModel tagModel = taggingService.get(tagId);
                    // createOrUpdateTag returns the stored row. It creates the row if none exists,
                    // or refreshes it when its updated time differs from the context timestamp.
                    com.company.product.hypervisors.vmware.discovery.core.model.Tag tag = createOrUpdateTag(tagModel, di, context.getTimestamp());
                    tagMap.put(tagId, tag);
                }

                // The logged count covers every listed id, including those skipped because they
                // were already mapped.
                alerter.l7info("vmware.services.discovery.tag.scan.finish", tagIds.size(), System.currentTimeMillis() - start);
            }
        } catch (Throwable t) {
            throw new TagServiceException(t);
        }
    }
    
    /**
     * Tags a single VM and is skipped for standalone contexts and servers below "6.0". If
     * VmwareUtils.shouldRetryTagDiscovery accepts the failure, it waits, opens a fresh
     * VapiConnection with new stubs and tries once more; the first connection is already closed by
     * then. A failure that is not retried, or any failure of the retry, surfaces as a
     * TagServiceException. An interrupted sleep propagates as InterruptedException.
     */
    public void discoverVmTags(VirtualMachine vm, com.vmware.vim25.mo.VirtualMachine rawVm, DiscoveryContext context) throws TagServiceException, InterruptedException {
        if (context.isStandalone() || !isTagSupported(rawVm)) {
            return;
        }
        
        // Declared outside the try block.
        Tag taggingService = null;
        TagAssociation tagAssociation = null;
        
        VmwareDiscoveryItem di = context.getDi();

        try (VapiConnection connection = new VapiConnection(di.getHost(), di.getUsername(), di.getPassword())) {

            Pair<Tag, TagAssociation> taggingServices = createTaggingServices(connection);
            taggingService = taggingServices.getOne();
            tagAssociation = taggingServices.getTwo();
            
            discoverVmTags(context, vm, rawVm.getMOR(), taggingService, tagAssociation);
        } catch (Throwable t) {
            if (!VmwareUtils.shouldRetryTagDiscovery(t)) {
                throw new TagServiceException(t);
            }
            
            //retry tags discovery once more
            Thread.sleep(WAITING_TIME_TO_RETRY_DISCOVERY_TAGS);
            alerter.l7info("vmware.services.discovery.tag.retry", vm.getName());
            try (VapiConnection retryConnection = new VapiConnection(di.getHost(), di.getUsername(), di.getPassword())) {
                Pair<Tag, TagAssociation> retryServices = createTaggingServices(retryConnection);
                discoverVmTags(context, vm, rawVm.getMOR(), retryServices.getOne(), retryServices.getTwo());
            } catch (TagServiceException e) {
                throw e;
            } catch (Throwable t2) {
                throw new TagServiceException(t2);
            }
        }
    }
    
    /**
     * Tags many VMs over one shared VapiConnection and one pair of stubs. The version check uses
     * only the first entry's raw VM, so every VM in the map is treated as living on that server.
     * An empty map returns before any connection is made.
     */
    public void discoverVmTags(Map<VirtualMachine, com.vmware.vim25.mo.VirtualMachine> vmMap, DiscoveryContext context) throws TagServiceException {
        if (vmMap.isEmpty()) {
            return;
        }
        
        if (context.isStandalone() || !isTagSupported(vmMap.get(vmMap.keySet().iterator().next()))) {
            return;
        }
        
        VmwareDiscoveryItem di = context.getDi();
        long start = System.currentTimeMillis();
        alerter.l7info("vmware.services.discovery.tag.vm.start");
        
        try (VapiConnection connection = new VapiConnection(di.getHost(), di.getUsername(), di.getPassword())) {
            Pair<Tag, TagAssociation> taggingServices = createTaggingServices(connection);
            Tag taggingService = taggingServices.getOne();
            TagAssociation tagAssociation = taggingServices.getTwo();
            
            for (Map.Entry<VirtualMachine, com.vmware.vim25.mo.VirtualMachine> entry : vmMap.entrySet()) {
                VirtualMachine vm = entry.getKey();
                com.vmware.vim25.mo.VirtualMachine rawVm = entry.getValue();
                try {
                    discoverVmTags(context, vm, rawVm.getMOR(), taggingService, tagAssociation);
                } catch (Exception ex) {

                    // A retryable failure gets one more attempt with the same stubs after the
                    // pause. If that attempt also fails, or the failure is not retryable, the
                    // exception leaves the loop, the outer catch wraps it, and later VMs in the
                    // map are not processed.
                    if (VmwareUtils.shouldRetryTagDiscovery(ex)) {

                        //retry tags discovery once more
                        Thread.sleep(WAITING_TIME_TO_RETRY_DISCOVERY_TAGS);
                        alerter.l7info("vmware.services.discovery.tag.retry", vm.getName());
                        discoverVmTags(context, vm, rawVm.getMOR(), taggingService, tagAssociation);
                    } else {
                        throw new TagServiceException(ex);
                    }
                }
            }
            
            alerter.l7info("vmware.services.discovery.tag.vm.finish", System.currentTimeMillis() - start);
        } catch (Throwable t) {
            throw new TagServiceException(t);
        }
    }
    
    /**
     * Reads the tag ids attached to one VM through the association stub, keyed by the VM's managed
     * object reference converted to a DynamicID. It passes them to mapTagsToVm and wraps any
     * failure.
     */
    private void discoverVmTags(DiscoveryContext context, VirtualMachine vm, ManagedObjectReference vmMorId, Tag taggingService, TagAssociation tagAssociation) throws TagServiceException {
        try {
            List<String> tagIds = tagAssociation.listAttachedTags(toDynamicId(vmMorId));
            mapTagsToVm(context, vm, taggingService, tagIds);
        } catch (Throwable t) {
            throw new TagServiceException(t);
        }
    }
    
    private void mapTagsToVm(DiscoveryContext context, VirtualMachine vm, Tag taggingService, List<String> tagIds) throws Exception {
        List<com.company.product.hypervisors.vmware.discovery.core.model.Tag> tags = new ArrayList<>();
        
        for (String tagId : tagIds) {
            com.company.product.hypervisors.vmware.discovery.core.model.Tag tag;
            
            // A tag id missing from the context is fetched and upserted. It is then cached in the
            // map when the context has one, so later VMs that share the tag skip the fetch.
            if (context.getTags() != null && context.getTags().containsKey(tagId)) {
                tag = context.getTags().get(tagId);
            } else {
                TagModel tagModel = taggingService.get(tagId);
                tag = createOrUpdateTag(tagModel, context.getDi(), context.getTimestamp());

                if (context.getTags() != null) {
                    context.getTags().put(tagId, tag);
                }
            }
            
            alerter.l7info(Options.prefixedBy(vm), "vmware.services.discovery.found.tag", tag.getName());
            
            tags.add(tag);
        }
        
        // The tag list is built before this write, so remote calls happen outside it; inside, the
        // VM is reattached and its collection replaced. An existing collection is cleared and
        // refilled in place rather than swapped, and an empty id list leaves the VM with no tags.
        gr.write(() -> {  
            VirtualMachine localVm = gr.reattach(vm);
            if (localVm.getTags() == null) {
                localVm.setTags(tags);
            } else {
                localVm.getTags().clear();

                if (!tags.isEmpty()) {
                    localVm.getTags().addAll(tags);
                }
            }
        });
    }
    
    private DynamicID toDynamicId(ManagedObjectReference vmMor) {
        // Keeps the managed object reference's type and value, so the vAPI association call
        // addresses the same vSphere object.
        return new DynamicID(vmMor.getType(), vmMor.getValue());
    }
    
    private com.company.product.hypervisors.vmware.discovery.core.model.Tag createOrUpdateTag(TagModel tagModel, VmwareDiscoveryItem di, DateTime timestamp) throws TagServiceException {
        String tagId = tagModel.getId();
        
        // The lookup is keyed by tag id and discovery item, so the same vSphere tag seen through
        // two discovery items yields two rows.
        com.company.product.hypervisors.vmware.discovery.core.model.Tag existingTag = getByTagIdAndDi(tagId, di);
        if (existingTag == null) {
            boolean wasCreatedInThisThread = true;
            
            // The first lookup avoids the lock in the common case. The repeat lookup under the
            // lock catches a row that another thread saved in between. The lock is static, so
            // creation is serialized across all instances and all discovery items.
            synchronized (LOCK) {
                existingTag = getByTagIdAndDi(tagId, di);
                if (existingTag == null) {
                    existingTag = createTag(tagModel, di, timestamp);
                } else {
                    wasCreatedInThisThread = false;
                }
            }
            
            alerter.l7info(wasCreatedInThisThread ? "vmware.services.discovery.found.tag.created" : "vmware.services.discovery.found.tag.created.in.another.thread", existingTag.getName());
        } else if (!timestamp.equals(existingTag.getUpdated())) {
            updateTag(existingTag, tagModel, timestamp);
            alerter.l7info("vmware.services.discovery.found.tag.updated", existingTag.getName());
        }
        
        return existingTag;
    }
    
    /**
     * New rows start with added and updated both set to the discovery timestamp, and with
     * condition NORMAL.
     */
    private com.company.product.hypervisors.vmware.discovery.core.model.Tag createTag(TagModel tagModel, VmwareDiscoveryItem di, DateTime timestamp) {
        com.company.product.hypervisors.vmware.discovery.core.model.Tag tag = new com.company.product.hypervisors.vmware.discovery.core.model.Tag().
                setName(tagModel.getName()).
                setTagId(tagModel.getId()).
                setDiscoveryItem(di).
                setAdded(timestamp).
                setUpdated(timestamp);
        tag.setCondition(Hierarchical.CONDITION.NORMAL);

        gr.save(tag);
        
        return tag;
    }
    
    private void updateTag(com.company.product.hypervisors.vmware.discovery.core.model.Tag tag, TagModel tagModel, DateTime timestamp) {
        // tagId is rewritten with the same id the row was found by; what actually changes is the
        // name, updated time and condition.
        tag.setName(tagModel.getName()).
                setTagId(tagModel.getId()).
                setUpdated(timestamp);
        tag.setCondition(Hierarchical.CONDITION.NORMAL);

        gr.save(tag);
    }
    
    private Pair<Tag, TagAssociation> createTaggingServices(VapiConnection connection) {
        // Both stubs are created from the given connection. The pair holds the tag stub first and
        // the association stub second.
        Tag taggingService = connection.createStub(Tag.class);
        TagAssociation tagAssociation = connection.createStub(TagAssociation.class);
        
        return new ImmutablePair(taggingService, tagAssociation);
    }
    
    public Collection<com.company.product.hypervisors.vmware.discovery.core.model.Tag> getByDi(VmwareDiscoveryItem di) throws TagServiceException {
        try {
            return gr.getMultipleByAttribute(com.company.product.hypervisors.vmware.discovery.core.model.Tag.class, null, 
                    com.company.product.hypervisors.vmware.discovery.core.model.Tag.COLUMN_DISCOVERY_ITEM, di);
        } catch (Throwable t) {
            throw new TagServiceException(t);
        }
    }
    
    public void removeByDiscoveryItem(VmwareDiscoveryItem di) throws TagServiceException {
        try {
            gr.removeByAttribute(com.company.product.hypervisors.vmware.discovery.core.model.Tag.class, null, 
                    com.company.product.hypervisors.vmware.discovery.core.model.Tag.COLUMN_DISCOVERY_ITEM, di);
        } catch (Throwable t) {
            throw new TagServiceException(t);
        }
    }
    
    /**
     * createOrUpdateTag treats a null result from this lookup as "no row yet" and goes on to
     * create one.
     */
    private com.company.product.hypervisors.vmware.discovery.core.model.Tag getByTagIdAndDi(String tagId, VmwareDiscoveryItem di) throws TagServiceException {
        try {
            return gr.getSingleByAttribute(com.company.product.hypervisors.vmware.discovery.core.model.Tag.class, null,
                    com.company.product.hypervisors.vmware.discovery.core.model.Tag.COLUMN_TAG_ID, tagId,
                    com.company.product.hypervisors.vmware.discovery.core.model.Tag.COLUMN_DISCOVERY_ITEM, di);
        } catch (Throwable t) {
            throw new TagServiceException(t);
        }
    }
    
    private boolean isTagSupported(com.vmware.vim25.mo.VirtualMachine rawVm) {
        // Takes the ServiceInstance from the VM's existing server connection instead of creating
        // one from the discovery item.
        return isTagSupported(rawVm.getServerConnection().getServiceInstance());
    }

    private boolean isTagSupported(ServiceInstance serviceInstance) {
        // A result of zero or more against "6.0" enables tagging; for example, a version equal to
        // "6.0" compares to zero and passes.
        int versionCompare = VersionComparator.compare(serviceInstance.getAboutInfo().getVersion(), "6.0");

        return versionCompare >= 0;
    }

    public void remove(com.company.product.hypervisors.vmware.discovery.core.model.Tag tag) throws TagServiceException {
        try {
            gr.remove(tag);
        } catch (Throwable t) {
            throw new TagServiceException(t);
        }
    }
}
