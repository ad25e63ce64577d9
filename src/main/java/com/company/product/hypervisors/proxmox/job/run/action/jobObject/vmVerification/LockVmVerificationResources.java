package com.company.product.hypervisors.proxmox.job.run.action.jobObject.vmVerification;

import com.company.product.services.job.run.processing.action.jobObject.vmVerification.AbstractLockVmVerificationResources;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Locks the Proxmox VE VM verification target (node) of the job object.
 */
@Component(LockVmVerificationResources.BEAN_NAME)
@Scope("prototype")
public class LockVmVerificationResources extends AbstractLockVmVerificationResources {

    public static final String BEAN_NAME = "ProxmoxLockVmVerificationResources";
}
