package com.company.product.hypervisors.proxmox.discovery.core.operations;

import com.company.product.hypervisors.proxmox.discovery.core.services.vm.VirtualMachineService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * What the Proxmox discovery operations share: the resolver, the discovery alerter and the VM
 * service.
 */
public abstract class AbstractProxmoxDiscoveryOperation {

	@Autowired
	protected GenericResolver gr;

	@Autowired
	@Qualifier("AlerterDiscovery")
	protected Alerter alerter;

	@Autowired
	protected VirtualMachineService virtualMachineService;
}
