/*
 * Persists one transporter deployment in AWS: the region, instance, zone and subnet it uses, its
 * key pair, security group, platform flags and progress state. Instance type, inbound filter and
 * operation mode are each paired with a Previous field. applyEditChanges copies the current values
 * into the Previous fields, and rollbackEditChanges copies them back. areCriticalChanges compares
 * each pair. Setters return this so calls can be chained, and getDi picks one linked discovery
 * item from the instance, region or subnet.
 */
package com.company.product.hypervisors.aws.transporter.core.model;

import com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;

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

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

/**
 * Field access makes the persistence provider read and write the fields directly rather than
 * through the getters; READ_WRITE caches loaded rows in Hibernate's second-level cache.
 */
@Entity
@Table(name = "aws_RemoteNodesDeploymentInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class AwsDeploymentInfo {

    /**
     * The database assigns the key on insert, so it stays null until the entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * All four links load eagerly with the row and may be null.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "RegionId", nullable = true)
    private Region region;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "Ec2InstanceId", nullable = true)
    private Ec2Instance ec2Instance;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "AvailabilityZoneId", nullable = true)
    private AvailabilityZone availabilityZone;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "SubnetId", nullable = true)
    private Subnet subnet;

    @Basic
    @Column(name = "InstanceType", nullable = true)
    private String instanceType;

    /**
     * Holds the last value committed by applyEditChanges; compared with instanceType to detect an
     * edit.
     */
    @Basic
    @Column(name = "InstanceTypePrevious", nullable = true)
    private String instanceTypePrevious;

    @Basic
    @Column(name = "InboundFilter", nullable = true)
    private String inboundFilter;

    @Basic
    @Column(name = "InboundFilterPrevious", nullable = true)
    private String inboundFilterPrevious;

    @Basic
    @Column(name = "OperationMode", nullable = true)
    private OPERATION_MODE operationMode;

    @Basic
    @Column(name = "OperationModePrevious", nullable = true)
    private OPERATION_MODE operationModePrevious;

    @Basic
    @Column(name = "KeypairName", nullable = true)
    private String keypairName;

    /**
     * Values pass through the named Hibernate custom type on every read and write of this column.
     */
    @Basic
    @Column(name = "KeyMaterial", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String keyMaterial;

    @Basic
    @Column(name = "SecurityGroupName", nullable = true)
    private String securityGroupName;

    @Basic
    @Column(name = "SecurityGroupId", nullable = true)
    private String securityGroupId;

    @Basic
    @Column(name = "DeploymentState", nullable = true)
    private DEPLOYMENT_STATE deploymentState;

    @Basic
    @Column(name = "WasInfoDownloaded", nullable = true)
    private Boolean wasInfoDownloaded;

    @Basic
    @Column(name = "AutoConfigureVpc", nullable = true)
    private Boolean autoConfigureVpc;

    @Basic
    @Column(name = "IsWindowsPlatform", nullable = true)
    private Boolean isWindowsPlatform;

    public enum OPERATION_MODE {
        RUNNING_WHILE_REQUIRED,
        ALWAYS_RUNNING;

        public boolean isRunningWhileRequired() {
            return this == RUNNING_WHILE_REQUIRED;
        }
    }

    /**
     * Also stored by ordinal: add new states at the end only.
     */
    public enum DEPLOYMENT_STATE {
        INITIAL,
        PROVISIONED,
        CONFIGURED,
        TRANSPORTER_INSTALLED,
        LOCAL_ARTIFACTS_CREATED
    }

    /**
     * The column is non-null, so new objects start as FALSE instead of null.
     */
    @Basic
    @Column(name = "Support64BitAmazonEbsRepository", nullable = false)
    private Boolean support64BitAmazonEbsRepository = Boolean.FALSE;

    @Basic
    @Column(name = "SshPort", nullable = true)
    private Integer sshPort;

    @Basic
    @Column(name = "UserName", nullable = true)
    private String userName;

    /**
     * After this call every changed check returns false until a field is set again; for example,
     * with instanceType set from "t3.small" to "t3.large", applying makes instanceTypePrevious
     * "t3.large".
     */
    public AwsDeploymentInfo applyEditChanges() {
        this.instanceTypePrevious = this.instanceType;
        this.inboundFilterPrevious = this.inboundFilter;
        this.operationModePrevious = this.operationMode;
        return this;
    }

    /**
     * Reverses an edit that was not applied; in the example above, rolling back instead restores
     * instanceType to "t3.small".
     */
    public AwsDeploymentInfo rollbackEditChanges() {
        this.instanceType = this.instanceTypePrevious;
        this.inboundFilter = this.inboundFilterPrevious;
        this.operationMode = this.operationModePrevious;
        return this;
    }

    /**
     * ObjectUtils.notEqual is null-safe: two nulls count as equal, while null against a value
     * counts as a change.
     */
    public boolean areCriticalChanges() {
        return this.isInstanceTypeChanged() || this.isInboundFilterChanged() ||
                ObjectUtils.notEqual(this.operationMode, this.operationModePrevious);
    }

    public boolean isInstanceTypeChanged() {
        return ObjectUtils.notEqual(this.instanceType, this.instanceTypePrevious);
    }

    public boolean isInboundFilterChanged() {
        return ObjectUtils.notEqual(this.inboundFilter, this.inboundFilterPrevious);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Region getRegion() {
        return region;
    }

    public AwsDeploymentInfo setRegion(Region region) {
        this.region = region;
        return this;
    }

    public Ec2Instance getEc2Instance() {
        return ec2Instance;
    }

    /**
     * Takes the first element of getDiscoveryItemAwareItems and returns its discovery item, or
     * null when the list is empty.
     */
    public AwsDiscoveryItem getDi() {
        List<DiscoveryItemAware<AwsDiscoveryItem>> discoveryItemAwareItems = getDiscoveryItemAwareItems();

        return discoveryItemAwareItems.isEmpty() ? null : discoveryItemAwareItems.get(0).getDiscoveryItem();
    }

    /**
     * Passes the instance, region and subnet in that order, so the instance takes priority for
     * getDi.
     */
    public List<DiscoveryItemAware<AwsDiscoveryItem>> getDiscoveryItemAwareItems() {
        return com.company.product.utils.ObjectUtils.getNonNull(this.ec2Instance, this.region, this.subnet);
    }

    public AwsDeploymentInfo setEc2Instance(Ec2Instance ec2Instance) {
        this.ec2Instance = ec2Instance;
        return this;
    }

    public AvailabilityZone getAvailabilityZone() {
        return availabilityZone;
    }

    public AwsDeploymentInfo setAvailabilityZone(AvailabilityZone availabilityZone) {
        this.availabilityZone = availabilityZone;
        return this;
    }

    public Subnet getSubnet() {
        return subnet;
    }

    public AwsDeploymentInfo setSubnet(Subnet subnet) {
        this.subnet = subnet;
        return this;
    }

    public String getInboundFilter() {
        return inboundFilter;
    }

    /**
     * Stores the text as given and leaves inboundFilterPrevious alone, so it counts as an edit
     * until applied.
     */
    public AwsDeploymentInfo setInboundFilter(String inboundFilter) {
        this.inboundFilter = inboundFilter;
        return this;
    }

    public AwsDeploymentInfo setInboundFilter(List<String> inboundFilter) {
        this.inboundFilter = StringUtils.join(inboundFilter, ";");
        return this;
    }

    public String getInstanceType() {
        return instanceType;
    }

    public AwsDeploymentInfo setInstanceType(String instanceType) {
        this.instanceType = instanceType;
        return this;
    }

    /**
     * Sets both the current and previous type, so isInstanceTypeChanged stays false and
     * rollbackEditChanges does not undo this value.
     */
    public AwsDeploymentInfo setInstanceTypeNoRollback(String instanceType) {
        this.instanceType = instanceType;
        this.instanceTypePrevious = instanceType;
        return this;
    }

    public OPERATION_MODE getOperationMode() {
        return operationMode;
    }

    public AwsDeploymentInfo setOperationMode(OPERATION_MODE operationMode) {
        this.operationMode = operationMode;
        return this;
    }

    public String getKeypairName() {
        return keypairName;
    }

    public AwsDeploymentInfo setKeypairName(String keypairName) {
        this.keypairName = keypairName;
        return this;
    }

    public String getKeyMaterial() {
        return keyMaterial;
    }

    public AwsDeploymentInfo setKeyMaterial(String keyMaterial) {
        this.keyMaterial = keyMaterial;
        return this;
    }

    public String getSecurityGroupName() {
        return this.securityGroupName;
    }

    public AwsDeploymentInfo setSecurityGroupName(String securityGroupName) {
        this.securityGroupName = securityGroupName;
        return this;
    }

    public String getSecurityGroupId() {
        return this.securityGroupId;
    }

    public AwsDeploymentInfo setSecurityGroupId(String securityGroupId) {
        this.securityGroupId = securityGroupId;
        return this;
    }

    public DEPLOYMENT_STATE getDeploymentState() {
        return deploymentState;
    }

    public AwsDeploymentInfo setDeploymentState(DEPLOYMENT_STATE deploymentState) {
        this.deploymentState = deploymentState;
        return this;
    }

    public Boolean getWasInfoDownloaded() {
        return wasInfoDownloaded;
    }

    public AwsDeploymentInfo setWasInfoDownloaded(Boolean wasInfoDownloaded) {
        this.wasInfoDownloaded = wasInfoDownloaded;
        return this;
    }

    public Boolean getAutoConfigureVpc() {
        return autoConfigureVpc;
    }

    public AwsDeploymentInfo setAutoConfigureVpc(Boolean autoConfigureVpc) {
        this.autoConfigureVpc = autoConfigureVpc;
        return this;
    }

    /**
     * Boxed Boolean: callers must handle null as well as true and false.
     */
    public Boolean getIsWindowsPlatform() {
        return this.isWindowsPlatform;
    }

    public AwsDeploymentInfo setIsWindowsPlatform(Boolean value) {
        this.isWindowsPlatform = value;
        return this;
    }

    public Boolean getSupport64BitAmazonEbsRepository() {
        return this.support64BitAmazonEbsRepository;
    }

    public AwsDeploymentInfo setSupport64BitAmazonEbsRepository(Boolean support64BitAmazonEbsRepository) {
        this.support64BitAmazonEbsRepository = support64BitAmazonEbsRepository;
        return this;
    }

    public Integer getSshPort() {
        return sshPort;
    }

    public AwsDeploymentInfo setSshPort(Integer sshPort) {
        this.sshPort = sshPort;
        return this;
    }

    public String getUserName() {
        return userName;
    }

    public AwsDeploymentInfo setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    /**
     * Prints one field per line, with linked objects through their own toString; id, keypairName,
     * keyMaterial, securityGroupName, securityGroupId and wasInfoDownloaded are not printed.
     */
    @Override
    public String toString() {
        return "AwsDeploymentInfo{" + "\n" +
                " region=" + region + ",\n" +
                " ec2Instance=" + ec2Instance + ",\n" +
                " availabilityZone='" + availabilityZone + "',\n" +
                " subnet='" + subnet + "',\n" +
                " instanceType='" + instanceType + "',\n" +
                " instanceTypePrevious='" + instanceTypePrevious + "',\n" +
                " inboundFilter='" + inboundFilter + "',\n" +
                " inboundFilterPrevious='" + inboundFilterPrevious + "',\n" +
                " operationMode=" + operationMode + ",\n" +
                " operationModePrevious=" + operationModePrevious + ",\n" +
                " deploymentState=" + deploymentState + ",\n" +
                " autoConfigureVpc=" + autoConfigureVpc + ",\n" +
                " isWindowsPlatform=" + isWindowsPlatform + ",\n" +
                " support64BitAmazonEbsRepository=" + support64BitAmazonEbsRepository + ",\n" +
                " sshPort=" + sshPort + ",\n" +
                " userName=" + userName + "}";
    }
}
