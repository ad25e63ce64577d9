package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.hypervisors.aws.discovery.core.call.AccountAmiRequest;
import com.company.product.hypervisors.aws.discovery.core.call.AccountAmiResponse;
import com.company.product.hypervisors.aws.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.util.DiscoveryUtils;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.springframework.stereotype.Component;

/**
 * Takes what a replication to AWS produced into the inventory: the replica AMI, and the recovery
 * point it stands for.
 */
@Component
public class AccountReplicaOperation extends AbstractAwsAmiRefreshOperation {

    /**
     * Reads the AMI from AWS and stores it as the replica with the request's uuid.
     */
    public AccountAmiResponse accountAmi(AccountAmiRequest request) throws Exception {
        DateTime now = DatetimeUtils.getCurrentDatetime();
        Ami discovered = DiscoveryUtils.discoverImage(request.getDi(), request.getRegionUuid(), request.getAmiId(), now);
        if (discovered == null) {
            throw new IllegalStateException("AMI " + request.getAmiId() + " not found in " + request.getRegionUuid());
        }
        Ami stored = updateAmi(request.getReplicaUuid(), request.getDi(), request.getRegionUuid(), discovered);
        alerter.l7info("aws.services.discovery.ami.accounted", stored.getAmiId(), stored.getName(), request.getReplicaUuid());
        return new AccountAmiResponse().setAmi(stored);
    }

    /**
     * Records the AMI as a recovery point of the replica: a full savepoint named after the AMI,
     * carrying the instance type of its source in its description. An AMI already recorded is
     * left as it is.
     */
    public void accountSavepoints(AccountSavepointsRequest request) throws Exception {
        gr.write(() -> {
            Ami ami = gr.reattach(request.getAmi());
            if (ami.getSavepoints() == null) {
                ami.setSavepoints(new ArrayList<>());
            }
            for (Savepoint savepoint : ami.getSavepoints()) {
                if (ami.getAmiId().equals(savepoint.getUuid())) {
                    return;
                }
            }
            if (request.getReplicaUuid() != null) {
                ami.setReplicaUuid(request.getReplicaUuid());
            }
            Savepoint savepoint = new Savepoint()
                    .setUuid(ami.getAmiId())
                    .setName(ami.getName())
                    .setDescription(request.getInstanceType())
                    .setType(Savepoint.TYPE.FULL)
                    .setCreated(DatetimeUtils.getCurrentDatetime());
            ami.getSavepoints().add(savepoint);
            gr.save(ami);
            alerter.l7info("aws.services.discovery.savepoint.accounted", ami.getAmiId(), ami.getName());
        });
    }
}
