/*
 * Builds a fresh picture of a Wasabi account and sets it against the stored one. discover reads
 * each bucket's region and object-lock support and returns the regions and buckets as a
 * WasabiDiscoveryContext, reporting progress along the way. compare then matches that context with
 * the stored context by uuid and splits it into insert, update and delete sets. Bucket uuids join
 * the access key, region and name, and two uuids also match when they are equal from the first
 * separator on. The class holds no state, and every method is static.
 */
package com.company.product.hypervisors.wasabi.discovery.core.util;

import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiBucket;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiRegion;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.joda.time.DateTime;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.Bucket;
import software.amazon.awssdk.services.s3.model.GetBucketLocationRequest;
import software.amazon.awssdk.services.s3.model.GetObjectLockConfigurationRequest;

/**
 * Discovery of a Wasabi account through the S3 API: the account's buckets are listed once (any
 * Wasabi region lists all of them), each bucket's region read from its location, and the regions
 * kept are those the item is limited to, or every region holding a bucket when it is not limited.
 */
public final class DiscoveryUtils {

    /**
     * Joins the parts of a bucket uuid; equalsIgnoreAccessKey cuts each uuid at the first
     * occurrence of this separator.
     */
    private static final String UUID_SEPARATOR = "_";

    /**
     * Not instantiable; every member is static.
     */
    private DiscoveryUtils() {
    }

    /**
     * Progress goes from 0 to 90 over the buckets and ends at 100. A failure to list the buckets
     * fails the discovery, so vanished buckets are never concluded from an unreadable account.
     */
    public static WasabiDiscoveryContext discover(WasabiDiscoveryItem di,
                                                  List<String> discoveryRegions,
                                                  HypervisorDiscoveryService hypervisorDiscoveryService,
                                                  DateTime timestamp,
                                                  Alerter alerter) throws HypervisorDiscoveryServiceException {
        // Requested regions are created up front, keyed by region id in input order. A limited
        // item therefore keeps a requested region even when no bucket lies in it, and the returned
        // region list follows that order.
        Map<String, WasabiRegion> regions = new LinkedHashMap<>();
        for (String regionId : discoveryRegions) {
            regions.put(regionId, createRegion(di, regionId, timestamp));
        }
        List<WasabiBucket> buckets = new ArrayList<>();

        // One client on DEFAULT_REGION serves the listing and every location lookup;
        // try-with-resources closes it even when a bucket fails.
        try (S3Client s3Client = WasabiUtils.createS3Client(di.getAccessKey(), di.getSecretAccessKey(), WasabiUtils.DEFAULT_REGION)) {
            List<Bucket> s3Buckets = s3Client.listBuckets().buckets();
            double progress = 0;
            // Each bucket adds an equal share of 90. Example: 4 buckets add 22.5 each, reported as
            // 22, 45, 67 and 90. With no buckets the loop never runs, so the 90 is unused and
            // progress goes straight to 100.
            double progressPerBucket = s3Buckets.isEmpty() ? 90 : 90.0 / s3Buckets.size();
            for (Bucket s3Bucket : s3Buckets) {
                // A failed location lookup is logged and rethrown, and the catch below then ends
                // the whole discovery.
                String regionId = getBucketRegion(s3Client, s3Bucket, alerter);
                // Regions are added as buckets reveal them only when the item is not limited. For
                // a limited item, a bucket in a region outside its list finds no entry below and
                // is skipped.
                if (discoveryRegions.isEmpty() && !regions.containsKey(regionId)) {
                    regions.put(regionId, createRegion(di, regionId, timestamp));
                }
                WasabiRegion region = regions.get(regionId);
                if (region != null) {
                    alerter.l7info("wasabi.services.discovery.bucket.found", s3Bucket.name(), regionId);
                    // The uuid embeds the access key; object-lock support is read per bucket with
                    // its own client on the bucket's region.
                    buckets.add(new WasabiBucket()
                            .setUuid(createUuid(di, regionId, s3Bucket.name()))
                            .setName(s3Bucket.name())
                            .setRegion(region)
                            .setAdded(timestamp)
                            .setUpdated(timestamp)
                            .setSupportObjectLock(isObjectLockSupported(di, regionId, s3Bucket, alerter)));
                    buckets.getLast().setCondition(Hierarchical.CONDITION.NORMAL);
                }
                progress += progressPerBucket;
                // The cast truncates, so each reported value trails the true progress by less than
                // one point.
                hypervisorDiscoveryService.setProgress(di, (int) progress);
            }
        } catch (Exception e) {
            // Any exception, including a rethrown location failure, is wrapped here, and the final
            // 100 is then never reported.
            throw new HypervisorDiscoveryServiceException(e);
        }
        hypervisorDiscoveryService.setProgress(di, 100);
        return new WasabiDiscoveryContext()
                .setRegions(new ArrayList<>(regions.values()))
                .setBuckets(buckets);
    }

    /**
     * Splits the difference. Insert holds new items without a stored match (new buckets are moved
     * under the stored region when it exists); delete holds stored items no longer found; update
     * holds the stored items found again, refreshed from the new ones.
     */
    public static WasabiComparedContext compare(WasabiDiscoveryContext newContext, WasabiDiscoveryContext initialContext) {
        List<WasabiRegion> insertRegions = new ArrayList<>();
        List<WasabiRegion> deleteRegions = new ArrayList<>();
        List<WasabiRegion> updateRegions = new ArrayList<>();
        for (WasabiRegion newRegion : newContext.getRegions()) {
            // A region uuid is the region id itself, so unless the id holds an underscore it
            // matches only by exact equality.
            if (find(initialContext.getRegions(), newRegion.getUuid()) == null) {
                insertRegions.add(newRegion);
            }
        }
        for (WasabiRegion oldRegion : initialContext.getRegions()) {
            WasabiRegion newRegion = find(newContext.getRegions(), oldRegion.getUuid());
            if (newRegion == null) {
                deleteRegions.add(oldRegion);
            } else {
                // The stored instance is kept and changed in place, so the update set holds the
                // stored objects rather than the new ones.
                oldRegion.setName(newRegion.getName()).setUpdated(newRegion.getUpdated());
                oldRegion.setCondition(Hierarchical.CONDITION.NORMAL);
                updateRegions.add(oldRegion);
            }
        }

        List<WasabiBucket> insertBuckets = new ArrayList<>();
        List<WasabiBucket> deleteBuckets = new ArrayList<>();
        List<WasabiBucket> updateBuckets = new ArrayList<>();
        for (WasabiBucket newBucket : newContext.getBuckets()) {
            if (find(initialContext.getBuckets(), newBucket.getUuid()) == null) {
                // A new bucket in a region that is already stored is pointed at the stored region,
                // instead of the new region object discover created.
                WasabiRegion storedRegion = find(initialContext.getRegions(), newBucket.getRegion().getUuid());
                if (storedRegion != null) {
                    newBucket.setRegion(storedRegion);
                }
                insertBuckets.add(newBucket);
            }
        }
        for (WasabiBucket oldBucket : initialContext.getBuckets()) {
            WasabiBucket newBucket = find(newContext.getBuckets(), oldBucket.getUuid());
            if (newBucket == null) {
                deleteBuckets.add(oldBucket);
            } else {
                // Taking the new uuid rewrites a stored uuid to the current access key after the
                // key changes; example: K1_us-east-1_logs becomes K2_us-east-1_logs.
                oldBucket.setUuid(newBucket.getUuid())
                        .setSupportObjectLock(newBucket.getSupportObjectLock())
                        .setUpdated(newBucket.getUpdated());
                oldBucket.setCondition(Hierarchical.CONDITION.NORMAL);
                updateBuckets.add(oldBucket);
            }
        }

        return new WasabiComparedContext()
                .setInsertContext(new WasabiDiscoveryContext().setRegions(insertRegions).setBuckets(insertBuckets))
                .setUpdateContext(new WasabiDiscoveryContext().setRegions(updateRegions).setBuckets(updateBuckets))
                .setDeleteContext(new WasabiDiscoveryContext().setRegions(deleteRegions).setBuckets(deleteBuckets));
    }

    /**
     * Format accessKey_regionId_name. Stored items match by the part after the access key too, so
     * an account whose key was replaced keeps its buckets.
     */
    public static String createUuid(WasabiDiscoveryItem di, String regionId, String name) {
        // Example: key K, region eu-central-1 and name logs give K_eu-central-1_logs.
        return di.getAccessKey() + UUID_SEPARATOR + regionId + UUID_SEPARATOR + name;
    }

    /**
     * Both the uuid and the name are the bare region id, with no access-key part.
     */
    private static WasabiRegion createRegion(WasabiDiscoveryItem di, String regionId, DateTime timestamp) {
        WasabiRegion region = new WasabiRegion()
                .setUuid(regionId)
                .setName(regionId)
                .setDiscoveryItem(di)
                .setAdded(timestamp)
                .setUpdated(timestamp);
        region.setCondition(Hierarchical.CONDITION.NORMAL);
        return region;
    }

    /**
     * An empty location constraint is the default region.
     */
    private static String getBucketRegion(S3Client s3Client, Bucket s3Bucket, Alerter alerter) {
        // Uses the default-region client passed in by discover.
        try {
            String location = s3Client.getBucketLocation(GetBucketLocationRequest.builder().bucket(s3Bucket.name()).build())
                    .locationConstraintAsString();
            return StringUtils.isEmpty(location) ? WasabiUtils.DEFAULT_REGION : location;
        } catch (Exception e) {
            alerter.l7warn("wasabi.services.discovery.bucket.location.failed", s3Bucket.name(), e.getMessage());
            // Rethrowing makes one unreadable bucket fail the whole discovery rather than leave
            // its region unknown.
            throw e;
        }
    }

    /**
     * Read on the bucket's own region; a bucket without lock configuration has no object lock.
     */
    private static boolean isObjectLockSupported(WasabiDiscoveryItem di, String regionId, Bucket s3Bucket, Alerter alerter) {
        // A new client per call, on the bucket's region, which is closed on return.
        try (S3Client s3Client = WasabiUtils.createS3Client(di.getAccessKey(), di.getSecretAccessKey(), regionId)) {
            return WasabiUtils.isObjectLockSupported(s3Client.getObjectLockConfiguration(
                    GetObjectLockConfigurationRequest.builder().bucket(s3Bucket.name()).build()));
        } catch (Throwable t) {
            // A missing lock configuration (a 404 with that error code) goes unlogged, and any
            // other failure is logged as an error. Both give false, so the lock check never stops
            // discovery.
            if (!WasabiUtils.isObjectLockConfigurationNotFoundException(t)) {
                alerter.error(t);
            }
            return false;
        }
    }

    /**
     * Linear search that returns the first match; compare calls it once per item against the other
     * list, so n new and m stored items cost about n·m comparisons.
     */
    private static <T extends IdentifiableUuid> T find(List<T> items, String uuid) {
        for (T item : items) {
            if (Objects.equals(item.getUuid(), uuid) || equalsIgnoreAccessKey(item.getUuid(), uuid)) {
                return item;
            }
        }
        return null;
    }

    private static boolean equalsIgnoreAccessKey(String uuid1, String uuid2) {
        // Unless both uuids hold a separator, there is no key part to drop, and they count as
        // different.
        if (uuid1 == null || uuid2 == null || !uuid1.contains(UUID_SEPARATOR) || !uuid2.contains(UUID_SEPARATOR)) {
            return false;
        }
        // Compares from the first separator on, the separator included; example: K1_us-east-1_logs
        // and K2_us-east-1_logs both give _us-east-1_logs and match.
        return uuid1.substring(uuid1.indexOf(UUID_SEPARATOR)).equals(uuid2.substring(uuid2.indexOf(UUID_SEPARATOR)));
    }
}
