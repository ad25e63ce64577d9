package com.company.product.hypervisors.aws.util;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.util.AwsUtils;
import com.company.product.hypervisors.aws.transporter.core.integration.deploy.AwsTransporterDeploymentConstants;
import com.company.product.hypervisors.aws.volatiles.AwsVolatileObjectInfo;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.call.ReportObjectRemovedRequest;

import java.util.concurrent.TimeoutException;

import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.AttachVolumeRequest;
import software.amazon.awssdk.services.ec2.model.CreateVolumeRequest;
import software.amazon.awssdk.services.ec2.model.DeleteVolumeRequest;
import software.amazon.awssdk.services.ec2.model.DescribeVolumesRequest;
import software.amazon.awssdk.services.ec2.model.ResourceType;
import software.amazon.awssdk.services.ec2.model.Tag;
import software.amazon.awssdk.services.ec2.model.TagSpecification;
import software.amazon.awssdk.services.ec2.model.Volume;
import software.amazon.awssdk.services.ec2.model.VolumeState;

/**
 * The EC2 side of an Amazon EBS repository: creates the EBS volumes its transporter instance grows
 * the repository with, attaches them and removes them again. It works in one region of one AWS
 * account. Every volume it creates is tagged with the product's name and reported as a volatile
 * object until it is attached, so a failed creation leaves nothing behind for long.
 */
public class AwsEc2Cloud {

    private final AwsDiscoveryItem discoveryItem;
    private final String regionId;
    private final Alerter alerter;
    private final BrandingResolver brandingResolver;
    private final VolatileObjectService volatileObjectService;

    public AwsEc2Cloud(AwsDiscoveryItem discoveryItem, String regionId, Alerter alerter, BrandingResolver brandingResolver,
                       VolatileObjectService volatileObjectService) {
        this.discoveryItem = discoveryItem;
        this.regionId = regionId;
        this.alerter = alerter;
        this.brandingResolver = brandingResolver;
        this.volatileObjectService = volatileObjectService;
    }

    /**
     * Creates a volume of sizeGb in the zone and waits until it is available; returns its id.
     *
     * @param volumeType EBS type ("gp3", "st1"...); null for the EC2 default
     */
    public String createVolume(String availabilityZone, int sizeGb, String volumeType, boolean encrypted)
            throws TimeoutException, InterruptedException, VolatileObjectServiceException {
        try (Ec2Client ec2 = createClient()) {
            String volumeId = ec2.createVolume(CreateVolumeRequest.builder()
                    .availabilityZone(availabilityZone)
                    .size(sizeGb)
                    .volumeType(volumeType)
                    .encrypted(encrypted)
                    .tagSpecifications(TagSpecification.builder()
                            .resourceType(ResourceType.VOLUME)
                            .tags(Tag.builder().key("Name").value(brandingResolver.getProductName() + " repository").build(),
                                    Tag.builder().key(AwsTransporterDeploymentConstants.NAKIVO_CREATED_TAG).value("true").build())
                            .build())
                    .build()).volumeId();
            volatileObjectService.create(new ReportObjectCreatedRequest()
                    .setHvType(CommonConstants.HvType.AWS)
                    .setIntegrationObjectType(AwsConstants.TYPE.AWS_VOLUME.getValue())
                    .setObjectType(AwsConstants.TYPE.AWS_VOLUME)
                    .setObjectIdentifier(volumeId)
                    .setParentType(AwsConstants.TYPE.AWS_REGION)
                    .setParentIdentifier(regionId)
                    .setObjectInfo(new AwsVolatileObjectInfo().setDiId(discoveryItem.getId()).setRegion(regionId)));
            waitForState(ec2, volumeId, VolumeState.AVAILABLE, AwsTransporterDeploymentConstants.MAX_VOLUME_AVAILABLE_WAIT);
            return volumeId;
        }
    }

    /**
     * Attaches the volume to the instance as the device and waits until it is in use; from then
     * on it belongs to the repository and is no longer a volatile object.
     */
    public void attachVolume(String volumeId, String instanceId, String device)
            throws TimeoutException, InterruptedException, VolatileObjectServiceException {
        try (Ec2Client ec2 = createClient()) {
            ec2.attachVolume(AttachVolumeRequest.builder().volumeId(volumeId).instanceId(instanceId).device(device).build());
            waitForState(ec2, volumeId, VolumeState.IN_USE, AwsTransporterDeploymentConstants.MAX_VOLUME_ATTACH_WAIT);
        }
        reportRemoved(volumeId);
    }

    /**
     * Deletes a volume that is not attached; a volume already gone counts as deleted.
     */
    public void deleteVolume(String volumeId) throws VolatileObjectServiceException {
        try (Ec2Client ec2 = createClient()) {
            ec2.deleteVolume(DeleteVolumeRequest.builder().volumeId(volumeId).build());
        } catch (RuntimeException e) {
            if (!AwsUtils.isVolumeNotFoundException(e)) {
                throw e;
            }
            alerter.error(e);
        }
        reportRemoved(volumeId);
    }

    private void reportRemoved(String volumeId) throws VolatileObjectServiceException {
        volatileObjectService.reportRemoval(new ReportObjectRemovedRequest()
                .setHvType(CommonConstants.HvType.AWS)
                .setIntegrationObjectType(AwsConstants.TYPE.AWS_VOLUME.getValue())
                .setObjectType(AwsConstants.TYPE.AWS_VOLUME)
                .setObjectIdentifier(volumeId)
                .setParentType(AwsConstants.TYPE.AWS_REGION)
                .setParentIdentifier(regionId));
    }

    private void waitForState(Ec2Client ec2, String volumeId, VolumeState state, long timeoutMs)
            throws TimeoutException, InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            Volume volume = ec2.describeVolumes(DescribeVolumesRequest.builder().volumeIds(volumeId).build()).volumes().getFirst();
            if (volume.state() == state) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new TimeoutException("volume " + volumeId + " is " + volume.stateAsString() + ", not " + state);
            }
            Thread.sleep(AwsTransporterDeploymentConstants.CHECK_STATE_WAIT);
        }
    }

    private Ec2Client createClient() {
        return AwsUtils.createAmazonEC2(discoveryItem.getAccessKey(), discoveryItem.getSecretAccessKey(), regionId);
    }
}
