/*
 * Critical, dismissible alarm for a failed remote transporter update; because it is not unique,
 * several instances can exist at once. Each constructor chooses its localized title and
 * description from the host and failure details and stores the host id in lParam. The rParam value
 * is always the transporter resource type uuid.
 */
package com.company.product.services.autoupdate.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.deploy.core.PackageDeploymentServiceException;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(uuid = "FCECF538CDCF49F6856DAB2B1FA196EB", id = "error373", isCritical = true, isTransient = false, dismissible = true, unique = false, supportedSeverities = {
    PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError373 extends AbstractEvent implements ParameterAware {

    private Long lParam;
    private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();
    
    // Minimum free space in MB quoted in the not-enough-space text: 100 for VM agents and 300 for
    // other hosts.
    private static final int AGENT_FREE_SPACE_MINIMUM_MB = 100;
    private static final int TRANSPORTER_FREE_SPACE_MINIMUM_MB = 300;
    
    public EventError373(TransporterHost transporterHost, Integer exitCode) {
        super();
        setL7Title("autoupdate.alarm.update.remote.transporter.failed.title");
        String transporterName = transporterHost.getName();        
        // A null exit code on a non-GENERIC host keeps the generic failed title and uses the
        // not-supported text; a non-null code, or any GENERIC host, takes the else branch.
        if (exitCode == null && !TransporterHost.TYPE.GENERIC.equals(transporterHost.getType())) {
            if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
                setL7Description("autoupdate.alarm.update.remote.transporter.not.support.text.mt", transporterName);
            } else {
                setL7Description("autoupdate.alarm.update.remote.transporter.not.support.text", InventoryTypeService.toVid(transporterHost), transporterName);
            }
        } else {
            // Replaces the title with one naming the host, using the agent type label when
            // isVmAgent is true and the transporter label otherwise.
            setL7Title("notification.error373.title", transporterName, transporterHost.isVmAgent() ? Lang.toKey("common.type.agent") : Lang.toKey("common.type.transporter"));
            // The null checks are needed because a GENERIC host with no exit code reaches this
            // branch.
            if(exitCode != null && exitCode == PackageDeploymentServiceException.MOUNT_FOLDER_NOT_EMPTY_EXIT_CODE) {
                setL7Description("notification.error373.text1", transporterName, transporterHost.isVmAgent() ? Lang.toKey("common.type.agent") : Lang.toKey("common.type.transporter"));                
            } else if(exitCode != null && exitCode == PackageDeploymentServiceException.NOT_ENOUGH_SPACE_EXIT_CODE) {
                // Quotes the host address, not the name; for example a VM agent gives the address
                // and 100.
                setL7Description("notification.error373.text2", transporterHost.getHost(), transporterHost.isVmAgent() ? AGENT_FREE_SPACE_MINIMUM_MB : TRANSPORTER_FREE_SPACE_MINIMUM_MB);
            } else {
                // Any other exit code, or a null one, gets the plain description with no
                // arguments.
                setL7Description("notification.error373.text");
            }
        }
        this.lParam = transporterHost.getId();
    }

    // This constructor sets lParam to the host id, so getLParam links the event to the host.
    public EventError373(Identifiable transporterHost, String failureReason) {
        super();
        setL7Title("autoupdate.alarm.update.remote.transporter.failed.title");
        if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
            setL7Description("autoupdate.alarm.update.remote.transporter.failed.text.mt", transporterHost.getName(), failureReason);
        } else {
            // Outside multitenancy mode the text also includes the host's toVid value; the .mt
            // text omits it.
            setL7Description("autoupdate.alarm.update.remote.transporter.failed.text", InventoryTypeService.toVid(transporterHost), transporterHost.getName(), failureReason);
        }
        this.lParam = transporterHost.getId();
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
