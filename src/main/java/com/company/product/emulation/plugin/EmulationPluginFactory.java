package com.company.product.emulation.plugin;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.factory.services.plugin.PluginFactory;
import com.company.product.emulation.plugin.aws.AwsPluginEmulator;
import com.company.product.emulation.plugin.hyperv.HypervPluginEmulator;
import com.company.product.emulation.plugin.nas.NasPluginEmulator;
import com.company.product.emulation.plugin.nutanix.NutanixPluginEmulator;
import com.company.product.emulation.plugin.office365.Office365PluginEmulator;
import com.company.product.emulation.plugin.proxmox.ProxmoxPluginEmulator;
import com.company.product.emulation.plugin.universal.UniversalPluginEmulator;
import com.company.product.emulation.plugin.vcloud.VcloudPluginEmulator;
import com.company.product.emulation.plugin.vmware.VmwarePluginEmulator;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;

/**
 * The plugin factory used outside production mode (CommonConstants.defaultDebugPluginFactory): it makes the
 * project's emulated plugins: VMware, Hyper-V, Nutanix, AWS, Cloud Director and the universal plugin
 * (transporters, tapes, repositories), Microsoft 365 (backups) and NAS (file share backups). Physical machines recover to VMware, so a
 * physical plugin is the VMware emulator; Proxmox VE jobs work on the Proxmox VE server. Other types (Oracle RMAN) have no emulator.
 */
public class EmulationPluginFactory implements PluginFactory {

	@Override
	public Plugin createPlugin(final PluginConstants.PLUGIN_TYPE type) {
		if (type == null) {
			throw new IllegalArgumentException("plugin type is null");
		}
		return switch (type) {
			case VMWARE, PHYSICAL -> new VmwarePluginEmulator();
			case HYPERV -> new HypervPluginEmulator();
			case NUTANIX -> new NutanixPluginEmulator();
			case AWS -> new AwsPluginEmulator();
			case UNIVERSAL -> new UniversalPluginEmulator();
			case VCLOUD -> new VcloudPluginEmulator();
			case OFFICE365 -> new Office365PluginEmulator();
			case PROXMOX -> new ProxmoxPluginEmulator();
			case NAS -> new NasPluginEmulator();
			default -> throw new FeatureNotSupportedException("No emulator for " + type + " plugins");
		};
	}
}
