/*
 * Builds a non-transient event that reports an agent or transporter being reused or upgraded for a
 * discovery item. The constructor picks the title and description keys from the item's concrete
 * type and the requested confirm reason. For Hyper-V it also weighs the item's own stored confirm
 * reason and whether the current tenant is the master. Every accepted path stores the item id in
 * lParam and its inventory type UUID in rParam, which are exposed through ParameterAware. Any
 * unsupported item type or reason throws FeatureNotSupportedException, so no event object is
 * created.
 */
package com.company.product.hypervisors.shared.event;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;

/**
 * Only INFO, ERROR and WARNING severities are allowed for this event.
 */
@EventObject(
        uuid = "6L6CORG5PCRAG0MVMOSZAJKCVAZLWUO2",
        id = "discovery.item.transporter.confirmation",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO , PlatformEventConstants.SEVERITY.ERROR , PlatformEventConstants.SEVERITY.WARNING}
)
public class TransporterConfirmationAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;
    private Long rParam;

    // Passes zero affected hosts, a count that only the Hyper-V and Proxmox cluster texts read.
    public TransporterConfirmationAlarm(DiscoveryItem diSource , CommonConstants.CONFIRM_REASON confirmReason) {
        this(diSource , confirmReason , 0);
    }

    public TransporterConfirmationAlarm(DiscoveryItem diSource , CommonConstants.CONFIRM_REASON confirmReason , int affectedHosts) {
        // Physical and Oracle RMAN items accept only the two reuse reasons, and each reason maps
        // to its own key pair with the host as the description argument.
        if(diSource instanceof PhysicalDiscoveryItem di) {
            switch (confirmReason) {
                case REUSE_PHYSICAL_AGENT -> {
                    setL7Title("universal.event.physical.di.agent.reuse.title");
                    setL7Description("universal.event.physical.di.agent.reuse.text", di.getHost());
                }
                case REUSE_TRANSPORTER -> {
                    setL7Title("universal.event.physical.di.transporter.reuse.title");
                    setL7Description("universal.event.physical.di.transporter.reuse.text", di.getHost());
                }
                default -> throw new FeatureNotSupportedException();
            }
            // Set only after a text was chosen, because the default case throws first.
            this.lParam = diSource.getId();
            this.rParam = InventoryTypeService.getTypeInfoFromInstance(diSource).getType().getTypeUuid();
        } else if(diSource instanceof OracleRmanDiscoveryItem di) {
            switch (confirmReason) {
                case REUSE_PHYSICAL_AGENT -> {
                    setL7Title("universal.event.oracle.rman.di.agent.reuse.title");
                    setL7Description("universal.event.oracle.rman.di.agent.reuse.text", di.getHost());
                }
                case REUSE_TRANSPORTER -> {
                    setL7Title("universal.event.oracle.rman.di.transporter.reuse.title");
                    setL7Description("universal.event.oracle.rman.di.transporter.reuse.text", di.getHost());
                }
                default -> throw new FeatureNotSupportedException();
            }
            this.lParam = diSource.getId();
            this.rParam = InventoryTypeService.getTypeInfoFromInstance(diSource).getType().getTypeUuid();
        } else if (diSource instanceof HypervDiscoveryItem di) {
            // Hyper-V accepts only the upgrade reason as the argument, and any other reason throws
            // before any text is set.
            if(!CommonConstants.CONFIRM_REASON.UPGRADE_PHYSICAL_AGENT_TO_TRANSPORTER.equals(confirmReason)) {
                throw new FeatureNotSupportedException();
            }

            // Any type other than HOST is treated as a cluster, whose title and description also
            // carry affectedHosts.
            if(di.getType().equals(HypervDiscoveryItem.TYPE.HOST)) {
                setL7Title("universal.event.hyperv.di.host.agent.upgrade.title");
                setL7Description("universal.event.hyperv.di.host.agent.upgrade.text", diSource.getName());
            } else {
                setL7Title("universal.event.hyperv.di.cluster.agent.upgrade.title", affectedHosts);
                setL7Description("universal.event.hyperv.di.cluster.agent.upgrade.text", affectedHosts, diSource.getName());
            }

            // The item's own confirm reason overrides the upgrade texts set above
            if(CommonConstants.CONFIRM_REASON.REUSE_PHYSICAL_AGENT.equals(di.getConfirmReason())) {
                // Example: a Hyper-V cluster item whose stored reason is REUSE_PHYSICAL_AGENT,
                // outside the master tenant, ends with the cluster "mt.update" title and a
                // description filled with affectedHosts and the item name.
                if(!MultitenancyInfoService.isMasterTenant()) {
                    if(di.getType().equals(HypervDiscoveryItem.TYPE.CLUSTER)) {
                        setL7Title("universal.event.hyperv.cluster.di.agent.mt.update.title");
                        setL7Description("universal.event.hyperv.cluster.di.universal.agent.mt.update.text", affectedHosts, diSource.getName());
                    } else {
                        // The host variant pairs a title key from the physical namespace with a
                        // Hyper-V description key.
                        setL7Title("universal.event.physical.di.agent.mt.update.title");
                        setL7Description("universal.event.hyperv.di.universal.agent.mt.update.text", diSource.getName());
                    }
                } else {
                    if(di.getType().equals(HypervDiscoveryItem.TYPE.CLUSTER)) {
                        setL7Title("universal.event.hyperv.cluster.di.agent.update.title");
                        setL7Description("universal.event.hyperv.cluster.di.universal.agent.update.text", affectedHosts, diSource.getName());
                    } else {
                        setL7Title("universal.event.physical.di.agent.update.title");
                        setL7Description("universal.event.hyperv.di.universal.agent.update.text", diSource.getName());
                    }
                }
            } else if(CommonConstants.CONFIRM_REASON.REUSE_TRANSPORTER.equals(di.getConfirmReason()))  {
                // Transporter reuse uses generic keys with the item name only, for both hosts and
                // clusters and for every tenant.
                setL7Title("universal.event.di.transporter.update.title");
                setL7Description("universal.event.di.transporter.update.text", diSource.getName());
            }

            this.lParam = diSource.getId();
            this.rParam = InventoryTypeService.getTypeInfoFromInstance(diSource).getType().getTypeUuid();
        } else if (diSource instanceof ProxmoxDiscoveryItem di) {
            // Proxmox has the same upgrade-only rule and host or cluster split as Hyper-V, but no
            // override based on the item's stored reason.
            if(!CommonConstants.CONFIRM_REASON.UPGRADE_PHYSICAL_AGENT_TO_TRANSPORTER.equals(confirmReason)) {
                throw new FeatureNotSupportedException();
            }
            
            if(di.getType().equals(ProxmoxDiscoveryItem.TYPE.HOST)) {
                setL7Title("universal.event.proxmox.di.host.agent.upgrade.title");
                setL7Description("universal.event.proxmox.di.host.agent.upgrade.text", diSource.getName());
            } else {
                setL7Title("universal.event.proxmox.di.cluster.agent.upgrade.title", affectedHosts);
                setL7Description("universal.event.proxmox.di.cluster.agent.upgrade.text", affectedHosts, diSource.getName());
            }

            this.lParam = diSource.getId();
            this.rParam = InventoryTypeService.getTypeInfoFromInstance(diSource).getType().getTypeUuid();
        } else {
            // Discovery item types not matched above cannot produce this event.
            throw new FeatureNotSupportedException();
        }
    }

    @Override
    public Long getLParam() {
        // Holds the discovery item id assigned by the constructor.
        return this.lParam;
    }

    @Override
    public Long getRParam() {
        // Holds the inventory type UUID of the item's concrete class.
        return this.rParam;
    }
}
