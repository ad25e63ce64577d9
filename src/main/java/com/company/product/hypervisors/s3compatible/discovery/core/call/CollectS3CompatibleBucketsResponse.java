package com.company.product.hypervisors.s3compatible.discovery.core.call;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

import software.amazon.awssdk.services.s3.model.Bucket;

/**
 * Outcome of listing the buckets of an S3-compatible account: the buckets by region when the
 * account could be read, else the failure.
 */
@Getter
@AllArgsConstructor
public class CollectS3CompatibleBucketsResponse {

    private final boolean accessible;
    private final Throwable accessibilityCheckException;
    private final Map<String, List<Bucket>> buckets;
    /**
     * The region the listing client was made for; null for the endpoint's default region.
     */
    private final String clientRegion;
}
