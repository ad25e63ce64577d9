/*
 * Carries the parameters for provisioning an AWS instance on top of the numeric progress reporting
 * of its base request. The fields are the account, image, instance type and name, zone, VPC and
 * subnet ids, an inbound filter, the control port with its data-port range, and tags. Setters
 * return `this` so a request can be built in one chained expression.
 */
package com.company.product.hypervisors.aws.util.call;

import com.company.product.api.plugin.plugins.aws.job.common.AwsAccountInfo;
import com.company.product.services.core.request.AbstractNumericProgressReportingRequest;

import java.util.Map;

/**
 * Every field starts as null, and the class has no validation, so callers must fill what
 * provisioning needs.
 */
public class AwsProvisionRequest extends AbstractNumericProgressReportingRequest {

    private AwsAccountInfo awsAccountInfo;
    private String imageId;
    private String instanceType;
    private String instanceName;
    private String availabilityZoneId;
    private String vpcId;
    private String subnetId;
    /**
     * A single string here, unlike the list of filter entries kept in deployment info.
     */
    private String inboundFilter;
    private Integer port;
    private Integer dataPortRangeStart;
    private Integer dataPortRangeEnd;
    /**
     * The setter stores the caller's map reference itself, so later changes to that map show
     * through this request.
     */
    private Map<String,String> tags;

    public AwsAccountInfo getAwsAccountInfo() {
        return awsAccountInfo;
    }

    /**
     * Each setter assigns its field and returns the same instance for chaining.
     */
    public AwsProvisionRequest setAwsAccountInfo(AwsAccountInfo awsAccountInfo) {
        this.awsAccountInfo = awsAccountInfo;
        return this;
    }

    public String getImageId() {
        return imageId;
    }

    public AwsProvisionRequest setImageId(String imageId) {
        this.imageId = imageId;
        return this;
    }

    public String getInstanceType() {
        return instanceType;
    }

    public AwsProvisionRequest setInstanceType(String instanceType) {
        this.instanceType = instanceType;
        return this;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public AwsProvisionRequest setInstanceName(String instanceName) {
        this.instanceName = instanceName;
        return this;
    }

    public String getAvailabilityZoneId() {
        return availabilityZoneId;
    }

    public AwsProvisionRequest setAvailabilityZoneId(String availabilityZoneId) {
        this.availabilityZoneId = availabilityZoneId;
        return this;
    }

    public String getVpcId() {
        return vpcId;
    }

    public AwsProvisionRequest setVpcId(String vpcId) {
        this.vpcId = vpcId;
        return this;
    }

    public String getSubnetId() {
        return subnetId;
    }

    public AwsProvisionRequest setSubnetId(String subnetId) {
        this.subnetId = subnetId;
        return this;
    }

    public String getInboundFilter() {
        return inboundFilter;
    }

    public AwsProvisionRequest setInboundFilter(String inboundFilter) {
        this.inboundFilter = inboundFilter;
        return this;
    }

    public Integer getPort() {
        return port;
    }

    public AwsProvisionRequest setPort(Integer port) {
        this.port = port;
        return this;
    }

    public Integer getDataPortRangeStart() {
        return dataPortRangeStart;
    }

    public AwsProvisionRequest setDataPortRangeStart(Integer dataPortRangeStart) {
        this.dataPortRangeStart = dataPortRangeStart;
        return this;
    }

    public Integer getDataPortRangeEnd() {
        return dataPortRangeEnd;
    }

    public AwsProvisionRequest setDataPortRangeEnd(Integer dataPortRangeEnd) {
        this.dataPortRangeEnd = dataPortRangeEnd;
        return this;
    }

    public Map<String, String> getTags() {
        return tags;
    }

    public AwsProvisionRequest setTags(Map<String, String> tags) {
        this.tags = tags;
        return this;
    }

    /**
     * The output puts each field on its own line, quotes the string fields, and ends with the base
     * request's `toString`.
     */
    @Override
    public String toString() {
        return "AwsProvisionRequest{" +
                "\nawsAccountInfo=" + awsAccountInfo +
                ",\n imageId='" + imageId + '\'' +
                ",\n instanceType='" + instanceType + '\'' +
                ",\n instanceName='" + instanceName + '\'' +
                ",\n availabilityZoneId='" + availabilityZoneId + '\'' +
                ",\n vpcId='" + vpcId + '\'' +
                ",\n subnetId='" + subnetId + '\'' +
                ",\n inboundFilter='" + inboundFilter + '\'' +
                ",\n port=" + port +
                ",\n dataPortRangeStart=" + dataPortRangeStart +
                ",\n dataPortRangeEnd=" + dataPortRangeEnd +
                ",\n tags=" + tags +
                "} " + super.toString();
    }
}
