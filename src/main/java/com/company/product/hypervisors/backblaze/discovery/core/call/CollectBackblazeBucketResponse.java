package com.company.product.hypervisors.backblaze.discovery.core.call;

import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Outcome of listing the buckets of a Backblaze B2 account: the buckets when the account could be
 * read, else the failure.
 */
@Getter
@AllArgsConstructor
public class CollectBackblazeBucketResponse {

    private final boolean accessible;
    private final Throwable accessibilityCheckException;
    private final List<BackblazeBucket> buckets;
}
