/*
 * Persists the deployment and access settings for one transporter host. It holds links to a
 * cluster, storage container, network and virtual machine, plus IP and DNS addressing, SSH login
 * and a downloaded flag. Every setter returns the entity, so callers can chain them, as the
 * operation code does when filling one from a request. getDiscoveryItemAwareItems and getDi derive
 * a single discovery item from whichever links are set, and isManualConfig and isManualIpConfig
 * read the two addressing modes. Rows are kept in the Hibernate second-level cache with read-write
 * concurrency.
 */
package com.company.product.hypervisors.nutanix.transporter.core.model;

import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.utils.ObjectUtils;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.List;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

@Entity
@Table(name = "nutanix_RemoteNodesDeploymentInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class NutanixDeploymentInfo {
    public static enum IP_CONFIGURATION_MODE {
        DHCP, STATIC
    }

    /**
     * Stored by ordinal like the IP mode, so the order DHCP then STATIC must stay fixed.
     */
    public static enum DNS_CONFIGURATION_MODE {
        DHCP, STATIC
    }

    /**
     * Identity generation leaves this null until the row is inserted; the operation code builds
     * new instances without setting it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * All four links are eager and nullable, and any combination may be absent, which is why
     * getDiscoveryItemAwareItems filters them before use.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "ClusterId", nullable = true)
    private NutanixCluster cluster;
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "StorageContainerId", nullable = true)
    private StorageContainer storageContainer;
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "NetworkId", nullable = true)
    private Network network;
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "VirtualMachineId", nullable = true)
    private VirtualMachine vm;

    @Basic
    @Column(name = "IpConfigurationMode", nullable = true)
    private IP_CONFIGURATION_MODE ipConfigurationMode;

    @Basic
    @Column(name = "IpAddress", nullable = true)
    private String ipAddress;

    @Basic
    @Column(name = "SubnetMask", nullable = true)
    private String subnetMask;

    @Basic
    @Column(name = "DefaultGateway", nullable = true)
    private String defaultGateway;

    @Basic
    @Column(name = "DnsConfigurationMode", nullable = true)
    private DNS_CONFIGURATION_MODE dnsConfigurationMode;

    @Basic
    @Column(name = "PrimaryDns", nullable = true)
    private String primaryDns;

    @Basic
    @Column(name = "SecondaryDns", nullable = true)
    private String secondaryDns;

    @Basic
    @Column(name = "Username", nullable = true)
    private String username;

    @Basic
    @Column(name = "Password", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String password;

    @Basic
    @Column(name = "SshPort", nullable = true)
    private Integer sshPort;

    /**
     * A boxed Boolean, so null is possible and distinct from false; add and updateDeploymentInfo
     * set it to true, while deploy leaves it unset on a new entity.
     */
    @Basic
    @Column(name = "WasInfoDownloaded", nullable = true)
    private Boolean wasInfoDownloaded;

    public Long getId() {
        return id;
    }

    public NutanixDeploymentInfo setId(Long id) {
        this.id = id;
        return this;
    }

    public NutanixCluster getCluster() {
        return cluster;
    }

    public NutanixDeploymentInfo setCluster(NutanixCluster cluster) {
        this.cluster = cluster;
        return this;
    }

    public StorageContainer getStorageContainer() {
        return storageContainer;
    }

    public NutanixDeploymentInfo setStorageContainer(StorageContainer storageContainer) {
        this.storageContainer = storageContainer;
        return this;
    }

    public Network getNetwork() {
        return network;
    }

    public NutanixDeploymentInfo setNetwork(Network network) {
        this.network = network;
        return this;
    }

    public VirtualMachine getVm() {
        return vm;
    }

    public NutanixDeploymentInfo setVm(VirtualMachine vm) {
        this.vm = vm;
        return this;
    }

    /**
     * Takes the discovery item of the first element returned by getDiscoveryItemAwareItems, or
     * returns null when that list is empty. The links are passed there with vm first, so the
     * result depends on the order that list keeps.
     */
    public NutanixDiscoveryItem getDi() {
        List<DiscoveryItemAware<NutanixDiscoveryItem>> discoveryItemAwareItems = getDiscoveryItemAwareItems();

        return discoveryItemAwareItems.isEmpty() ? null : discoveryItemAwareItems.get(0).getDiscoveryItem();
    }

    /**
     * Passes the four links to ObjectUtils.getNonNull in the order vm, storageContainer, network,
     * cluster; each is used here as a DiscoveryItemAware value, and getDi reads only the first
     * entry of the result.
     */
    public List<DiscoveryItemAware<NutanixDiscoveryItem>> getDiscoveryItemAwareItems() {
        return ObjectUtils.getNonNull(vm, storageContainer, network, cluster);
    }

    public IP_CONFIGURATION_MODE getIpConfigurationMode() {
        return ipConfigurationMode;
    }

    public NutanixDeploymentInfo setIpConfigurationMode(IP_CONFIGURATION_MODE ipConfigurationMode) {
        this.ipConfigurationMode = ipConfigurationMode;
        return this;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public NutanixDeploymentInfo setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
        return this;
    }

    public String getSubnetMask() {
        return subnetMask;
    }

    public NutanixDeploymentInfo setSubnetMask(String subnetMask) {
        this.subnetMask = subnetMask;
        return this;
    }

    public String getDefaultGateway() {
        return defaultGateway;
    }

    public NutanixDeploymentInfo setDefaultGateway(String defaultGateway) {
        this.defaultGateway = defaultGateway;
        return this;
    }

    public DNS_CONFIGURATION_MODE getDnsConfigurationMode() {
        return dnsConfigurationMode;
    }

    public NutanixDeploymentInfo setDnsConfigurationMode(DNS_CONFIGURATION_MODE dnsConfigurationMode) {
        this.dnsConfigurationMode = dnsConfigurationMode;
        return this;
    }

    public String getPrimaryDns() {
        return primaryDns;
    }

    public NutanixDeploymentInfo setPrimaryDns(String primaryDns) {
        this.primaryDns = primaryDns;
        return this;
    }

    public String getSecondaryDns() {
        return secondaryDns;
    }

    public NutanixDeploymentInfo setSecondaryDns(String secondaryDns) {
        this.secondaryDns = secondaryDns;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public NutanixDeploymentInfo setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public NutanixDeploymentInfo setPassword(String password) {
        this.password = password;
        return this;
    }

    public Integer getSshPort() {
        return sshPort;
    }

    public NutanixDeploymentInfo setSshPort(Integer sshPort) {
        this.sshPort = sshPort;
        return this;
    }

    public Boolean getWasInfoDownloaded() {
        return wasInfoDownloaded;
    }

    public NutanixDeploymentInfo setWasInfoDownloaded(Boolean wasInfoDownloaded) {
        this.wasInfoDownloaded = wasInfoDownloaded;
        return this;
    }

    /**
     * True when either mode is STATIC, and a null mode counts as not static. For example, IP DHCP
     * with DNS STATIC gives true here but false from isManualIpConfig, and both modes null gives
     * false.
     */
    public boolean isManualConfig() {
        return getIpConfigurationMode() == IP_CONFIGURATION_MODE.STATIC || getDnsConfigurationMode() == DNS_CONFIGURATION_MODE.STATIC;
    }

    /**
     * Looks only at the IP mode, so a static DNS setting alone does not make this true.
     */
    public boolean isManualIpConfig() {
        return getIpConfigurationMode() == IP_CONFIGURATION_MODE.STATIC;
    }

    @Override
    public String toString() {
        // Omits id, vm, username, password, sshPort and wasInfoDownloaded; linked entities are
        // printed through their own toString.
        return "NutanixDeploymentInfo{" +
                "\n cluster=" + cluster +
                ",\n storageContainer='" + storageContainer + '\'' +
                ",\n network='" + network + '\'' +
                ",\n ipConfigurationMode='" + ipConfigurationMode + '\'' +
                ",\n ipAddress='" + ipAddress + '\'' +
                ",\n subnetMask='" + subnetMask + '\'' +
                ",\n defaultGateway='" + defaultGateway + '\'' +
                ",\n dnsConfigurationMode='" + dnsConfigurationMode + '\'' +
                ",\n primaryDns=" + primaryDns +
                ",\n secondaryDns=" + secondaryDns +
                '}';
    }
}
