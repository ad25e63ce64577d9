package com.company.product.api.plugin.factory;


/**
 * Constants shared by the plugin factory and its plugins.
 */
public class PluginConstants {

	/**
	 * Marker of the object-type enums that plugins report (volatile objects, events).
	 */
	public interface PluginType {
		String name();
	}

	/**
	 * The plugin a factory creates.
	 */
	public enum PLUGIN_TYPE {
		VMWARE, HYPERV, NUTANIX, AWS, PHYSICAL, VCLOUD, PROXMOX, OFFICE365, NAS, ORACLERMAN, UNIVERSAL
	}

	/**
	 * Hypervisor of a backup object; its name tags stored backup objects.
	 */
	public enum HV_TYPE {
		VMWARE, HYPERV, NUTANIX, AWS, PHYSICAL, VCLOUD, PROXMOX, OFFICE365, NAS, ORACLERMAN, NONE
	}

	/**
	 * Object types that are not tied to a hypervisor.
	 */
	public enum TYPE implements PluginType {
		PENDING_TRANSPORTER_REQUEST, UNCOMMITTED_SAVEPOINT, UNRELEASE_SAVEPOINT
	}

	public enum SAVEPOINT_PROTECTED_POLICY {
		USE_JOB_RETENTION, KEEP_FOREVER, PROTECT_UNTIL
	}

	private PluginConstants() {
	}
}
