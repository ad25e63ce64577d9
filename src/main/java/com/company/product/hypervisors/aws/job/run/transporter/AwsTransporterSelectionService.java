package com.company.product.hypervisors.aws.job.run.transporter;

import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.transporter.core.AwsTransporterHostService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.TransporterSelectionException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Transporter selection for Amazon EC2: an instance (or the AMI of a replica) is processed by a
 * transporter deployed as an EC2 instance in the same region, of the instance's platform when the
 * instance comes from the marketplace. EC2 has no hosts, so there are no host or proxy lookups.
 */
@Service
public class AwsTransporterSelectionService extends AbstractTransporterSelectionService {

    @Autowired
    private AwsTransporterHostService awsTransporterHostService;

    @Override
    protected Identifiable[] getHostParents(VirtualHost host) throws TransporterSelectionException {
        return new Identifiable[0];
    }

    @Override
    protected TransporterHost resolveProxyTransporter(VirtualHost host) throws TransporterSelectionException {
        return null;
    }

    @Override
    protected VirtualHost getSourceHost(Identifiable sourceObject) throws TransporterSelectionException {
        return null;
    }

    @Override
    protected VirtualHost getTargetHost(Identifiable targetLuObject) throws TransporterSelectionException {
        return null;
    }

    /**
     * The instance itself is what is read.
     */
    @Override
    protected Identifiable[] getSourceLuObjects(Identifiable sourceObject) throws TransporterSelectionException {
        return sourceObject == null ? new Identifiable[0] : new Identifiable[]{sourceObject};
    }

    /**
     * The target region (or AMI) is what is written to.
     */
    @Override
    protected Identifiable[] getTargetLuObjects(@N Identifiable targetLuObject) throws TransporterSelectionException {
        return targetLuObject == null ? new Identifiable[0] : new Identifiable[]{targetLuObject};
    }

    /**
     * The first live transporter of the item's region (of the instance's platform for a
     * marketplace instance); null when the region has none.
     */
    @Override
    protected TransporterHost getFixedTransporterForSourceItem(Identifiable sourceItem) throws Exception {
        Identifiable item = gr.reattach(sourceItem);
        Region region = item instanceof Ec2Instance instance ? instance.getRegion()
                : item instanceof Ami ami ? ami.getRegion() : null;
        if (region == null) {
            return null;
        }
        List<TransporterHost> transporters = awsTransporterHostService.getTransportersByRegion(region);
        for (TransporterHost transporter : transporters) {
            if (item instanceof Ec2Instance instance && Boolean.TRUE.equals(instance.hasMarketplaceId())
                    && transporter.getAwsDeploymentInfo() != null
                    && instance.isWindowsPlatform() != Boolean.TRUE.equals(transporter.getAwsDeploymentInfo().getIsWindowsPlatform())) {
                continue;
            }
            if (isTransporterAlive(transporter, null)) {
                return transporter;
            }
        }
        return null;
    }
}
