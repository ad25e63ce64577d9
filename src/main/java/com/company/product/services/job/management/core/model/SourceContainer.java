/*
 * Accessors for a source container's position, its source vid and the placement that the objects
 * found in it get. The placement runs from plain locations (target vids, path, storage, VM folder,
 * LU) to cloud instance settings (instance type, VPC, subnet, availability zone, security groups,
 * key pair, access type). Every setter returns the container, so calls chain.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.services.core.model.Identifiable;

import java.util.List;

/**
 * A source container of a job or site recovery action: its content is protected, and the objects
 * found in it get the container's target placement.
 */
public interface SourceContainer extends Identifiable, HasSourceVid {

    /**
     * Order among the job's sources; SaveJobOperation numbers containers and objects in one shared
     * sequence.
     */
    Integer getPosition();

    SourceContainer setPosition(Integer position);

    SourceContainer setSourceVid(String sourceVid);

    /**
     * A list rather than one vid. SaveJobOperation fills it from containerTargets, and
     * GetDependentJobsOperation counts each non-empty entry as a target of the job.
     */
    List<String> getTargetVid();

    SourceContainer setTargetVid(List<String> targetVid);

    String getTargetPath();

    SourceContainer setTargetPath(String targetPath);

    String getTargetStorageVid();

    SourceContainer setTargetStorageVid(String targetStorageVid);

    String getTargetVmFolderVid();

    SourceContainer setTargetVmFolderVid(String targetVmFolderVid);

    String getTargetLuVid();

    SourceContainer setTargetLuVid(String targetLuVid);

    String getTargetInstanceType();

    SourceContainer setTargetInstanceType(String targetInstanceType);

    Boolean getLaunchIntoEc2Classic();

    SourceContainer setLaunchIntoEc2Classic(Boolean launchIntoEc2Classic);

    String getTargetVpcVid();

    SourceContainer setTargetVpcVid(String targetVpcVid);

    String getTargetSubnetVid();

    SourceContainer setTargetSubnetVid(String targetSubnetVid);

    String getTargetAvailabilityZoneVid();

    SourceContainer setTargetAvailabilityZoneVid(String targetAvailabilityZoneVid);

    String getTargetSecurityGroupVids();

    SourceContainer setTargetSecurityGroupVids(String targetSecurityGroupVids);

    String getTargetKeyPairVid();

    SourceContainer setTargetKeyPairVid(String targetKeyPairVid);

    String getTargetInstanceAccessType();

    SourceContainer setTargetInstanceAccessType(String targetInstanceAccessType);
}
