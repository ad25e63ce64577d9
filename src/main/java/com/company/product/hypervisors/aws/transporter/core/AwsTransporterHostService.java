/*
 * Finds the transporter hosts of one EC2 region by scanning every stored transporter and matching
 * the region of its AWS deployment; transporter selection uses it to pick a transporter for an
 * instance or AMI.
 */
package com.company.product.hypervisors.aws.transporter.core;

import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lookups of the transporters deployed as EC2 instances.
 */
@Service
public class AwsTransporterHostService {

    @Autowired
    private GenericResolver gr;

    /**
     * The transporters deployed in the region: those whose deployment names the region or whose
     * EC2 instance is in it.
     */
    @Transactional(readOnly = true)
    public List<TransporterHost> getTransportersByRegion(Region region) {
        // A null region gives an empty list, not an error.
        List<TransporterHost> result = new ArrayList<>();
        if (region == null) {
            return result;
        }
        // Every transporter is loaded on each call, and hosts without AWS deployment info are
        // skipped as not deployed in EC2.
        for (TransporterHost th : gr.getAll(TransporterHost.class)) {
            AwsDeploymentInfo info = th.getAwsDeploymentInfo();
            if (info == null) {
                continue;
            }
            // The recorded instance's region wins over the deployment's chosen region; the chosen
            // region counts only while no instance is recorded.
            Region deployedIn = info.getEc2Instance() != null ? info.getEc2Instance().getRegion() : info.getRegion();
            // Regions match by id, so two loaded copies of one region compare equal.
            if (deployedIn != null && Objects.equals(deployedIn.getId(), region.getId())) {
                result.add(th);
            }
        }
        return result;
    }
}
