/*
 * Carries the result of an S3 access check in final fields exposed through Lombok getters: whether
 * access succeeded, the exception the check produced, and the buckets listed per region key.
 */
package com.company.product.hypervisors.aws.discovery.core.util.call;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

import software.amazon.awssdk.services.s3.model.Bucket;

@AllArgsConstructor
@Getter
public class CollectS3EntitiesResponse {

    private final boolean accessible;

    private final Throwable accessibilityCheckException;

    private final Map<String, List<Bucket>> bucketsByRegion;
}
