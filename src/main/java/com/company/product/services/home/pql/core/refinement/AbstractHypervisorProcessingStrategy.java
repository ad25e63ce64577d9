/*
 * Fills the shared context once with a map from each hypervisor type key to its host list, for
 * subclasses to read when they match. The map keeps the order of the integration keys.
 */
package com.company.product.services.home.pql.core.refinement;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.core.dto.HostInfo;
import com.company.product.services.hypervisor.core.integration.HypervisorDiscoveryIntegration;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Criteria that read the installation's hypervisor hosts: collect puts under "hypervisorinfo"
 * the hosts of every hypervisor type (with their VM counts), once per context.
 */
public abstract class AbstractHypervisorProcessingStrategy implements ProcessingStrategy {

    protected static final String HYPERVISOR_INFO = "hypervisorinfo";

    @Autowired
    protected IntegrationLocatorService integrationLocatorService;

    @Override
    public void collect(Map<String, Object> context) throws Exception {
        // Several subclasses collect into the same context during one refresh; the first one fills
        // it and the rest return here.
        if (context.containsKey(HYPERVISOR_INFO)) {
            return;
        }
        Map<CommonConstants.HvType, List<HostInfo>> hostInfo = new LinkedHashMap<>();
        IntegrationHolder<HypervisorDiscoveryIntegration> integrations = integrationLocatorService.getIntegrations(HypervisorDiscoveryIntegration.class);
        for (Enum<?> key : integrations.getIntegrationKeys()) {
            HypervisorDiscoveryIntegration integration = integrations.get(key);
            List<HostInfo> hosts = null;
            try {
                // A key with no integration, or one whose host list is null, gets an empty list.
                // Any exception other than FeatureNotSupportedException ends collect without
                // putting anything under HYPERVISOR_INFO.
                hosts = integration == null ? null : integration.collectSupportInformationForHosts().getHostInfoList();
            } catch (FeatureNotSupportedException notSupported) {
                // a hypervisor type that cannot list its hosts counts with none
            }
            // Each key is cast to HvType, so every integration key must be one.
            hostInfo.put((CommonConstants.HvType) key, hosts == null ? new ArrayList<>() : hosts);
        }
        context.put(HYPERVISOR_INFO, hostInfo);
    }
}
