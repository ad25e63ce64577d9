/*
 * Reports whether inventory objects are assigned to a master tenant, meaning getMasterTenantVid is
 * non-null. Generic items are first checked by runtime class for CanAssignToTenant, so classes
 * without it give false or null. Datastores, transporter hosts and repositories are asked
 * directly, with no such check.
 */
package com.company.product.services.inventory.core;

import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public class MultiTenantUtils {

	public static String getMasterVid(DiscoveryItem di) {
		// The check uses the runtime class rather than the declared type, so di must be non-null.
		if (isDiscoveryItemSupportAssign(di.getClass())) {
			return ((CanAssignToTenant) di).getMasterTenantVid();
		}
		return null;
	}

	/**
	 * Also true for any subclass or subinterface of CanAssignToTenant; a null clazz throws
	 * NullPointerException from isAssignableFrom.
	 */
	public static boolean isDiscoveryItemSupportAssign(Class clazz) {
		return CanAssignToTenant.class.isAssignableFrom(clazz);
	}

	public static boolean isAssignedDiscoveryItem(DiscoveryItem di) {
		if (isDiscoveryItemSupportAssign(di.getClass())) {
			return ((CanAssignToTenant) di).getMasterTenantVid() != null;
		}
		return false;
	}

	public static boolean isAssignedHost(VirtualHost host) {
		if (isDiscoveryItemSupportAssign(host.getClass())) {
			return ((CanAssignToTenant) host).getMasterTenantVid() != null;
		}
		return false;
	}

	public static boolean isAssignedVirtualMachine(SourceItem item) {
		// Items that are not VirtualMachine, null included, give false.
		if (item instanceof VirtualMachine) {
			VirtualMachine vm = (VirtualMachine) item;
			if (isDiscoveryItemSupportAssign(vm.getClass())) {
				return ((CanAssignToTenant) vm).getMasterTenantVid() != null;
			}
		}
		return false;
	}

	/**
	 * Needs a non-null argument and has no capability check.
	 */
	public static boolean isAssignedDatastore(Datastore datastore) {
		return datastore.getMasterTenantVid() != null;
	}

	public static boolean isAssignedTransporter(TransporterHost transporterHost) {
		return transporterHost.getMasterTenantVid() != null;
	}

	public static boolean isAssignedRepository(BackupRepository backupRepository) {
		return backupRepository.getMasterTenantVid() != null;
	}
}
