/*
 * Persists the settings for placing and configuring one remote node in a VMware environment: the
 * target cluster, ESX host, datastore, network and VM, plus IP and DNS settings, login details,
 * SSH port, a download flag and the owning master tenant VID. Each setter returns the same
 * instance, so calls can be chained. With field access, Hibernate reads and writes the fields
 * directly. getDiscoveryItemAwareItems gathers the five placement references and getDi takes the
 * first entry. getProxyTransporterFromDeploymentInfo hands the whole object to VmwareUtils to
 * resolve a proxy transporter host.
 */
package com.company.product.hypervisors.vmware.transporter.core.model;

import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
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
@Table(name = "vmware_RemoteNodesDeploymentInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VmwareDeploymentInfo implements Identifiable {

    /**
     * Both constants hold the Java field names vm and masterTenantVid, so renaming either field
     * without updating the matching constant breaks any lookup built from them.
     */
    public static String VM_FIELD = "vm";
    public static String MASTER_VID_FIELD = "masterTenantVid";

    public enum IP_CONFIGURATION_MODE {
        DHCP,
        STATIC
    }

    /**
     * Stored by ordinal like IP_CONFIGURATION_MODE, so the DHCP-then-STATIC order must stay fixed
     * for existing rows to read back correctly.
     */
    public enum DNS_CONFIGURATION_MODE {
        DHCP,
        STATIC
    }

    /**
     * The database assigns the id on insert, so it is null until the entity is first persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * All five placement references are optional and loaded eagerly with the row, so any of them
     * may be null when read and each read joins their tables.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "ClusterId", nullable = true)
    private Cluster cluster;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "EsxHostId", nullable = true)
    private EsxHost host;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "DatastoreId", nullable = true)
    private Datastore datastore;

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
     * Boxed, so null is a third state apart from true and false, and callers that unbox it must
     * check for null first.
     */
    @Basic
    @Column(name = "WasInfoDownloaded", nullable = true)
    private Boolean wasInfoDownloaded;

    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @Override
    public Long getId() {
        return id;
    }

    /**
     * No display name is kept for this entity, so this always returns null and callers must handle
     * that.
     */
    @Override
    public String getName() {
        return null;
    }

    /**
     * Like every setter here, returns this so calls can be chained; with field access Hibernate
     * does not call these setters, so their return type does not affect the mapping.
     */
    public VmwareDeploymentInfo setId(final Long id) {
        this.id = id;
        return this;
    }

    public Cluster getCluster() {
        return cluster;
    }

    public VmwareDeploymentInfo setCluster(final Cluster cluster) {
        this.cluster = cluster;
        return this;
    }

    public EsxHost getEsxHost() {
        return host;
    }

    public VmwareDeploymentInfo setEsxHost(final EsxHost host) {
        this.host = host;
        return this;
    }

    public Datastore getDatastore() {
        return datastore;
    }

    public VmwareDeploymentInfo setDatastore(final Datastore datastore) {
        this.datastore = datastore;
        return this;
    }

    public Network getNetwork() {
        return network;
    }

    public VmwareDeploymentInfo setNetwork(final Network network) {
        this.network = network;
        return this;
    }

    public VirtualMachine getVm() {
        return vm;
    }

    public VmwareDeploymentInfo setVm(final VirtualMachine vm) {
        this.vm = vm;
        return this;
    }

    /**
     * Returns the discovery item of the first entry in getDiscoveryItemAwareItems, or null when
     * that list is empty. The order of references passed there (vm, datastore, network, cluster,
     * host) decides which one supplies the item.
     */
    public VmwareDiscoveryItem getDi() {
        final List<DiscoveryItemAware<VmwareDiscoveryItem>> discoveryItemAwareItems = getDiscoveryItemAwareItems();
        return discoveryItemAwareItems.isEmpty() ? null : discoveryItemAwareItems.get(0).getDiscoveryItem();
    }

    /**
     * Passes the placement references to ObjectUtils.getNonNull in a fixed order that getDi relies
     * on; changing the order changes which discovery item getDi returns.
     */
    public List<DiscoveryItemAware<VmwareDiscoveryItem>> getDiscoveryItemAwareItems() {
        return ObjectUtils.getNonNull(vm, datastore, network, cluster, host);
    }

    public IP_CONFIGURATION_MODE getIpConfigurationMode() {
        return ipConfigurationMode;
    }

    public VmwareDeploymentInfo setIpConfigurationMode(final IP_CONFIGURATION_MODE ipConfigurationMode) {
        this.ipConfigurationMode = ipConfigurationMode;
        return this;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public VmwareDeploymentInfo setIpAddress(final String ipAddress) {
        this.ipAddress = ipAddress;
        return this;
    }

    public String getSubnetMask() {
        return subnetMask;
    }

    public VmwareDeploymentInfo setSubnetMask(final String subnetMask) {
        this.subnetMask = subnetMask;
        return this;
    }

    public String getDefaultGateway() {
        return defaultGateway;
    }

    public VmwareDeploymentInfo setDefaultGateway(final String defaultGateway) {
        this.defaultGateway = defaultGateway;
        return this;
    }

    public DNS_CONFIGURATION_MODE getDnsConfigurationMode() {
        return dnsConfigurationMode;
    }

    public VmwareDeploymentInfo setDnsConfigurationMode(final DNS_CONFIGURATION_MODE dnsConfigurationMode) {
        this.dnsConfigurationMode = dnsConfigurationMode;
        return this;
    }

    public String getPrimaryDns() {
        return primaryDns;
    }

    public VmwareDeploymentInfo setPrimaryDns(final String primaryDns) {
        this.primaryDns = primaryDns;
        return this;
    }

    public String getSecondaryDns() {
        return secondaryDns;
    }

    public VmwareDeploymentInfo setSecondaryDns(final String secondaryDns) {
        this.secondaryDns = secondaryDns;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public VmwareDeploymentInfo setUsername(final String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public VmwareDeploymentInfo setPassword(final String password) {
        this.password = password;
        return this;
    }

    public Integer getSshPort() {
        return this.sshPort;
    }

    public VmwareDeploymentInfo setSshPort(final Integer sshPort) {
        this.sshPort = sshPort;
        return this;
    }

    public Boolean getWasInfoDownloaded() {
        return wasInfoDownloaded;
    }

    public VmwareDeploymentInfo setWasInfoDownloaded(final Boolean wasInfoDownloaded) {
        this.wasInfoDownloaded = wasInfoDownloaded;
        return this;
    }
    
    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public VmwareDeploymentInfo setMasterTenantVid(final String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    /**
     * Delegates to VmwareUtils with the given resolver and this object; any exception from that
     * lookup reaches the caller unchanged.
     */
    public TransporterHost getProxyTransporterFromDeploymentInfo(final GenericResolver gr) throws Exception {
        return VmwareUtils.getProxyTransporterFromDeploymentInfo(gr, this);
    }

    @Override
    public String toString() {
        // Spans several lines and lists only the placement and network settings; vm, username,
        // password, sshPort, wasInfoDownloaded and masterTenantVid are not included.
        return "VmwareDeploymentInfo{" +
                "\n cluster=" + cluster +
                ",\n host=" + host +
                ",\n datastore='" + datastore + '\'' +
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
