/*
 * Read-only lookups of stored S3 buckets, by region and as a count per account. Any Throwable from
 * the lookup is rethrown as AmazonS3BucketServiceException. Neither method writes anything.
 */
package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.hypervisors.aws.discovery.core.exception.AmazonS3BucketServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lookups of the stored S3 buckets of AWS accounts.
 */
@Service
public class AmazonS3Service {

    @Autowired
    private GenericResolver gr;

    /**
     * The buckets of the region, by name.
     */
    @Transactional(readOnly = true)
    public List<Bucket> getByRegion(Region region) throws AmazonS3BucketServiceException {
        try {
            // Ordered by name without regard to case; an empty list when the region has no
            // buckets.
            return gr.getMultipleByAttribute(Bucket.class, Restriction.NAME_ASC_CI, "region", region);
        } catch (Throwable t) {
            throw new AmazonS3BucketServiceException(t);
        }
    }

    /**
     * How many buckets the account holds over its regions.
     */
    @Transactional(readOnly = true)
    public int getBucketCount(AwsDiscoveryItem di) throws AmazonS3BucketServiceException {
        try {
            List<Region> regions = gr.getMultipleByAttribute(Region.class, null, "discoveryItem", di);
            // An account with no regions returns 0 without counting. Otherwise all regions go into
            // one count, so regions holding 3 and 5 buckets give 8.
            return regions.isEmpty() ? 0 : gr.getInstanceCount(Bucket.class, null, "region", regions);
        } catch (Throwable t) {
            throw new AmazonS3BucketServiceException(t);
        }
    }
}
