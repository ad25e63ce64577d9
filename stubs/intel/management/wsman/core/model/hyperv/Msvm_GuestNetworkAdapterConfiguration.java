// Stand-in for the Intel WS-Management Hyper-V client library: the WMI class
// Msvm_GuestNetworkAdapterConfiguration, the IP settings of one network adapter inside a guest of the
// in-memory Hyper-V host, as the integration services report and apply them.
package intel.management.wsman.core.model.hyperv;

public class Msvm_GuestNetworkAdapterConfiguration {

	private String instanceId;
	private boolean dhcpEnabled;
	private String[] ipAddresses = new String[0];
	private String[] subnets = new String[0];
	private String[] defaultGateways = new String[0];
	private String[] dnsServers = new String[0];

	/** "Microsoft:GuestNetwork\<VM GUID>\<adapter id>". */
	public String getInstanceId() {
		return instanceId;
	}

	public Msvm_GuestNetworkAdapterConfiguration setInstanceId(String instanceId) {
		this.instanceId = instanceId;
		return this;
	}

	public boolean isDhcpEnabled() {
		return dhcpEnabled;
	}

	public Msvm_GuestNetworkAdapterConfiguration setDhcpEnabled(boolean dhcpEnabled) {
		this.dhcpEnabled = dhcpEnabled;
		return this;
	}

	public String[] getIpAddresses() {
		return ipAddresses;
	}

	public Msvm_GuestNetworkAdapterConfiguration setIpAddresses(String... ipAddresses) {
		this.ipAddresses = ipAddresses;
		return this;
	}

	/** Subnet masks, one for each address. */
	public String[] getSubnets() {
		return subnets;
	}

	public Msvm_GuestNetworkAdapterConfiguration setSubnets(String... subnets) {
		this.subnets = subnets;
		return this;
	}

	public String[] getDefaultGateways() {
		return defaultGateways;
	}

	public Msvm_GuestNetworkAdapterConfiguration setDefaultGateways(String... defaultGateways) {
		this.defaultGateways = defaultGateways;
		return this;
	}

	public String[] getDnsServers() {
		return dnsServers;
	}

	public Msvm_GuestNetworkAdapterConfiguration setDnsServers(String... dnsServers) {
		this.dnsServers = dnsServers;
		return this;
	}
}
