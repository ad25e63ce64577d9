/*
 * Discovers the regions and buckets reachable with one S3-compatible account, and diffs a fresh
 * discovery result against a stored one. discover checks the endpoint protocol and the server
 * certificate against the pinned key. It then lists the buckets and groups them by location, and
 * builds region and bucket models for each requested region, or for one detected default region,
 * probing each bucket for object lock support and reporting progress along the way. compare splits
 * two discovery contexts into insert, delete and update sets, matching items by uuid while
 * ignoring the access-key prefix that createUuid puts in front. The only static state is two
 * constants; discover may change the discovery item's pinned key and updated time.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.util;

import static com.company.product.hypervisors.s3compatible.discovery.core.util.S3CompatibleUtils.createS3Client;
import static com.company.product.services.util.logging.Options.prefixedBy;

import com.company.product.api.hypervisors.s3compatible.inventory.S3CompatibleInvalidEndpointException;
import com.company.product.hypervisors.s3compatible.discovery.core.call.CollectS3CompatibleBucketsResponse;
import com.company.product.hypervisors.s3compatible.discovery.core.exception.S3CompatibleEmptyAccountException;
import com.company.product.hypervisors.s3compatible.discovery.core.exception.S3CompatibleExpiredCertificateException;
import com.company.product.hypervisors.s3compatible.discovery.core.exception.S3CompatibleInvalidRegionException;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleRegion;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.StringUtils;
import com.company.product.utils.certificate.CertificateUtils;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.Bucket;
import software.amazon.awssdk.services.s3.model.GetBucketLocationRequest;
import software.amazon.awssdk.services.s3.model.GetObjectLockConfigurationRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;

/**
 * Static helpers only; the private constructor below blocks instantiation.
 */
public final class S3CompatibleDiscoveryUtils {
    /**
     * Joins the access key, region and item id in createUuid, and marks where
     * equalsIgnoreAccessKey cuts off the access-key prefix.
     */
    private static final String UUID_SEPARATOR = "_";

    private S3CompatibleDiscoveryUtils() {}

    // We have not found the way to know whether for specific s3 endpoints that object lock is supported or not.
    // So that following endpoints will be hard code here to return false.
    private static final String[] S3_ENDPOINT_NOT_SUPPORT_IMMUTABLE = {
        "storage.googleapis.com" // Google Cloud S3 Endpoint
    };

    /**
     * Discovered resources for specified account discovery item.
     *
     * @param di Account discovery item.
     * @param discoveryRegions Regions where to search resources for.
     * @param hypervisorDiscoveryService Instance of hypervisor discovery service.
     * @param timestamp Timestamp of the discovery.
     * @param alerter Instance of alerter.
     * @return Context of discovery.
     * @throws HypervisorDiscoveryServiceException Thrown when is not possible to discover resources.
     * @throws S3CompatibleExpiredCertificateException Thrown when certificate is expired.
     * @throws S3CompatibleInvalidRegionException Thrown when the region of the discovery is invalid.
     * @throws S3CompatibleEmptyAccountException Thrown when the account is empty.
     * @throws S3CompatibleInvalidEndpointException Thrown when the endpoint is invalid.
     * @throws CertificateException Happens when certificate is not issued for ipAddress.
     */
    public static S3CompatibleDiscoveryContext discover(S3CompatibleDiscoveryItem di,
                                                        List<String> discoveryRegions,
                                                        HypervisorDiscoveryService hypervisorDiscoveryService,
                                                        DateTime timestamp,
                                                        Alerter alerter)
        throws HypervisorDiscoveryServiceException,
        S3CompatibleExpiredCertificateException,
        S3CompatibleInvalidRegionException,
        S3CompatibleInvalidEndpointException,
        CertificateException,
        S3CompatibleEmptyAccountException {
        // Steps run in a fixed order: protocol check, certificate check, default-region check,
        // bucket listing, per-region collection. Any failing step throws and leaves progress where
        // it was.
        alerter.l7info(prefixedBy(di), "s3compatible.services.discovery.verify.protocol",
                di.getName(), di.getAccessKey(), di.getId(), di.getEndpoint());
        if (!S3CompatibleUtils.isValidProtocol(di.getEndpoint())) {
            throw new S3CompatibleInvalidEndpointException();
        }
        // Starts with empty mutable lists so the region loop below can append with
        // getBuckets().addAll and getRegions().add.
        S3CompatibleDiscoveryContext s3CompatibleDiscoveryContext = new S3CompatibleDiscoveryContext()
            .setRegions(new ArrayList<>())
            .setBuckets(new ArrayList<>());
        alerter.l7info(prefixedBy(di), "s3compatible.services.discovery.verify.certificate.start",
            di.getName(),
            di.getAccessKey(),
            di.getId());
        // When no certificate is returned, the pinning and install steps are skipped entirely.
        final X509Certificate cert = CertificateUtils.getCertificate(di.getEndpoint());
        if (cert != null) {
            final String pinnedKey = CertificateUtils.getPinnedKey(cert);
            alerter.l7info(prefixedBy(di), "s3compatible.services.discovery.verify.certificate.done",
                di.getName(),
                di.getAccessKey(),
                di.getId(),
                pinnedKey);
            // This check may overwrite the item's pinned key and updated time when automatic
            // acceptance is on. It runs before any certificate is installed, so a changed key that
            // is not accepted aborts discovery first.
            if (!isUpdateNewCertAutomatically(di, pinnedKey, timestamp)) {
                throw new S3CompatibleExpiredCertificateException(di);
            }
            // The certificate is installed only when a live listBuckets call fails with a
            // certificate error, not on every run.
            if (isInvalidCertificate(di)) {
                CertificateUtils.installClientCertificate(di.getEndpoint(), cert);
            }
        }
        alerter.l7info(prefixedBy(di), "s3compatible.services.discovery.collect.region",
            di.getName(),
            di.getAccessKey(),
            di.getId());
        // Every later client creation relies on a region derived from the endpoint, so an endpoint
        // that yields none is rejected as invalid.
        if (S3CompatibleUtils.getDefaultRegion(di.getEndpoint()) == null) {
            alerter.l7error("s3compatible.services.discovery.region.not.found", di.getEndpoint());
            throw new S3CompatibleInvalidEndpointException();
        }
        // use default region as it is region-aware, default region is the region in endpoint URL subdomain.
        CollectS3CompatibleBucketsResponse response = collectS3Buckets(di, null, alerter);
        // A null region makes collectS3Buckets detect its own region. A retry with the first
        // requested region happens only when that attempt failed and regions were supplied;
        // otherwise the first response is kept.
        if (response.getAccessibilityCheckException() != null && !discoveryRegions.isEmpty()) {
            // For user who does not have permission for listing buckets, the accessKey can only get
            // buckets for its region
            response = collectS3Buckets(di, discoveryRegions.get(0), alerter);
        }
        // Either the first or the retried response decides; an inaccessible one aborts with its
        // stored cause.
        if (!response.isAccessible()) {
            final Throwable exception = response.getAccessibilityCheckException();
            throw new HypervisorDiscoveryServiceException(exception);
        }
        //noinspection ConstantConditions
        final Map<String, List<Bucket>> bucketsByRegion = response.getBuckets();

        // With explicit regions, each region must appear among the bucket locations found above.
        // Otherwise the default-region branch collects everything under a single detected region.
        if (!discoveryRegions.isEmpty()) {
            // Duplicates are removed so a region is processed, added and counted toward progress
            // only once.
            final List<String> finalDiscoveryRegions = discoveryRegions.stream().distinct().collect(Collectors.toList());
            int progress = 0;
            // The loop shares 80 progress points between regions by integer division. For example,
            // 3 regions give 26 each and reach 78, and the final call below jumps to 100. With
            // more than 80 regions the step is 0.
            int progressPerRegion = 80 / finalDiscoveryRegions.size();

            for (String region : finalDiscoveryRegions) {
                // A requested region with no bucket located in it aborts the whole discovery, even
                // after earlier regions were collected.
                if (bucketsByRegion != null && bucketsByRegion.containsKey(region)) {
                    alerter.l7info(prefixedBy(di), "s3compatible.services.discovery.region.starting", region);
                    S3CompatibleRegion s3CompatibleRegion = createNewRegion(region, di, timestamp);

                    // The client is bound to this region, so the object lock probes for these
                    // buckets go through it first.
                    try (S3Client s3Client = createS3Client(di.getAccessKey(),
                        di.getSecretAccessKey(),
                        di.getEndpoint(),
                        region)) {
                        // Only the names matter here: collectS3Entities builds models for every
                        // bucket the regional client lists, and the filter keeps just those whose
                        // location map entry is this region.
                        final List<String> regionBucketNames = bucketsByRegion.get(region).stream()
                            .map(Bucket::name)
                            .collect(Collectors.toList());
                        // Buckets from all regions accumulate in one list, while each bucket's
                        // uuid carries its own region.
                        s3CompatibleDiscoveryContext.getBuckets().addAll(
                            collectS3Entities(di,
                                                alerter,
                                                s3CompatibleRegion,
                                                s3Client).stream()
                                .filter(bucket -> regionBucketNames.contains(bucket.getName()))
                                .collect(Collectors.toList()));
                    }

                    s3CompatibleDiscoveryContext.getRegions().add(s3CompatibleRegion);

                    progress += progressPerRegion;
                    // Reports the running total, not the increment.
                    hypervisorDiscoveryService.setProgress(di, progress);
                } else {
                    throw new S3CompatibleInvalidRegionException(di);
                }
            }
        } else {
            // For user who does not have permission for listing buckets, the accessKey can only get
            // buckets for the default region
            String defaultRegion = getExpectedRegionByDefault(di);
            alerter.l7info(prefixedBy(di), "s3compatible.services.discovery.region.starting", defaultRegion);
            S3CompatibleRegion s3CompatibleRegion = createNewRegion(defaultRegion, di, timestamp);

            try (S3Client s3Client = createS3Client(di.getAccessKey(),
                                                    di.getSecretAccessKey(),
                                                    di.getEndpoint(),
                                                    defaultRegion)) {

                List<S3CompatibleBucket> s3CompatibleBuckets = collectS3Entities(
                                                                di,
                                                                alerter,
                                                                s3CompatibleRegion,
                                                                s3Client);
                // collectS3Entities returns an empty list when listing fails as well, so a listing
                // error in this branch also surfaces as an empty-account exception.
                if (s3CompatibleBuckets.isEmpty()) {
                    throw new S3CompatibleEmptyAccountException();
                }
                // Replaces the initial empty list instead of appending, since this branch collects
                // only once.
                s3CompatibleDiscoveryContext.setBuckets(s3CompatibleBuckets);
            }
            s3CompatibleDiscoveryContext.getRegions().add(s3CompatibleRegion);
        }

        alerter.l7info(prefixedBy(di), "s3compatible.services.discovery.collect.bucket.done",
            di.getName(),
            di.getAccessKey(),
            di.getId());
        // Always ends at 100, covering the remainder that integer division leaves in the region
        // loop.
        hypervisorDiscoveryService.setProgress(di, 100);
        return s3CompatibleDiscoveryContext;
    }

    /**
     *
     * @param di Account discovery item.
     * @param region Region of the bucket.
     * @param s3Bucket Bucket of the object.
     * @param alerter Instance of alerter.
     * @return true when object lock is supported by bucket.
     * #catch Throwable
     */
    private static boolean isObjectLockSupported(S3CompatibleDiscoveryItem di,
                                                 S3CompatibleRegion region,
                                                 Bucket s3Bucket,
                                                 Alerter alerter) {
        // Failures never propagate: every error path ends in false, so the caller gets a plain yes
        // or no per bucket.
        String endpoint = di.getEndpoint();
        // We have not found the way to know whether for specific s3 endpoints that object lock is supported or not.
        // So that following endpoints will be hard code here to return false.
        if (Arrays.stream(S3_ENDPOINT_NOT_SUPPORT_IMMUTABLE).anyMatch(endpoint::contains)) {
            return false;
        }

        // The region uuid works as the client region here because createNewRegion sets uuid and
        // name to the same region id.
        try (
            S3Client s3ClientByRegion = createS3Client(di.getAccessKey(),
                                                        di.getSecretAccessKey(),
                                                        di.getEndpoint(),
                                                        region.getUuid())
        ) {
            return S3CompatibleUtils.isObjectLockSupported(
                s3ClientByRegion.getObjectLockConfiguration(
                    GetObjectLockConfigurationRequest.builder()
                    .bucket(s3Bucket.name())
                    .build()));
        } catch (Throwable t) {
            // When the first request fails, the exception may name the bucket's real region. A
            // second request is then made only if that region can be read from the error.
            final String detectRegion = S3CompatibleUtils.detectRegionFromException(t, region.getUuid());
            if (detectRegion != null) {
                try (S3Client s3ClientByRegion = createS3Client(di.getAccessKey(),
                                                        di.getSecretAccessKey(),
                                                        di.getEndpoint(),
                                                        detectRegion)) {
                    return S3CompatibleUtils.isObjectLockSupported(
                        s3ClientByRegion.getObjectLockConfiguration(
                            GetObjectLockConfigurationRequest.builder()
                            .bucket(s3Bucket.name())
                            .build()));
                } catch (Throwable retryError) {
                    // A missing lock configuration is an ordinary answer of no object lock, so
                    // only other errors are logged.
                    if (!S3CompatibleUtils.isObjectLockConfigurationNotFoundException(retryError)) {
                        alerter.error(retryError);
                    }
                    return false;
                }
            }
            // Reached when no region could be read from the first failure; the method then falls
            // through to false.
            if (!S3CompatibleUtils.isObjectLockConfigurationNotFoundException(t)) {
                alerter.error(t);
            }
        }
        return false;
    }

    /**
     * Returns three contexts: items only in the new discovery, items only in the initial one, and
     * items in both. Both helpers write into the lists created here, and they change objects in
     * place: updated regions and buckets are the initial objects with values copied from their new
     * matches, and inserted buckets may be re-pointed to initial regions.
     */
    public static S3CompatibleComparedContext compare(S3CompatibleDiscoveryContext newContext,
                                                      S3CompatibleDiscoveryContext initialContext) {
        List<S3CompatibleRegion> insertRegions = new ArrayList<>();
        List<S3CompatibleRegion> deleteRegions = new ArrayList<>();
        List<S3CompatibleRegion> updateRegions = new ArrayList<>();
        List<S3CompatibleBucket> insertBuckets = new ArrayList<>();
        List<S3CompatibleBucket> deleteBuckets = new ArrayList<>();
        List<S3CompatibleBucket> updateBuckets = new ArrayList<>();

        compareRegions(newContext, initialContext, insertRegions, deleteRegions, updateRegions);
        compareBuckets(newContext, initialContext, insertBuckets, deleteBuckets, updateBuckets);

        S3CompatibleDiscoveryContext insertModel = new S3CompatibleDiscoveryContext()
            .setRegions(insertRegions)
            .setBuckets(insertBuckets);
        S3CompatibleDiscoveryContext deleteModel = new S3CompatibleDiscoveryContext()
            .setBuckets(deleteBuckets)
            .setRegions(deleteRegions);
        S3CompatibleDiscoveryContext updateModel = new S3CompatibleDiscoveryContext()
            .setBuckets(updateBuckets)
            .setRegions(updateRegions);

        return new S3CompatibleComparedContext()
            .setInsertContext(insertModel)
            .setDeleteContext(deleteModel)
            .setUpdateContext(updateModel);
    }

    /**
     * Regions match when their uuids are equal or equal after the access-key prefix, so the same
     * region seen under another access key counts as existing.
     */
    private static void compareRegions(S3CompatibleDiscoveryContext newContext,
                                       S3CompatibleDiscoveryContext oldContext,
                                       List<S3CompatibleRegion> insertRegions,
                                       List<S3CompatibleRegion> deleteRegions,
                                       List<S3CompatibleRegion> updateRegions) {
        List<S3CompatibleRegion> newRegions = newContext.getRegions();
        List<S3CompatibleRegion> oldRegions = oldContext.getRegions();

        for (S3CompatibleRegion newRegion : newRegions) {
            if (!contains(oldRegions, newRegion)) {
                insertRegions.add(newRegion);
            }
        }

        for (S3CompatibleRegion oldRegion : oldRegions) {
            if (!contains(newRegions, oldRegion)) {
                deleteRegions.add(oldRegion);
            }
        }

        // Old regions in neither the insert nor the delete list have a match among the new ones.
        // getExistingItem uses the same matching rule as contains, so the lookup finds that match.
        for (S3CompatibleRegion oldRegion : oldRegions) {
            if (!contains(insertRegions, oldRegion) && !contains(deleteRegions, oldRegion)) {
                // The old object is kept so that it stays the persisted instance, and the new
                // region's uuid, updated time and condition are copied onto it.
                S3CompatibleRegion newRegion = getExistingItem(newRegions, oldRegion.getUuid());
                // newRegion uuid may be different regarding to different discovery item
                oldRegion.setUuid(newRegion.getUuid())
                    .setUpdated(newRegion.getUpdated())
                    .setCondition(newRegion.getCondition());
                updateRegions.add(oldRegion);
            }
        }
    }

    /**
     * Uses the same matching rule as compareRegions. Inserted buckets are re-pointed to the
     * initial context's region objects so they do not reference freshly built duplicates.
     */
    private static void compareBuckets(S3CompatibleDiscoveryContext newContext,
                                       S3CompatibleDiscoveryContext oldContext,
                                       List<S3CompatibleBucket> insertBuckets,
                                       List<S3CompatibleBucket> deleteBuckets,
                                       List<S3CompatibleBucket> updateBuckets) {
        List<S3CompatibleBucket> newBuckets = newContext.getBuckets();
        List<S3CompatibleBucket> oldBuckets = oldContext.getBuckets();
        List<S3CompatibleRegion> regions = oldContext.getRegions();

        for (S3CompatibleBucket newBucket : newBuckets) {
            if (!contains(oldBuckets, newBucket)) {
                // Only the initial context's regions are searched. When none matches, the bucket
                // keeps the region from the new discovery.
                S3CompatibleRegion existingRegion = getItem(regions, newBucket.getRegion().getUuid());
                if (existingRegion != null) {
                    newBucket.setRegion(existingRegion);
                }
                insertBuckets.add(newBucket);
            }
        }

        for (S3CompatibleBucket oldBucket : oldBuckets) {
            if (!contains(newBuckets, oldBucket)) {
                deleteBuckets.add(oldBucket);
            }
        }

        // Buckets present on both sides keep the old object; the new uuid, object lock flag and
        // updated time are copied over, but the condition is not.
        for (S3CompatibleBucket oldBucket : oldBuckets) {
            if (!contains(insertBuckets, oldBucket) && !contains(deleteBuckets, oldBucket)) {
                final S3CompatibleBucket newBucket = getExistingItem(newBuckets, oldBucket.getUuid());
                // oldBucket uuid may be different regarding to different discovery item
                oldBucket.setUuid(newBucket.getUuid())
                    .setSupportObjectLock(newBucket.getSupportObjectLock())
                    .setUpdated(newBucket.getUpdated());

                updateBuckets.add(oldBucket);
            }
        }
    }

    /**
     * Matches by the item's uuid using the same prefix-tolerant rule as the string overload.
     */
    private static boolean contains(List<? extends IdentifiableUuid> container, IdentifiableUuid itemToCheck) {
        return contains(container, itemToCheck.getUuid());
    }

    /**
     * Linear scan; it returns true on the first exact or prefix-ignoring match, and false for an
     * empty list.
     */
    private static boolean contains(List<? extends IdentifiableUuid> container, String uuid) {
        for (IdentifiableUuid item : container) {
            // The accessKey part of the uuids may be different, so items whose uuids
            // match after the accessKey are treated as the same,
            // e.g. `account1_us-ashburn-1_bucket1` and `account2_us-ashburn-1_bucket1`.
            if (item.getUuid().equals(uuid) || equalsIgnoreAccessKey(item.getUuid(), uuid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same matching rule as contains, applied to names instead of uuids.
     */
    private static boolean containsName(List<? extends Identifiable> container,
                                        String name) {
        for (Identifiable item : container) {
            // The accessKey part of the names may be different, so items whose names
            // match after the accessKey are treated as the same,
            // e.g. `account1_us-ashburn-1_bucket1` and `account2_us-ashburn-1_bucket1`.
            if (item.getName().equals(name) || equalsIgnoreAccessKey(item.getName(), name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the substrings from the first separator onward, separator included. For example,
     * "account1_us-ashburn-1_bucket1" and "account2_us-ashburn-1_bucket1" both reduce to
     * "_us-ashburn-1_bucket1" and match. When either value lacks a separator, only exact equality
     * in the callers can match.
     */
    private static boolean equalsIgnoreAccessKey(String uuid1, String uuid2) {
        if (uuid1.contains(UUID_SEPARATOR) && uuid2.contains(UUID_SEPARATOR)) {
            final String uuidNoAccessKey1 = uuid1.substring(uuid1.indexOf(UUID_SEPARATOR));
            final String uuidNoAccessKey2 = uuid2.substring(uuid2.indexOf(UUID_SEPARATOR));
            return uuidNoAccessKey1.equals(uuidNoAccessKey2);
        } else {
            return false;
        }
    }

    /**
     * Returns the first item matching the uuid exactly or after the access-key prefix, or null
     * when nothing matches.
     */
    private static <T extends IdentifiableUuid> T getItem(List<T> container,
                                                          String uuid) {
        for (T item : container) {
            // The accessKey part of the uuids may be different, so items whose uuids
            // match after the accessKey are treated as the same,
            // e.g. `account1_us-ashburn-1_bucket1` and `account2_us-ashburn-1_bucket1`.
            if (item.getUuid().equals(uuid) || equalsIgnoreAccessKey(item.getUuid(), uuid)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Same lookup as getItem, but a missing item raises FeatureNotSupportedException with a
     * localized message instead of returning null.
     */
    private static <T extends IdentifiableUuid> T getExistingItem(List<T> container,
                                                                  String uuid) {
        final T item = getItem(container, uuid);
        if (item == null) {
            throw new FeatureNotSupportedException(Lang.get(
                "s3compatible.services.discovery.item.state.load", uuid));
        }
        return item;
    }

    /**
     * Always creates a uuid
     *
     * @param di An s3Compatible discovery item
     * @param regionId A regionUuid/regionName
     * @param id Item id, e.g. the bucket name
     */
    public static String createUuid(S3CompatibleDiscoveryItem di, String regionId, String id) {
        // Format is accessKey_regionId_id. For example, key "AK1", region "us-east-1" and bucket
        // "logs" give "AK1_us-east-1_logs", which equalsIgnoreAccessKey reduces to
        // "_us-east-1_logs".
        return di.getAccessKey() + UUID_SEPARATOR + regionId + UUID_SEPARATOR + id;
    }

    /**
     * #catch Throwable
     */
    private static CollectS3CompatibleBucketsResponse collectS3Buckets(S3CompatibleDiscoveryItem di,
                                                                        final @N String clientRegion,
                                                                        Alerter alerter) {
        // With a null region, the region is probed from the server. With a given region, that
        // region is used both for the client and as the location of every bucket.
        final String defaultRegion = clientRegion != null ? clientRegion : getExpectedRegionByDefault(di);
        try (S3Client s3Client = createS3Client(di.getAccessKey(),
                                                di.getSecretAccessKey(),
                                                di.getEndpoint(),
                                                defaultRegion)) {
            // A failure of this listing, or of client creation, goes to the outer catch and yields
            // an inaccessible response carrying the error.
            final List<Bucket> s3Buckets = s3Client.listBuckets().buckets();

            final Map<String, List<Bucket>> bucketsByRegion = new HashMap<>();

            alerter.l7info(prefixedBy(di), "s3compatible.services.discovery.collect.bucket.start", di.getName(),
                di.getAccessKey(), di.getId(), defaultRegion);

            for (Bucket s3Bucket : s3Buckets) {
                try {
                    alerter.l7info("s3compatible.services.discovery.bucket.detail", s3Bucket.name());
                    final GetBucketLocationRequest bucketRequest = GetBucketLocationRequest.builder().bucket(s3Bucket.name()).build();
                    // Asks the server for each bucket's location constraint, one request per
                    // bucket.
                    String s3BucketRegion = s3Client.getBucketLocation(bucketRequest).locationConstraintAsString();
                    // An empty location, the value "US", or an explicitly passed region all map
                    // the bucket to the client region. For example, with clientRegion "eu-west-1",
                    // a bucket located in "us-east-2" is still filed under "eu-west-1".
                    if (StringUtils.isEmpty(s3BucketRegion) || clientRegion != null || "US".equals(s3BucketRegion)) {
                        s3BucketRegion = defaultRegion;
                    }
                    final List<Bucket> buckets = bucketsByRegion.computeIfAbsent(s3BucketRegion, k -> new ArrayList<>());

                    // Guards against the same bucket being added twice under one region key.
                    if (!buckets.contains(s3Bucket)) {
                        buckets.add(s3Bucket);
                    }
                } catch (Throwable t) {
                    // A failing bucket is skipped with a warning. Forbidden errors are expected
                    // for restricted keys, so only other errors are also logged.
                    if (!S3CompatibleUtils.isForbiddenException(t)) {
                        alerter.error(t);
                    }
                    alerter.l7warn("s3compatible.services.discovery.bucket.does.not.exist", s3Bucket.name(), t.getMessage());
                }
            }
            // Accessible response carrying the map from location to buckets; buckets whose
            // location lookup failed are absent from it.
            return new CollectS3CompatibleBucketsResponse(true, null, bucketsByRegion, null);
        } catch (Throwable t) {
            alerter.error(t);
            alerter.l7warn("s3compatible.services.discovery.bucket.failed", di.getAccessKey(), t.getMessage());
            return new CollectS3CompatibleBucketsResponse(false, t, null, null);
        }
    }

    /**
     * #catch Throwable
     */
    private static List<S3CompatibleBucket> collectS3Entities(S3CompatibleDiscoveryItem di,
                                                              Alerter alerter,
                                                              S3CompatibleRegion region,
                                                              S3Client s3Client) {
        // Stays empty when listing fails, so callers get an empty list instead of an exception.
        List<S3CompatibleBucket> resultList = new ArrayList<>();
        try {
            final List<Bucket> buckets = s3Client.listBuckets().buckets();
            resultList = new ArrayList<>(buckets.size());
            for (Bucket s3Bucket : buckets) {
                try {
                    // One object lock probe per listed bucket. In discover's region loop this runs
                    // for every bucket of the account in each region, before the name filter.
                    final Boolean supportObjectLock = isObjectLockSupported(di, region, s3Bucket, alerter);
                    alerter.l7info("s3compatible.services.discovery.bucket.found", s3Bucket.name(), region.getUuid(), supportObjectLock, s3Bucket.toString());
                    S3CompatibleBucket bucket = new S3CompatibleBucket();
                    // The uuid takes its access key from the region's discovery item, and the
                    // added and updated times come from the discovery item, not the region's
                    // timestamp.
                    bucket
                        .setUuid(createUuid(region.getDiscoveryItem(), region.getUuid(), s3Bucket.name()))
                        .setName(s3Bucket.name())
                        .setRegion(region)
                        .setAdded(di.getUpdated())
                        .setUpdated(di.getUpdated())
                        .setSupportObjectLock(supportObjectLock)
                        .setCondition(Hierarchical.CONDITION.NORMAL);

                    resultList.add(bucket);
                } catch (Throwable t) {
                    // A bucket whose model could not be built is dropped; forbidden errors are
                    // dropped without logging.
                    if (!S3CompatibleUtils.isForbiddenException(t)) {
                        alerter.error(t);
                    }
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
        alerter.l7info("s3compatible.services.discovery.bucket.finished");
        return resultList;
    }

    /**
     *
     * @param di Account discovery item.
     * @return true when is invalid certificate.
     * #catch Throwable
     */
    private static boolean isInvalidCertificate(S3CompatibleDiscoveryItem di) {
        // Makes a real listBuckets call against the endpoint's default region. Success means the
        // certificate is usable, so false is returned.
        try (S3Client s3Client = createS3Client(di.getAccessKey(),
            di.getSecretAccessKey(),
            di.getEndpoint(),
            S3CompatibleUtils.getDefaultRegion(di.getEndpoint()))) {
            s3Client.listBuckets();
            return false;
        } catch (Throwable t) {
            // Any failure counts as an invalid certificate only when its cause is recognized as a
            // certificate error; other failures return false.
            return S3CompatibleUtils.isInvalidCertificateException(t);
        }
    }

    /**
     * Falls back to the region derived from the endpoint when the probe succeeds or its error
     * names no region.
     */
    private static String getExpectedRegionByDefault(S3CompatibleDiscoveryItem di) {
        final String defaultRegion = S3CompatibleUtils.getDefaultRegion(di.getEndpoint());
        try (S3Client s3Client = createS3Client(
            di.getAccessKey(),
            di.getSecretAccessKey(),
            di.getEndpoint(),
            defaultRegion)) {
            // Probes with a placeholder bucket and key; the request is expected to fail, and only
            // the error is inspected for the server-reported region.
            s3Client.getObject(GetObjectRequest.builder().bucket("any").key("any").build());
        } catch (Throwable t) {
            final String detectRegion = S3CompatibleUtils.detectRegionFromException(t, defaultRegion);
            if (detectRegion != null) {
                return detectRegion;
            }
        }
        return defaultRegion;
    }

    /**
     *
     * @param di Account discovery item.
     * @param newPinnedKey New pinned key of certificate.
     * @param timestamp Timestamp of the discovery.
     * @return true when certificate should be updated automatically.
     */
    private static boolean isUpdateNewCertAutomatically(S3CompatibleDiscoveryItem di,
                                                        String newPinnedKey,
                                                        DateTime timestamp) {
        // The stored key is compared without its IP part. Results: same key gives true; a
        // different key with automatic acceptance gives true and stores the new key; a different
        // key without automatic acceptance gives false.
        final boolean isSameCert = newPinnedKey.equals(di.getPinnedKeyWithoutIp());
        if (!isSameCert && di.getIsAcceptNewCertificateAutomatically()) {
            // The new key is stored together with the endpoint's public IP, and the item is
            // stamped with the discovery time.
            di.setPinnedKey(newPinnedKey, S3CompatibleUtils.getPublicIp(di.getEndpoint()));
            di.setUpdated(timestamp);
            return true;
        }

        if (!isSameCert && !di.getIsAcceptNewCertificateAutomatically()) {
            return false;
        }

        // Only reached when the keys are equal, so this always returns true.
        return isSameCert;
    }

    /**
     * The region id serves as both uuid and name. Both timestamps are the discovery time, and the
     * condition starts as NORMAL.
     */
    private static S3CompatibleRegion createNewRegion(String regionId,
                                                    S3CompatibleDiscoveryItem di,
                                                    DateTime timestamp) {
        final S3CompatibleRegion s3CompatibleRegion = new S3CompatibleRegion()
            .setUuid(regionId)
            .setName(regionId)
            .setDiscoveryItem(di)
            .setAdded(timestamp)
            .setUpdated(timestamp);
        s3CompatibleRegion.setCondition(Hierarchical.CONDITION.NORMAL);
        return s3CompatibleRegion;
    }
}
