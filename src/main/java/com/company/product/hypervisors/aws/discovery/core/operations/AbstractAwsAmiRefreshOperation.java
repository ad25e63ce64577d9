package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.services.AmiService;
import com.company.product.hypervisors.aws.discovery.core.services.RegionService;
import com.company.product.services.core.model.Hierarchical;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base for refreshing AMIs: stores a discovered AMI as the replica AMI of its region, updating the
 * stored one of the same replica (or image) when there is one.
 */
public abstract class AbstractAwsAmiRefreshOperation extends AbstractAwsDiscoveryOperation {

    @Autowired
    protected AmiService amiService;

    @Autowired
    protected RegionService regionService;

    /**
     * Saves the discovered AMI under the stored region of the account; the stored AMI with the
     * replica uuid (or, without one, the same image) takes the discovered values. Returns the
     * stored AMI.
     */
    protected Ami updateAmi(String replicaUuid, AwsDiscoveryItem di, String regionUuid, Ami newAmi) throws Exception {
        final Object[] result = new Object[1];
        gr.write(() -> {
            Region region = regionService.get(gr.reattach(di), regionUuid);
            if (region == null) {
                throw new IllegalStateException("region " + regionUuid + " of " + di.getName() + " is not discovered");
            }
            Ami stored = null;
            for (Ami candidate : amiService.getByRegion(region)) {
                boolean sameReplica = replicaUuid != null && replicaUuid.equals(candidate.getReplicaUuid());
                boolean sameImage = candidate.getAmiId() != null && candidate.getAmiId().equals(newAmi.getAmiId());
                if (sameReplica || (replicaUuid == null && sameImage)) {
                    stored = candidate;
                    break;
                }
            }
            if (stored == null) {
                stored = newAmi.setRegion(region).setReplicaUuid(replicaUuid != null ? replicaUuid : newAmi.getReplicaUuid());
            } else {
                stored.setUuid(newAmi.getUuid())
                        .setAmiId(newAmi.getAmiId())
                        .setName(newAmi.getName())
                        .setVirtualizationType(newAmi.getVirtualizationType())
                        .setSize(newAmi.getSize())
                        .setUpdated(newAmi.getUpdated());
            }
            stored.setCondition(Hierarchical.CONDITION.NORMAL);
            result[0] = gr.save(stored);
        });
        return (Ami) result[0];
    }
}
