package com.company.product.hypervisors.wasabi.discovery.core.util;

import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.utils.StringUtils;

import java.net.URI;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.retries.StandardRetryStrategy;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3Configuration;
import software.amazon.awssdk.services.s3.model.GetObjectLockConfigurationResponse;

/**
 * Static helpers for Wasabi, reached with the AWS SDK v2 S3 client on the Wasabi endpoints
 * ("s3.&lt;region&gt;.wasabisys.com"). The master tenant setting "system.wasabi.override.hostname"
 * replaces the Wasabi host for every region (see WasabiEventHandlingService), for example to reach
 * a local S3 server.
 */
public final class WasabiUtils {

    private static final String DOMAIN = "wasabisys.com";
    private static final String S3_OBJECT_LOCK_ENABLED_STATUS = "ENABLED";
    private static final int MAX_ATTEMPTS = 7;

    /**
     * Region the account is reached through when listing its regions and buckets.
     */
    public static final String DEFAULT_REGION = "us-east-1";

    /**
     * Host (or URL) that replaces the Wasabi host when not empty. Process-wide, set from the master
     * tenant's setting.
     */
    public static volatile String overriddenHostname;

    private WasabiUtils() {
    }

    /**
     * The host of a region: the overridden host when set, else "s3.&lt;region&gt;.wasabisys.com".
     */
    public static String getHostname(String regionId) {
        if (!StringUtils.isEmpty(overriddenHostname)) {
            String host = overriddenHostname.trim();
            int scheme = host.indexOf("://");
            return scheme >= 0 ? host.substring(scheme + 3) : host;
        }
        return "s3." + regionId + "." + DOMAIN;
    }

    /**
     * The endpoint URL of a region. An overridden host given with its scheme keeps it (so
     * "http://127.0.0.1:9000" reaches a local server over http); otherwise https is used.
     */
    public static URI getEndpoint(String regionId) {
        if (!StringUtils.isEmpty(overriddenHostname) && overriddenHostname.trim().contains("://")) {
            return URI.create(overriddenHostname.trim());
        }
        return URI.create("https://" + getHostname(regionId));
    }

    /**
     * Repository path of a bucket is this address followed by the bucket name, e.g.
     * "wasabi://s3.eu-central-1.wasabisys.com/" + "backups".
     */
    public static String createEndpointAddress(String regionId, WasabiDiscoveryItem.TYPE type, boolean withPrefix) {
        return switch (type) {
            case WASABI -> (withPrefix ? "wasabi://" : "") + getHostname(regionId) + "/";
        };
    }

    public static S3Client createS3Client(String accessKey, String secretAccessKey, String regionId) {
        String region = StringUtils.isEmpty(regionId) ? DEFAULT_REGION : regionId;
        return S3Client.builder()
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKey, secretAccessKey)))
                .overrideConfiguration(ClientOverrideConfiguration.builder()
                        .retryStrategy(StandardRetryStrategy.builder().maxAttempts(MAX_ATTEMPTS).build())
                        .build())
                .serviceConfiguration(S3Configuration.builder().pathStyleAccessEnabled(true).build())
                .endpointOverride(getEndpoint(region))
                .region(Region.of(region))
                .build();
    }

    /**
     * Wrong or unknown keys: InvalidAccessKeyId, SignatureDoesNotMatch, or HTTP 401.
     */
    public static boolean isNotAuthorizedException(Throwable t) {
        if (!(t instanceof AwsServiceException e)) {
            return false;
        }
        if (e.statusCode() == 401) {
            return true;
        }
        String code = e.awsErrorDetails() == null ? null : e.awsErrorDetails().errorCode();
        return "InvalidAccessKeyId".equals(code) || "SignatureDoesNotMatch".equals(code);
    }

    /**
     * The keys are valid but lack a permission: AccessDenied, or HTTP 403 with another code.
     */
    public static boolean isInsufficientPermissionsException(Throwable t) {
        if (!(t instanceof AwsServiceException e) || isNotAuthorizedException(t)) {
            return false;
        }
        String code = e.awsErrorDetails() == null ? null : e.awsErrorDetails().errorCode();
        return "AccessDenied".equals(code) || e.statusCode() == 403;
    }

    public static boolean isObjectLockSupported(GetObjectLockConfigurationResponse response) {
        return response != null && response.objectLockConfiguration() != null
                && S3_OBJECT_LOCK_ENABLED_STATUS.equalsIgnoreCase(response.objectLockConfiguration().objectLockEnabledAsString());
    }

    public static boolean isObjectLockConfigurationNotFoundException(Throwable t) {
        return (t instanceof AwsServiceException e) && e.awsErrorDetails() != null && e.awsErrorDetails().errorCode() != null
                && e.awsErrorDetails().errorCode().equalsIgnoreCase("ObjectLockConfigurationNotFoundError")
                && e.statusCode() == 404;
    }
}
