/*
 * Helpers for reaching B2 through the AWS S3 SDK. They build a client for a given endpoint,
 * recognise permission, authorization and missing object-lock errors, and read whether object lock
 * is enabled. The discovery code uses them while listing buckets.
 */
package com.company.product.hypervisors.backblaze.discovery.core.util;

import java.net.URI;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.retry.RetryPolicy;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectLockConfigurationResponse;

public class BackblazeUtils {

    private static final String S3_OBJECT_LOCK_ENABLED_STATUS = "ENABLED";
    private static final String DOMAIN = "backblazeb2.com";

    /**
     * Retry count applied to each S3 client request through the SDK retry policy.
     */
    private static final int MAX_ERROR_RETRY = 7;

    public static String createEndpointAddress(String region, String bucket, boolean withPrefix) {
        return (withPrefix ? "backblaze://" : "") + "s3." + region + "." + DOMAIN + "/" + bucket;
    }

    /**
     * Uses fixed credentials and the given endpoint instead of the SDK's AWS defaults, and
     * regionId must be accepted by Region.of. The caller closes the returned client.
     */
    public static S3Client createS3Client(String accessKey, String secretAccessKey, String endPoint, String regionId) {
        return S3Client.builder()
                .credentialsProvider(StaticCredentialsProvider.create(
                        AwsBasicCredentials.create(accessKey, secretAccessKey)))
                .overrideConfiguration(ClientOverrideConfiguration.builder()
                        .retryPolicy(RetryPolicy.builder().numRetries(MAX_ERROR_RETRY).build())
                        .build()
                )
                .endpointOverride(URI.create(endPoint))
                .region(Region.of(regionId))
                .build();
    }

    /**
     * Only SDK service errors with HTTP status 403 count; any other throwable gives false.
     */
    public static boolean isInsufficientPermissionsS3Exception(Throwable t) {
        if (!(t instanceof AwsServiceException)) {
            return false;
        }
        int statusCode = ((AwsServiceException) t).statusCode();
        return statusCode == 403;
    }

    /**
     * Checks the message text, ignoring case, for 'response code: 401' as found in
     * HttpURLConnection errors; a null message gives false.
     */
    public static boolean isNotAuthorizedException(Throwable t) {
        return t.getMessage() != null && t.getMessage()
                .toLowerCase()
                .contains("response code: 401");
    }

    /**
     * Does the same text check for 403.
     */
    public static boolean isInsufficientPermissionsException(Throwable t) {
        return t.getMessage() != null && t.getMessage()
                .toLowerCase()
                .contains("response code: 403");
    }


    /**
     * Gives false for a null response or a missing configuration; otherwise true only when the
     * status string equals ENABLED, ignoring case.
     */
    public static boolean isObjectLockSupported(GetObjectLockConfigurationResponse objectLockConfigurationResult) {
        if (objectLockConfigurationResult == null || objectLockConfigurationResult.objectLockConfiguration() == null)
            return false;
        return S3_OBJECT_LOCK_ENABLED_STATUS.equalsIgnoreCase(
                objectLockConfigurationResult
                        .objectLockConfiguration()
                        .objectLockEnabledAsString()
        );
    }

    /**
     * Needs both the not-found error code and status 404, which marks a bucket that simply has no
     * object-lock setting.
     */
    public static boolean isObjectLockConfigurationNotFoundException(Throwable t) {
        return (t instanceof AwsServiceException)
                && ((AwsServiceException) t).awsErrorDetails().errorCode().equalsIgnoreCase("ObjectLockConfigurationNotFoundError")
                && ((AwsServiceException) t).statusCode() == 404;
    }

}
