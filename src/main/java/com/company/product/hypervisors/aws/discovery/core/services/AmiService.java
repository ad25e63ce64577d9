package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.util.AwsUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.DescribeImagesRequest;
import software.amazon.awssdk.services.ec2.model.ImageState;

/**
 * Lookups of the stored AMIs (replicas) of AWS regions.
 */
@Service
public class AmiService {

    @Autowired
    private GenericResolver gr;

    /**
     * The AMIs of the region, by name.
     */
    @Transactional(readOnly = true)
    public List<Ami> getByRegion(Region region) {
        return gr.getMultipleByAttribute(Ami.class, Restriction.NAME_ASC_CI, "region", region);
    }

    /**
     * Whether the image is still registered in AWS under the AMI's id (in any state but
     * deregistered), asked directly with the keys of the AMI's account.
     */
    @Transactional(readOnly = true)
    public boolean exists(Ami ami) {
        Ami stored = gr.reattach(ami);
        if (stored == null) {
            return false;
        }
        AwsDiscoveryItem di = stored.getRegion().getDiscoveryItem();
        try (Ec2Client ec2 = AwsUtils.createAmazonEC2(di.getAccessKey(), di.getSecretAccessKey(), stored.getRegion().getUuid())) {
            return ec2.describeImages(DescribeImagesRequest.builder().imageIds(stored.getAmiId()).build()).images().stream()
                    .anyMatch(image -> image.state() != ImageState.DEREGISTERED);
        } catch (RuntimeException e) {
            if (AwsUtils.isAmiNotFoundException(e)) {
                return false;
            }
            throw e;
        }
    }
}
