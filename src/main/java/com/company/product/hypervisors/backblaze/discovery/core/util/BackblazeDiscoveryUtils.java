/*
 * Discovers the buckets reachable with one B2 access key and compares them with an earlier
 * discovery. discover first calls the B2 authorize endpoint with Basic credentials and reads the
 * S3 address and any single-bucket restriction from its JSON. It then checks the S3 host's TLS
 * public key against the item's pinned key before listing buckets over S3. Bucket listing reports
 * progress up to about 80, and discover sets it to 100. compare splits new and initial buckets
 * into insert, delete and update sets, matching uuids either exactly or by everything after the
 * access key.
 */
package com.company.product.hypervisors.backblaze.discovery.core.util;

import com.company.product.hypervisors.backblaze.discovery.core.call.CollectBackblazeBucketResponse;
import com.company.product.hypervisors.backblaze.discovery.core.exception.BackblazeExpiredCertificateException;
import com.company.product.hypervisors.backblaze.discovery.core.exception.BackblazeInsufficientPermissionsException;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.codec.binary.Hex;
import org.joda.time.DateTime;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.Bucket;
import software.amazon.awssdk.services.s3.model.GetObjectLockConfigurationRequest;

public class BackblazeDiscoveryUtils {

    /**
     * Joins access key, region and bucket name in uuids; its first occurrence marks where the
     * access-key part ends for equalsIgnoreAccessKey.
     */
    private static final String UUID_SEPARATOR = "_";
    private static final String AUTHORIZE_ENDPOINT = "https://api.backblazeb2.com/b2api/v2/b2_authorize_account";
    /**
     * JVM option replacing the B2 authorize address (a local server); the S3 address comes from its answer.
     */
    private static final String AUTHORIZE_ENDPOINT_OPTION = "backblaze.authorize.endpoint";

    /**
     * Upper-case digits used by fingerprintToHexString, indexed by a nibble value from 0 to 15.
     */
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    private static final String SHA256 = "SHA-256";
    private static final char FINGER_PRINT_SEP = ':';

    /**
     * Runs one full discovery for the item and returns its buckets, and may change the item
     * itself. When the server key differs and auto-accept is on, the new pin and timestamp are
     * stored through applyEditChanges. When it differs and auto-accept is off,
     * BackblazeExpiredCertificateException stops discovery before any bucket is listed.
     */
    public static BackblazeDiscoveryContext discover(BackblazeDiscoveryItem di,
                                                     HypervisorDiscoveryService hypervisorDiscoveryService,
                                                     DateTime timestamp,
                                                     Alerter alerter) throws HypervisorDiscoveryServiceException, BackblazeExpiredCertificateException, BackblazeInsufficientPermissionsException {
        String accessKey = di.getAccessKey();
        String secretAccessKey = di.getSecretAccessKey();
        BackblazeDiscoveryContext backblazeDiscoveryContext = new BackblazeDiscoveryContext().setBuckets(new ArrayList<>());
        // The system property, when set, overrides the authorize address.
        String jsonResult = getBackblazeAccountInfo(System.getProperty(AUTHORIZE_ENDPOINT_OPTION, AUTHORIZE_ENDPOINT), accessKey, secretAccessKey);
        JsonElement element = JsonParser.parseString(jsonResult).getAsJsonObject();
        JsonObject jsonObj = element.getAsJsonObject();
        String limitBucketName = null;
        // A JSON null under allowed, or under allowed.bucketName, leaves limitBucketName null,
        // which keeps every listed bucket.
        if (!jsonObj.get("allowed").isJsonNull()) {
            JsonObject allowedObj = jsonObj.get("allowed").getAsJsonObject();
            if (!allowedObj.get("bucketName").isJsonNull()) {
                limitBucketName = allowedObj.get("bucketName").getAsString();
            }
        }
        // Stays empty when the account answer has a null s3ApiUrl, and in that case no certificate
        // check is done.
        String endPoint = "";
        if (!jsonObj.get("s3ApiUrl").isJsonNull()) {
            endPoint = jsonObj.get("s3ApiUrl").getAsString();
            X509Certificate cert = getCertificate(endPoint);
            String newPinnedKey = getPinnedKey(cert);
            // Compares SHA-256 digests of the public key, so a reissued certificate that keeps the
            // same key still matches.
            boolean isSameCert = di.getPinnedKey().equals(newPinnedKey);
            if (!isSameCert && di.getIsAutoAcceptNewCert()) {
                di.setPinnedKey(newPinnedKey);
                di.setUpdated(timestamp);
                di.applyEditChanges();
            } else if (!isSameCert && !di.getIsAutoAcceptNewCert()) {
                throw new BackblazeExpiredCertificateException(di);
            }
        }
        // Each bucket's added and updated times come from the item's stored timestamp, which was
        // set just above if a new pin was accepted.
        CollectBackblazeBucketResponse response = collectS3Buckets(di, endPoint, limitBucketName, alerter, hypervisorDiscoveryService);
        List<BackblazeBucket> backblazeBuckets = response.getBuckets();
        backblazeDiscoveryContext.setBuckets(backblazeBuckets);
        // Progress is set to 100 before the accessibility check, so it completes even when the
        // call below throws; in that case the context's buckets are null.
        hypervisorDiscoveryService.setProgress(di, 100);
        if (!response.isAccessible()) {
            Throwable exception = response.getAccessibilityCheckException();
            throw new HypervisorDiscoveryServiceException(exception);
        }
        return backblazeDiscoveryContext;
    }

    /**
     * Returns true only when the bucket's object-lock status is ENABLED. A not-found object-lock
     * configuration means the bucket has none and gives false silently. Any other failure is
     * reported to the alerter and also gives false, so one bucket never stops the listing.
     */
    private static boolean isObjectLockSupported(S3Client s3Client, Bucket s3Bucket, Alerter alerter) {
        try {
            return BackblazeUtils.isObjectLockSupported(s3Client.getObjectLockConfiguration(GetObjectLockConfigurationRequest.builder()
                    .bucket(s3Bucket.name())
                    .build()
            ));
        } catch (Throwable t) {
            if (!BackblazeUtils.isObjectLockConfigurationNotFoundException(t)) {
                alerter.error(t);
            }
            return false;
        }
    }

    /**
     * Builds three fresh contexts from the diff; buckets in the update context are the objects
     * from initialContext, changed in place.
     */
    public static BackblazeComparedContext compare(BackblazeDiscoveryContext newContext,
                                                   BackblazeDiscoveryContext initialContext) {
        List<BackblazeBucket> insertBuckets = new ArrayList<>();
        List<BackblazeBucket> deleteBuckets = new ArrayList<>();
        List<BackblazeBucket> updateBuckets = new ArrayList<>();
        compareBuckets(newContext, initialContext, insertBuckets, deleteBuckets, updateBuckets);
        BackblazeDiscoveryContext insertModel = new BackblazeDiscoveryContext().setBuckets(insertBuckets);
        BackblazeDiscoveryContext deleteModel = new BackblazeDiscoveryContext().setBuckets(deleteBuckets);
        BackblazeDiscoveryContext updateModel = new BackblazeDiscoveryContext().setBuckets(updateBuckets);
        BackblazeComparedContext comparedContext = new BackblazeComparedContext();
        comparedContext.setInsertContext(insertModel);
        comparedContext.setDeleteContext(deleteModel);
        comparedContext.setUpdateContext(updateModel);
        return comparedContext;
    }

    /**
     * Insert takes new buckets with no match in the old list, and delete takes old buckets with no
     * match in the new list. Matching goes through contains, so 'K1_r_b' and 'K2_r_b' count as the
     * same bucket under a different access key.
     */
    private static void compareBuckets(BackblazeDiscoveryContext newContext,
                                       BackblazeDiscoveryContext oldContext,
                                       List<BackblazeBucket> insertBuckets,
                                       List<BackblazeBucket> deleteBuckets,
                                       List<BackblazeBucket> updateBuckets) {
        List<BackblazeBucket> newBuckets = newContext.getBuckets();
        List<BackblazeBucket> oldBuckets = oldContext.getBuckets();
        for (BackblazeBucket newBucket : newBuckets) {
            if (!contains(oldBuckets, newBucket)) {
                insertBuckets.add(newBucket);
            }
        }
        for (BackblazeBucket oldBucket : oldBuckets) {
            if (!contains(newBuckets, oldBucket)) {
                deleteBuckets.add(oldBucket);
            }
        }
        // Update takes the remaining old buckets whose exact-uuid twin in the new list has a
        // different object-lock flag. For example, old K1_r_b with lock false and new K1_r_b with
        // lock true gives one update. A bucket matched only by ignoring the access key is in
        // neither insert nor delete, and it has no exact-uuid twin, so it is not updated either.
        for (BackblazeBucket oldBucket : oldBuckets) {
            if (!contains(insertBuckets, oldBucket) &&
                    !contains(deleteBuckets, oldBucket) &&
                    isChangedProperties(newBuckets, oldBucket)
            ) {
                // getExistingItem throws if nothing matches, but isChangedProperties has already
                // found a match.
                BackblazeBucket newBucket = getExistingItem(newBuckets, oldBucket.getUuid());
                // The new uuid, timestamp and object-lock flag are copied onto the old object, and
                // that old object is what goes into the update list.
                oldBucket.setUuid(newBucket.getUuid());
                oldBucket.setUpdated(newBucket.getUpdated());
                oldBucket.setSupportObjectLock(newBucket.getSupportObjectLock());
                updateBuckets.add(oldBucket);
            }
        }
    }


    /**
     * Matches on the item's uuid by the rules of the String overload.
     */
    private static boolean contains(List<? extends IdentifiableUuid> container, IdentifiableUuid itemToCheck) {
        return contains(container, itemToCheck.getUuid());
    }

    /**
     * True when any uuid equals the given one, or when both agree from their first separator
     * onward; an empty container gives false.
     */
    private static boolean contains(List<? extends IdentifiableUuid> container, String uuid) {
        for (IdentifiableUuid item : container) {
            if (item.getUuid().equals(uuid) || equalsIgnoreAccessKey(item.getUuid(), uuid)) return true;
        }
        return false;
    }

    /**
     * Looks only for an exact uuid match, then compares the object-lock flags with !=; gives false
     * when no exact match exists.
     */
    private static boolean isChangedProperties(List<BackblazeBucket> newBucketList,
                                               BackblazeBucket bucketToCheck) {
        for (BackblazeBucket item : newBucketList) {
            if (item.getUuid().equals(bucketToCheck.getUuid())
                    && item.getSupportObjectLock() != bucketToCheck.getSupportObjectLock()) return true;
        }
        return false;
    }

    /**
     * Drops everything before the first separator and compares the rest, separator included. For
     * example, 'K1_us-west-004_photos' and 'K2_us-west-004_photos' both reduce to
     * '_us-west-004_photos' and match. If either uuid has no separator, the result is false.
     */
    private static boolean equalsIgnoreAccessKey(String uuid1, String uuid2) {
        if (uuid1.contains(UUID_SEPARATOR) && uuid2.contains(UUID_SEPARATOR)) {
            String uuidNoAccessKey1 = uuid1.substring(uuid1.indexOf(UUID_SEPARATOR));
            String uuidNoAccessKey2 = uuid2.substring(uuid2.indexOf(UUID_SEPARATOR));
            return uuidNoAccessKey1.equals(uuidNoAccessKey2);
        }
        return false;
    }

    /**
     * Returns the first item that matches as contains does, or null.
     */
    private static <T extends IdentifiableUuid> T getItem(List<T> container, String uuid) {
        for (T item : container) {
            if (item.getUuid().equals(uuid) || equalsIgnoreAccessKey(item.getUuid(), uuid)) return item;
        }
        return null;
    }

    /**
     * Works like getItem but turns a missing item into FeatureNotSupportedException with a
     * localized message naming the uuid.
     */
    private static <T extends IdentifiableUuid> T getExistingItem(List<T> container, String uuid) {
        T item = getItem(container, uuid);
        if (item == null) {
            throw new FeatureNotSupportedException(Lang.get("backblaze.services.discovery.item.state.load", new Object[]{uuid}));
        }
        return item;
    }

    /**
     * Maps an S3 bucket to a NORMAL-condition model; its added and updated times both equal
     * timestamp and its uuid comes from createUuid.
     */
    @SuppressWarnings("SameParameterValue")
    private static BackblazeBucket toBackblazeBucket(Bucket s3Bucket,
                                                     BackblazeDiscoveryItem discoveryItem,
                                                     String regionId,
                                                     DateTime timestamp,
                                                     Boolean supportObjectLock
    ) {
        BackblazeBucket backblazeBucket = new BackblazeBucket()
                .setUuid(createUuid(discoveryItem, regionId, s3Bucket.name()))
                .setName(s3Bucket.name())
                .setAdded(timestamp)
                .setUpdated(timestamp)
                .setDiscoveryItem(discoveryItem)
                .setSupportObjectLock(supportObjectLock);
        backblazeBucket.setCondition(Hierarchical.CONDITION.NORMAL);
        return backblazeBucket;
    }

    /**
     * Builds 'accessKey_region_id'. For example, key K1, region us-west-004 and bucket photos give
     * 'K1_us-west-004_photos'. compare relies on the access key being the part before the first
     * separator.
     */
    public static String createUuid(BackblazeDiscoveryItem di,
                                    String regionId,
                                    String id) {
        return di.getAccessKey() + UUID_SEPARATOR + regionId + UUID_SEPARATOR + id;
    }

    /**
     * Lists buckets with one S3 client, which try-with-resources closes even on an early return.
     * Any failure, including client creation, becomes an inaccessible response carrying the
     * throwable and null buckets. A 403 gets only a permission warning, while other errors are
     * also logged in full.
     */
    private static CollectBackblazeBucketResponse collectS3Buckets(BackblazeDiscoveryItem di,
                                                                   String endPoint,
                                                                   String limitBucketName,
                                                                   Alerter alerter,
                                                                   HypervisorDiscoveryService hypervisorDiscoveryService) {
        try {
            try (S3Client s3Client = BackblazeUtils.createS3Client(
                    di.getAccessKey(), di.getSecretAccessKey(), endPoint, di.getRegion()
            )) {
                List<Bucket> buckets = s3Client.listBuckets().buckets();
                // Capacity is 1 when a restriction applies, since at most one bucket is returned
                // then.
                List<BackblazeBucket> backblazeBuckets = new ArrayList<>(limitBucketName != null ? 1 : buckets.size());
                int progress = 0;
                // Spreads 80 points over the buckets by integer division: 3 buckets give 26 each
                // and end at 78. Above 80 buckets the step is 0, so progress stays at 0.
                int progressPerBucket = buckets.size() > 0 ? 80 / buckets.size() : 80;
                for (Bucket s3Bucket : buckets) {
                    // With a restriction, non-matching buckets are skipped but still advance
                    // progress, and the match returns at once with a one-element list. If no name
                    // matches, the loop ends and an empty list is returned as accessible.
                    if (limitBucketName != null) {
                        if (s3Bucket.name().equals(limitBucketName)) {
                            Boolean supportObjectLock = isObjectLockSupported(s3Client, s3Bucket, alerter);
                            backblazeBuckets.add(toBackblazeBucket(s3Bucket, di, di.getRegion(), di.getUpdated(), supportObjectLock));
                            return new CollectBackblazeBucketResponse(true, null, backblazeBuckets);
                        }
                    } else {
                        Boolean supportObjectLock = isObjectLockSupported(s3Client, s3Bucket, alerter);
                        backblazeBuckets.add(toBackblazeBucket(s3Bucket, di, di.getRegion(), di.getUpdated(), supportObjectLock));
                    }
                    progress += progressPerBucket;
                    hypervisorDiscoveryService.setProgress(di, progress);
                }
                return new CollectBackblazeBucketResponse(true, null, backblazeBuckets);
            }
        } catch (Throwable t) {
            if (BackblazeUtils.isInsufficientPermissionsS3Exception(t)) {
                alerter.l7warn("backblaze.services.discovery.bucket.no.permission",
                        di.getAccessKey());
            } else {
                alerter.error(t);
                alerter.l7warn("backblaze.services.discovery.bucket.failed",
                        di.getAccessKey(),
                        t.getMessage());
            }
            return new CollectBackblazeBucketResponse(false, t, null);
        }
    }

    /**
     * Calls the authorize endpoint with HTTP Basic auth built from 'accessKey:secretKey' and
     * returns the raw body. Any failure is wrapped in HypervisorDiscoveryServiceException,
     * including the IOException HttpURLConnection raises for an error status when the body is
     * read. Once opened, the connection is disconnected in finally.
     */
    public static String getBackblazeAccountInfo(String endPoint,
                                                 String accessKey,
                                                 String secretKey) throws HypervisorDiscoveryServiceException {
        HttpURLConnection connection = null;
        String authHeaderAccount = "Basic " + Base64.getEncoder().encodeToString((accessKey + ":" + secretKey).getBytes());
        try {
            URL url = new URL(endPoint);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Authorization", authHeaderAccount);
            InputStream inputStream = new BufferedInputStream(connection.getInputStream());
            return inputStreamReader(inputStream);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Opens a TLS connection and returns the first X.509 certificate the server presents, which is
     * its own certificate ahead of any issuers, or null if none is X.509. The endpoint must be an
     * https URL because the connection is cast to HttpsURLConnection; any error is wrapped.
     */
    public static X509Certificate getCertificate(String endPoint) throws HypervisorDiscoveryServiceException {
        HttpsURLConnection conn = null;
        try {
            URL destinationURL = new URL(endPoint);
            conn = (HttpsURLConnection) destinationURL.openConnection();
            conn.connect();
            Certificate[] certs = conn.getServerCertificates();
            for (Certificate cert : certs) {
                if (cert instanceof X509Certificate) {
                    return (X509Certificate) cert;
                }
            }
            return null;
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Hashes the DER-encoded public key with SHA-256 and returns 64 lowercase hex characters, the
     * value discover stores as the item's pinned key.
     */
    public static String getPinnedKey(X509Certificate cert) throws HypervisorDiscoveryServiceException {
        try {
            byte[] publicKey = cert.getPublicKey().getEncoded();
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(publicKey, 0, publicKey.length);
            return Hex.encodeHexString(md.digest());
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Unlike getPinnedKey, hashes the whole encoded certificate, then formats the 32 bytes as 95
     * characters of uppercase hex pairs joined by colons.
     */
    public static String getFingerprintSha256(X509Certificate cert) throws CertificateException {
        final byte[] fingerPrint = generateFingerprint(cert, SHA256);
        return fingerprintToHexString(fingerPrint);
    }

    /**
     * Reads one character at a time in the platform default charset and closes the reader once the
     * end of the stream is reached.
     */
    private static String inputStreamReader(InputStream inputStream) throws IOException {
        @SuppressWarnings("CharsetObjectCanBeUsed") InputStreamReader reader = new InputStreamReader(inputStream);
        StringBuilder sb = new StringBuilder();
        for (int c = reader.read(); c != -1; c = reader.read()) {
            sb.append((char) c);
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Turns a missing digest algorithm into CertificateException, so callers handle a single
     * checked type.
     */
    private static byte[] generateFingerprint(X509Certificate cert, String type) throws CertificateException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(type);
        } catch (Exception e) {
            throw new CertificateException(e);
        }
        return md.digest(cert.getEncoded());
    }

    /**
     * Writes three characters per byte (high nibble, low nibble, colon) and then drops the
     * trailing colon, so bytes 0x0A 0xFF become '0A:FF'.
     */
    private static String fingerprintToHexString(final byte[] fingerprint) {
        char[] hexChars = new char[fingerprint.length * 3];
        for (int j = 0; j < fingerprint.length; j++) {
            // The mask removes sign extension, so byte -1 becomes 255 instead of a negative index.
            int v = fingerprint[j] & 0xFF;
            hexChars[j * 3] = hexArray[v >>> 4];
            hexChars[j * 3 + 1] = hexArray[v & 0x0F];
            hexChars[j * 3 + 2] = FINGER_PRINT_SEP;
        }
        return new String(hexChars, 0, hexChars.length - 1);
    }

}
