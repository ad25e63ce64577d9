package com.company.product.hypervisors.s3compatible.discovery.core.util;

import com.company.product.utils.StringUtils;

import java.net.InetAddress;
import java.net.URI;
import java.security.cert.CertificateException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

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
 * Static helpers for S3-compatible storage reached through the AWS SDK v2 S3 client with an
 * overridden endpoint (any provider speaking the S3 protocol, including a local server).
 */
public final class S3CompatibleUtils {

    private static final String S3_OBJECT_LOCK_ENABLED_STATUS = "ENABLED";

    /**
     * Region used when the endpoint host names no region (an IP address, "localhost", or a host
     * without a region label). It is the region every S3 implementation accepts for signing.
     */
    static final String FALLBACK_REGION = "us-east-1";

    /**
     * A region label of the endpoint host: "us-east-1", "eu-central-2", "ap-southeast-1",
     * "us-001" (Synology C2), "us-ashburn-1" (Oracle) and alike.
     */
    private static final Pattern REGION_LABEL = Pattern.compile("^[a-z]{2}(-[a-z]+)*-\\d{1,3}$");

    /**
     * Regions an S3 error names as the right one, e.g. "the region 'us-east-1' is wrong; expecting
     * 'eu-west-1'".
     */
    private static final Pattern EXPECTED_REGION = Pattern.compile("expecting '([^']+)'");

    private static final String BUCKET_REGION_HEADER = "x-amz-bucket-region";

    private static final int MAX_ATTEMPTS = 4;

    private S3CompatibleUtils() {
    }

    /**
     * Client for the endpoint in path-style addressing (bucket in the path), which every
     * S3-compatible server supports. A null or empty region falls back to the endpoint's default.
     */
    public static S3Client createS3Client(String accessKey, String secretAccessKey, String endpoint, String regionId) {
        String region = StringUtils.isEmpty(regionId) ? getDefaultRegion(endpoint) : regionId;
        return S3Client.builder()
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKey, secretAccessKey)))
                .overrideConfiguration(ClientOverrideConfiguration.builder()
                        .retryStrategy(StandardRetryStrategy.builder().maxAttempts(MAX_ATTEMPTS).build())
                        .build())
                .serviceConfiguration(S3Configuration.builder().pathStyleAccessEnabled(true).build())
                .endpointOverride(URI.create(endpoint))
                .region(Region.of(region == null ? FALLBACK_REGION : region))
                .build();
    }

    /**
     * Only http and https endpoints with a host are accepted.
     */
    public static boolean isValidProtocol(String endpoint) {
        if (StringUtils.isEmpty(endpoint)) {
            return false;
        }
        try {
            URI uri = URI.create(endpoint.trim());
            String scheme = uri.getScheme();
            return uri.getHost() != null
                    && ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * The region named in the endpoint host (its first label that looks like a region, e.g.
     * "s3.eu-central-1.wasabisys.com" gives "eu-central-1"), else {@value #FALLBACK_REGION}.
     * Null when the endpoint is not a URL with a host.
     */
    public static String getDefaultRegion(String endpoint) {
        String host = getHost(endpoint);
        if (host == null) {
            return null;
        }
        for (String label : host.toLowerCase(Locale.ROOT).split("\\.")) {
            if (REGION_LABEL.matcher(label).matches()) {
                return label;
            }
        }
        return FALLBACK_REGION;
    }

    /**
     * The region the server says the request should have used, when it differs from the region
     * used; null otherwise. Read from the x-amz-bucket-region header or the error message.
     */
    public static String detectRegionFromException(Throwable t, String usedRegion) {
        Throwable cause = t;
        while (cause != null && !(cause instanceof AwsServiceException)) {
            cause = cause.getCause();
        }
        if (cause == null) {
            return null;
        }
        AwsServiceException e = (AwsServiceException) cause;
        String detected = null;
        if (e.awsErrorDetails() != null && e.awsErrorDetails().sdkHttpResponse() != null) {
            detected = e.awsErrorDetails().sdkHttpResponse().firstMatchingHeader(BUCKET_REGION_HEADER).orElse(null);
        }
        if (detected == null && e.awsErrorDetails() != null && e.awsErrorDetails().errorMessage() != null) {
            Matcher matcher = EXPECTED_REGION.matcher(e.awsErrorDetails().errorMessage());
            if (matcher.find()) {
                detected = matcher.group(1);
            }
        }
        if (StringUtils.isEmpty(detected) || detected.equals(usedRegion)) {
            return null;
        }
        return detected;
    }

    /**
     * A null response or configuration means no lock; the status is compared case-insensitively
     * with "ENABLED".
     */
    public static boolean isObjectLockSupported(GetObjectLockConfigurationResponse response) {
        return response != null && response.objectLockConfiguration() != null
                && S3_OBJECT_LOCK_ENABLED_STATUS.equalsIgnoreCase(response.objectLockConfiguration().objectLockEnabledAsString());
    }

    /**
     * The bucket has no object lock configuration (code ObjectLockConfigurationNotFoundError, HTTP
     * 404). Servers without object lock answer 501 NotImplemented, which counts the same.
     */
    public static boolean isObjectLockConfigurationNotFoundException(Throwable t) {
        if (!(t instanceof AwsServiceException e) || e.awsErrorDetails() == null || e.awsErrorDetails().errorCode() == null) {
            return false;
        }
        String code = e.awsErrorDetails().errorCode();
        return (code.equalsIgnoreCase("ObjectLockConfigurationNotFoundError") && e.statusCode() == 404)
                || (code.equalsIgnoreCase("NotImplemented") && e.statusCode() == 501);
    }

    /**
     * Any service answer with HTTP 403.
     */
    public static boolean isForbiddenException(Throwable t) {
        return (t instanceof AwsServiceException) && ((AwsServiceException) t).statusCode() == 403;
    }

    /**
     * The TLS handshake failed on the server certificate (untrusted, expired, wrong host).
     */
    public static boolean isInvalidCertificateException(Throwable t) {
        Throwable cause = t;
        while (cause != null) {
            if (cause instanceof SSLException || cause instanceof CertificateException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    /**
     * The address the endpoint host resolves to; null when it does not resolve.
     */
    public static String getPublicIp(String endpoint) {
        String host = getHost(endpoint);
        if (host == null) {
            return null;
        }
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Repository path of a bucket: "s3compatible://" + endpoint host (and port) + "/" + region +
     * "/" + bucket, e.g. "s3compatible://minio.local:9000/us-east-1/backups".
     */
    public static String createEndpointAddress(String regionId, String endpoint, String bucketName) {
        URI uri = URI.create(endpoint.trim());
        String authority = uri.getAuthority() != null ? uri.getAuthority() : endpoint.trim();
        return "s3compatible://" + authority + "/" + regionId + "/" + bucketName;
    }

    private static String getHost(String endpoint) {
        if (StringUtils.isEmpty(endpoint)) {
            return null;
        }
        try {
            return URI.create(endpoint.trim()).getHost();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
