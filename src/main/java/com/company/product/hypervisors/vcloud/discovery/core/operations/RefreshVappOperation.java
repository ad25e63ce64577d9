package com.company.product.hypervisors.vcloud.discovery.core.operations;

import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.services.VappService;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VcloudDiscoveryServiceException;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Reads several vApps from Cloud Director again, one after another; a failing vApp does not stop
 * the others, the first failure is rethrown at the end. A stop ends the loop.
 */
@Component("VcloudRefreshVappOperation")
public class RefreshVappOperation extends AbstractDiscoveryOperation {

    @Autowired
    private VappService vappService;

    public void run(List<Vapp> vapps, StopListener stopListener) throws VcloudDiscoveryServiceException {
        VcloudDiscoveryServiceException firstFailure = null;
        for (Vapp vapp : vapps) {
            if (stopListener != null && stopListener.isStopped()) {
                break;
            }
            try {
                vappService.refresh(vapp);
            } catch (Exception e) {
                alerter.error(e);
                if (firstFailure == null) {
                    firstFailure = new VcloudDiscoveryServiceException(e);
                }
            }
        }
        if (firstFailure != null) {
            throw firstFailure;
        }
    }
}
