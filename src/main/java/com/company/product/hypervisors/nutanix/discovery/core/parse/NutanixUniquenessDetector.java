/*
 * Decides whether a cluster reported by the Nutanix API, matched by UUID, is already in inventory
 * under another discovery item. With no stored cluster for the UUID the result is NOTHING_FOUND.
 * Otherwise the first stored cluster's discovery item is compared with the given one inside a
 * resolver read, giving MATCH_FOUND, or DUPLICATE_FOUND with a warning and the other discovery
 * item. The outcome is logged and returned as a UniquenessAssessmentResult.
 */
package com.company.product.hypervisors.nutanix.discovery.core.parse;

import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.parse.UniquenessAssessmentResult.RESULT;
import com.company.product.hypervisors.nutanix.discovery.core.services.ClusterService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import io.swagger.client.model.GetDtoApplianceConfigurationClusterDTO;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class NutanixUniquenessDetector {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    public UniquenessAssessmentResult isClusterUnique(GetDtoApplianceConfigurationClusterDTO nutanixCluster, NutanixDiscoveryItem di)
            throws NutanixDiscoveryServiceException {
        try {
            // Single-element arrays let the lambda passed to gr.read write results, since captured
            // locals must be effectively final.
            RESULT[] result = {RESULT.NOTHING_FOUND};
            NutanixDiscoveryItem[] existingDi = {null};
            List<NutanixCluster> candidates = clusterService.getByUuid(nutanixCluster.getUuid());
            // existingDi stays null in this case, and also when a match is found; only
            // DUPLICATE_FOUND fills it.
            if (candidates.isEmpty()) {
                result[0] = RESULT.NOTHING_FOUND;
            } else {
                // Both entities are reattached inside the read callback before their discovery
                // items are navigated and compared.
                gr.read(() -> {
                    // Only the first candidate is examined, even when several stored clusters
                    // share this UUID.
                    NutanixCluster alienCluster = gr.reattach(candidates.get(0));
                    NutanixDiscoveryItem alienDi = alienCluster.getDiscoveryItem();
                    NutanixDiscoveryItem localDi = gr.reattach(di);
                    if (localDi.sharesSameDiscoveryItem(alienDi)) {
                        result[0] = RESULT.MATCH_FOUND;
                    } else {
                        result[0] = RESULT.DUPLICATE_FOUND;
                        // The warning is logged against the local discovery item, with the cluster
                        // name, the owning discovery item's name and the UUID.
                        alerter.l7warn(Options.prefixedBy(new Identifiable[]{localDi}),
                                "nutanix.services.uniqueness.not.unique.cluster",
                                new Object[]{
                                        nutanixCluster.getName(),
                                        alienDi.getName(),
                                        nutanixCluster.getUuid()
                                }
                        );
                        existingDi[0] = alienDi;
                    }
                });
            }
            // Logged on every path, including NOTHING_FOUND, so each assessment leaves one info
            // entry.
            alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "nutanix.services.discovery.uniqueness.result",
                    new Object[]{result[0]});
            return new UniquenessAssessmentResult(result[0], existingDi[0]);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }
}
