/*
 * Reads a VMware guest's network settings and rewrites them through a script run inside the guest.
 * collectGuestNetworkConfigurations opens a connection, walks the guest's NICs and builds one
 * configuration for each NIC that reports an accepted IPv4 address, filling DHCP and DNS data from
 * the NIC or else from the guest's IP stack; the static variant keeps only non-DHCP entries.
 * configureGuestNetworkConfiguration picks a script for the guest OS from classpath resources,
 * uploads it to a temporary guest folder, runs it with arguments built from the configuration and
 * a re-IP rule, and removes the folder afterwards.
 */
package com.company.product.hypervisors.vmware.job.run.action.reip;

import com.company.product.hypervisors.shared.vmware.guest.GuestOperationService;
import com.company.product.hypervisors.shared.vmware.guest.call.GuestProgramExecutionResponse;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.job.reip.core.model.ReIpRule;
import com.company.product.services.job.run.processing.service.reip.AbstractVmReIpService;
import com.company.product.services.job.run.processing.service.reip.GuestNetworkConfiguration;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.StreamUtils;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.GuestNicInfo;
import com.vmware.vim25.GuestStackInfo;
import com.vmware.vim25.NetIpConfigInfoIpAddress;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VmwareVmReIpService extends AbstractVmReIpService {

	@Autowired
	private GuestOperationService guestOperationService;

	/**
	 * Addresses whose origin is outside this list are ignored when picking a NIC's address; a null
	 * origin is accepted as well.
	 */
	private static final List<String> VALID_IP_ADDRESS_ORIGINS = CollectionUtils.arl("manual", "dhcp");

	@Override
	public List<GuestNetworkConfiguration> collectGuestNetworkConfigurations(VirtualMachine vm) throws Exception {
		try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, vm)) {
			List<GuestNetworkConfiguration> gncs = new ArrayList<>();

			com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(vm.getMorId(), si);
			GuestInfo guestInfo = vmwareVm.getGuest();

			GuestNicInfo[] guestNicInfo = guestInfo.getNet();
			GuestStackInfo[] guestStackInfo = guestInfo.getIpStack();

			// The index advances only when a configuration is added, so it numbers the returned
			// entries and also selects the matching IP-stack entry.
			int index = 0;
			if (guestNicInfo != null) {
				for (GuestNicInfo gni : guestNicInfo) {
					// NICs without a MAC or without reported IP addresses produce no entry; the
					// MAC doubles as the entry's id.
					if (gni.getMacAddress() != null && gni.getIpConfig() != null && gni.getIpConfig().getIpAddress() != null) {
						String id = gni.getMacAddress();
						String macAddress = gni.getMacAddress();
						String ipAddress = null;
						String subnetMask = null;
						String defaultGateway = null;
						String primaryDns = null;
						String secondaryDns = null;
						String dnsSuffix = null;

						// Only the first address that is IPv4 with an accepted origin is used; a
						// NIC whose addresses are all IPv6 or of another origin yields no entry.
						for (NetIpConfigInfoIpAddress netIpConfigInfoIpAddress : gni.getIpConfig().getIpAddress()) {
							if (isIpv4(netIpConfigInfoIpAddress.getIpAddress()) && isValidIpAddressOrigin(netIpConfigInfoIpAddress.getOrigin())) {
								ipAddress = netIpConfigInfoIpAddress.getIpAddress();
								subnetMask = convertPrefixLengthToSubnetMask(netIpConfigInfoIpAddress.getPrefixLength());
								break;
							}
						}
						if (ipAddress != null) {
							// Stack info is taken at the current index when the array is long
							// enough, otherwise from its first element. For example, with three
							// NICs and a one-element stack array, all three use element 0. It is
							// null only when the array is null or empty.
							GuestStackInfo correspondingGuestStackInfo = guestStackInfo != null && guestStackInfo.length > 0
									? guestStackInfo.length > index ? guestStackInfo[index] : guestStackInfo[0] : null;

							// DHCP comes from the NIC's own IPv4 DHCP flag when present, otherwise
							// from the stack's DNS config flag, and is false when neither exists.
							boolean dhcpEnabled = gni.getIpConfig().getDhcp() != null ? gni.getIpConfig().getDhcp().getIpv4().isEnable() :
									correspondingGuestStackInfo != null && correspondingGuestStackInfo.getDnsConfig().isDhcp();

							// DNS servers likewise come from the NIC first, then the stack, else
							// none; only the first two are kept, as primary and secondary.
							String[] dnsServers = gni.getDnsConfig() != null ? gni.getDnsConfig().getIpAddress() : correspondingGuestStackInfo != null ?
									correspondingGuestStackInfo.getDnsConfig().getIpAddress() : new String[0];

							if (dnsServers.length > 0)
								primaryDns = dnsServers[0];
							if (dnsServers.length > 1)
								secondaryDns = dnsServers[1];

							GuestNetworkConfiguration gnc = new GuestNetworkConfiguration()
									.setId(id)
									.setIndex(index++)
									.setMacAddress(macAddress)
									.setIpAddress(ipAddress)
									.setSubnetMask(subnetMask)
									.setDefaultGateway(defaultGateway)
									.setPrimaryDns(primaryDns)
									.setSecondaryDns(secondaryDns)
									.setDnsSuffix(dnsSuffix)
									.setDhcpEnabled(dhcpEnabled);

							gncs.add(gnc);
						}
					}
				}
			}

			return gncs;
		}
	}

	@Override
	public List<GuestNetworkConfiguration> collectStaticGuestNetworkConfigurations(VirtualMachine vm) throws Exception {
		// Goes through the full collection, so it opens its own connection and applies the same
		// NIC rules before dropping DHCP entries.
		return collectGuestNetworkConfigurations(vm)
				.stream()
				.filter(c -> !c.getDhcpEnabled())
				.collect(Collectors.toList());
	}

	@Override
	public GuestProgramExecutionResponse configureGuestNetworkConfiguration(VirtualMachine vm, Credential credential, GuestNetworkConfiguration gnc, ReIpRule reIpRule) throws Exception {
		try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, vm)) {
			com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(vm.getMorId(), si);
			String guestId = vmwareVm.getGuest().getGuestId();
			boolean isWindows = isWindows(vmwareVm.getGuest());

			String scriptFileName = getNetworkConfigurationScriptFileName(guestId, isWindows);
			String folderInGuest = getFolderInGuest(isWindows);
			String pathInGuest = getPathInGuest(scriptFileName, isWindows);

			// If creating the folder throws, no deletion is attempted. Once the folder exists, the
			// finally block removes it whether the upload, chmod or script run succeeds or not.
			guestOperationService.createFolder(vm, credential, folderInGuest);

			GuestProgramExecutionResponse response;
			try {
				try (InputStream inputStream = getNetworkConfigurationScriptResource(scriptFileName)) {
					guestOperationService.uploadFile(vm, credential, inputStream, pathInGuest);
				}

				// On non-Windows guests the uploaded script must be made executable before it can
				// be started by its path.
				if (!isWindows) {
					guestOperationService.startProgramInGuest(vm, credential, "/bin/chmod", "+x " + pathInGuest, null);
				}

				String arguments = buildArguments(gnc, reIpRule);
				response = guestOperationService.startProgramInGuestAndGetOutput(vm, credential, pathInGuest, arguments, null);
			} finally {
				guestOperationService.deleteFolder(vm, credential, folderInGuest);
			}

			// The output is logged only when the script run returned; a failure inside the try
			// propagates after cleanup without logging.
			alerter.l7info("vmware.services.jobrunner.job.action.reip.script.output", response.getOutput());
			return response;
		}
	}

	private String buildArguments(GuestNetworkConfiguration gnc, ReIpRule reIpRule) {
		String targetIpAddress = createTargetIpAddress(gnc.getIpAddress(), reIpRule);
		return buildArguments(gnc.getMacAddress(), targetIpAddress, reIpRule.getTargetSubnetMask(), reIpRule.getDefaultGateway(),
				reIpRule.getPrimaryDns(), reIpRule.getSecondaryDns(), reIpRule.getDnsSuffix());
	}

	private String buildArguments(String macAddress, String ipAddress, String subnetMask, String defaultGateway,
								  String primaryDns, String secondaryDns, String dnsSuffix) {
		return MessageFormat.format("{0} static {1} {2} {3} static {4} {5} {6}",
				macAddress, ipAddress, subnetMask, defaultGateway == null ? "\"\"" : defaultGateway,
				primaryDns == null ? "\"\"" : primaryDns, secondaryDns == null ? "\"\"" : secondaryDns, dnsSuffix == null ? "\"\"" : dnsSuffix);
	}

	private InputStream getNetworkConfigurationScriptResource(String scriptFileName) {
		String scriptResource = getScriptResource(scriptFileName);
		return StreamUtils.getResourceAsStream(scriptResource);
	}

	/**
	 * For guest id rhel8_64Guest on Linux, the first name tried is
	 * setVmGuestNetworkInterface_rhel8_64Guest under vmware/. If that resource is missing, the
	 * family default setVmGuestNetworkInterface_rhelGuest is returned without checking that it
	 * exists. Windows names end in .bat.
	 */
	private String getNetworkConfigurationScriptFileName(String guestId, boolean isWindows) {
		String scriptPrefix = "setVmGuestNetworkInterface";
		String extension = isWindows ? ".bat" : "";
		String scriptFileName = MessageFormat.format("{0}_{1}{2}", scriptPrefix, guestId, extension);
		String scriptResource = getScriptResource(scriptFileName);
		if (!CommonUtils.existResource(scriptResource)) {
			guestId = getDefaultGuestId(guestId, isWindows);
			scriptFileName = MessageFormat.format("{0}_{1}{2}", scriptPrefix, guestId, extension);
		}

		return scriptFileName;
	}

	/**
	 * All Windows guests fall back to one script. Linux ids are matched by prefix after
	 * lowercasing, with linuxGuest for anything unrecognised.
	 */
	private String getDefaultGuestId(String guestId, boolean isWindows) {
		String defaultGuestId;
		if (isWindows) {
			defaultGuestId = "windowsGuest";
		} else {
			guestId = guestId.toLowerCase();
			if (guestId.startsWith("rhel")) {
				defaultGuestId = "rhelGuest";
			} else if (guestId.startsWith("sles")) {
				defaultGuestId = "slesGuest";
			} else if (guestId.startsWith("centos")) {
				defaultGuestId = "centosGuest";
			} else if (guestId.startsWith("ubuntu")) {
				defaultGuestId = "ubuntuGuest";
			} else if (guestId.startsWith("debian")) {
				defaultGuestId = "debianGuest";
			} else {
				defaultGuestId = "linuxGuest";
			}
		}

		return defaultGuestId;
	}

	private String getScriptResource(String scriptFileName) {
		return "vmware/" + scriptFileName;
	}

	private String getPathInGuest(String scriptFileName, boolean isWindows) {
		return getFolderInGuest(isWindows) + scriptFileName;
	}

	private String getFolderInGuest(boolean isWindows) {
		return isWindows ? "c:\\acme_network_config\\" : "/tmp/acme_network_config/";
	}

	private static boolean isWindows(GuestInfo guestInfo) {
		return VmwareUtils.isWindowsPlatform(guestInfo.getGuestId());
	}

	private static boolean isValidIpAddressOrigin(String origin) {
		return origin == null || VALID_IP_ADDRESS_ORIGINS.contains(origin);
	}
}
