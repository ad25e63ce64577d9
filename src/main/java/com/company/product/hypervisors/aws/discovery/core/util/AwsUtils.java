/*
 * Wraps AWS SDK v2 calls for discovery code. It builds EC2, S3 and IAM clients, launches and
 * inspects EC2 instances, looks up machine images per region and facts per instance type, and
 * sorts SDK exceptions by error code and status. Every client goes through the same chain of
 * endpoint override, static credentials and retry configuration, so one JVM property can send all
 * three services to a single local server. Methods that open their own EC2 or IAM client close it
 * before returning, while the public client factories hand the client to the caller, who must
 * close it. Shared state is limited to private static final lookup data set up when the class
 * loads.
 */
package com.company.product.hypervisors.aws.discovery.core.util;

import com.company.product.api.plugin.plugins.aws.job.common.AwsAccountInfo;
import com.company.product.api.plugin.plugins.aws.job.common.NicInfo;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.net.HttpUtils;

import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.client.builder.SdkClientBuilder;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.retries.StandardRetryStrategy;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.Ec2ClientBuilder;
import software.amazon.awssdk.services.ec2.model.CreateTagsRequest;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesResponse;
import software.amazon.awssdk.services.ec2.model.Instance;
import software.amazon.awssdk.services.ec2.model.InstanceType;
import software.amazon.awssdk.services.ec2.model.Placement;
import software.amazon.awssdk.services.ec2.model.Reservation;
import software.amazon.awssdk.services.ec2.model.RunInstancesRequest;
import software.amazon.awssdk.services.ec2.model.RunInstancesResponse;
import software.amazon.awssdk.services.ec2.model.Tag;
import software.amazon.awssdk.services.iam.IamClient;
import software.amazon.awssdk.services.iam.IamClientBuilder;
import software.amazon.awssdk.services.iam.model.GetUserResponse;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.model.GetObjectLockConfigurationResponse;
import software.amazon.awssdk.services.s3.model.S3Exception;

/**
 * Holds only static helpers; no method keeps state between calls beyond the constant fields below.
 */
public class AwsUtils {
    /**
     * Tag key that createOrUpdateNameTag writes; EC2 shows a tag with this key as the instance
     * name.
     */
    private static final String NAME_TAG = "Name";
    /**
     * Compared ignoring case with the object lock status, so "Enabled" and "ENABLED" both count as
     * enabled.
     */
    private static final String S3_OBJECT_LOCK_ENABLED_STATUS = "ENABLED";
    /**
     * Joda-Time pattern for the HTTP date header; 'GMT' is a quoted literal and not a zone field,
     * so getServerTime sets the zone with withZoneUTC, and Locale.US makes the English day and
     * month names parse.
     */
    private static final String RFC1123_DATE_TIME_FORMAT = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";

    /**
     * Maps a region id to a Windows HVM image id and is read by getWindowsHvmImageId; a region
     * missing here yields null, not an error. Keys come from Region.id(), so lookups must use the
     * same form, such as "us-east-1".
     */
    private static final Map<String,String> regionWindowsHvmAmiMap = CollectionUtils.map(
            // US
            Region.US_EAST_1.id(), "ami-0827c1942be7fdae7",
            Region.US_EAST_2.id(), "ami-076183719e0b86df2",
            Region.US_WEST_1.id(), "ami-02fca9c0a7aefeca9",
            Region.US_WEST_2.id(), "ami-06a1a52de90bde0fe",

            // AF
            Region.AF_SOUTH_1.id(), "ami-0fa933148bfce07aa",

            // AP
            Region.AP_EAST_1.id(), "ami-0c5068b1b8c279431",
            Region.AP_EAST_2.id(), "ami-0e6df1e7347d09352",
            Region.AP_SOUTH_1.id(), "ami-0b8c4b785ef3bdc34",
            Region.AP_SOUTH_2.id(), "ami-008f3f0c64805054e",
            Region.AP_NORTHEAST_3.id(), "ami-061ed108bf7ec669d",
            Region.AP_NORTHEAST_2.id(), "ami-0ec97a7365cecf9c2",
            Region.AP_SOUTHEAST_1.id(), "ami-08edf143f8f584ee4",
            Region.AP_SOUTHEAST_2.id(), "ami-089773012a68c3192",
            Region.AP_SOUTHEAST_3.id(), "ami-0af2430251376f289",
            Region.AP_SOUTHEAST_4.id(), "ami-007b4fbccfa8d5688",
            Region.AP_SOUTHEAST_5.id(), "ami-0dc8598d7fbc0ae19",
            Region.AP_SOUTHEAST_7.id(), "ami-06f1ec58708620c6c",
            Region.AP_NORTHEAST_1.id(), "ami-03215743e8eeacc06",

            // CA
            Region.CA_CENTRAL_1.id(), "ami-0427a4197944d0ecb",
            Region.CA_WEST_1.id(), "ami-0443fd990002efab8",

            // EU
            Region.EU_CENTRAL_1.id(), "ami-0aa124a28e1df064c",
            Region.EU_CENTRAL_2.id(), "ami-0bb5c59814e42e0b2",
            Region.EU_WEST_1.id(), "ami-0bebd19610ae57142",
            Region.EU_WEST_2.id(), "ami-06ae3ee62c1a0919c",
            Region.EU_SOUTH_1.id(), "ami-095345236b6657da4",
            Region.EU_SOUTH_2.id(), "ami-0fca3906a042c27a3",
            Region.EU_WEST_3.id(), "ami-0fa898ee6de454508",
            Region.EU_NORTH_1.id(), "ami-057ec31eeb1c84117",

            // ME
            Region.ME_SOUTH_1.id(), "ami-0cce0bac0b5e88f2a",
            Region.ME_CENTRAL_1.id(), "ami-0f398ec1cfb86bc19",

            // SA
            Region.SA_EAST_1.id(), "ami-0c952df2fae49dc5e",

            // US GOV
            Region.US_GOV_EAST_1.id(), "ami-0abc1aff53d919886",
            Region.US_GOV_WEST_1.id(), "ami-085e00e99b6a244ae",

            // IL
            Region.IL_CENTRAL_1.id(), "ami-0ccdda8b510bce8e1",
            // MX
            Region.MX_CENTRAL_1.id(), "ami-0e7dddf25cd28eced"
    );

    /**
     * Maps a region id to the arm64 Ubuntu image that getUbuntuHvmImageId picks. It lists the same
     * regions as the other two image maps, so a new region must be added to all three to stay
     * consistent.
     */
    private static final Map<String,String> regionUbuntuHvmArm64AmiMap = CollectionUtils.map(
            // US
            Region.US_EAST_1.id(), "ami-0ae93003a78f0de76",
            Region.US_EAST_2.id(), "ami-0b7899741e72916f4",
            Region.US_WEST_1.id(), "ami-0d1bc45f15a31202a",
            Region.US_WEST_2.id(), "ami-0a163e2bf07ae6fe6",

            // AF
            Region.AF_SOUTH_1.id(), "ami-0dd98c3d7282b47ee",

            // AP
            Region.AP_EAST_1.id(), "ami-0dad57e71d1ca9559",
            Region.AP_EAST_2.id(), "ami-0bfc9b7878afd159e",
            Region.AP_SOUTH_1.id(), "ami-0a80b43137b5aa298",
            Region.AP_SOUTH_2.id(), "ami-095a61d35c9af5660",
            Region.AP_NORTHEAST_3.id(), "ami-0a6e9c4d9bee98c5d",
            Region.AP_NORTHEAST_2.id(), "ami-0a50e207df21c96c5",
            Region.AP_SOUTHEAST_1.id(), "ami-020ebb0fb05200ab8",
            Region.AP_SOUTHEAST_2.id(), "ami-0165ea1048a635992",
            Region.AP_SOUTHEAST_3.id(), "ami-0d056e878b4651e88",
            Region.AP_SOUTHEAST_4.id(), "ami-083a7f97a9fa5d8b2",
            Region.AP_SOUTHEAST_5.id(), "ami-005add55e8736c32d",
            Region.AP_SOUTHEAST_7.id(), "ami-0a5ebc0f25e58c1e4",
            Region.AP_NORTHEAST_1.id(), "ami-04db208d5ebf7f9f5",

            // CA
            Region.CA_CENTRAL_1.id(), "ami-0d165aca893522b72",
            Region.CA_WEST_1.id(), "ami-085606f34c4beffd8",

            // EU
            Region.EU_CENTRAL_1.id(), "ami-0fd0c7b075ef54ff8",
            Region.EU_CENTRAL_2.id(), "ami-0462786a3b188da5c",
            Region.EU_WEST_1.id(), "ami-0403fe4de30e291f3",
            Region.EU_WEST_2.id(), "ami-093681d06dc560162",
            Region.EU_SOUTH_1.id(), "ami-065acc9f33805c82f",
            Region.EU_SOUTH_2.id(), "ami-073d977daea665e57",
            Region.EU_WEST_3.id(), "ami-0b99682acdc67a891",
            Region.EU_NORTH_1.id(), "ami-05841ebc4e83108ee",

            // ME
            Region.ME_SOUTH_1.id(), "ami-02b6125e187daea17",
            Region.ME_CENTRAL_1.id(), "ami-046dfaf2c34e07396",

            // SA
            Region.SA_EAST_1.id(), "ami-0db744e1b9f060058",

            // US GOV
            Region.US_GOV_EAST_1.id(), "ami-0b758606deb0283fc",
            Region.US_GOV_WEST_1.id(), "ami-0bd41a814b7fb6cd9",

            // IL
            Region.IL_CENTRAL_1.id(), "ami-0ff5ed3e694b0f040",
            // MX
            Region.MX_CENTRAL_1.id(), "ami-00d430a831c85f520"
    );

    /**
     * The x86_64 counterpart of the arm64 map; getUbuntuHvmImageId chooses between the two by
     * architecture.
     */
    private static final Map<String,String> regionUbuntuHvmAmiMap = CollectionUtils.map(
            // US
            Region.US_EAST_1.id(), "ami-0362ae0e1bb57344e",
            Region.US_EAST_2.id(), "ami-06a77f5045542725a",
            Region.US_WEST_1.id(), "ami-0147da353b1a8e003",
            Region.US_WEST_2.id(), "ami-042cb56728c1bf674",

            // AF
            Region.AF_SOUTH_1.id(), "ami-0f224595295430e5a",

            // AP
            Region.AP_EAST_1.id(), "ami-0a8780624eb018e0a",
            Region.AP_EAST_2.id(), "ami-0c37bf896ef11a5f4",
            Region.AP_SOUTH_1.id(), "ami-06c33f65ab107757e",
            Region.AP_SOUTH_2.id(), "ami-0d553ef11b83392de",
            Region.AP_NORTHEAST_3.id(), "ami-0d55f31d696aaaa94",
            Region.AP_NORTHEAST_2.id(), "ami-01d594666c76944ae",
            Region.AP_SOUTHEAST_1.id(), "ami-0b5591f3810ca08cc",
            Region.AP_SOUTHEAST_2.id(), "ami-05a15b632563debc0",
            Region.AP_SOUTHEAST_3.id(), "ami-08d15b54fde28261c",
            Region.AP_SOUTHEAST_4.id(), "ami-05eaf1b8b460c56e2",
            Region.AP_SOUTHEAST_5.id(), "ami-0f7947154acc53a7d",
            Region.AP_SOUTHEAST_7.id(), "ami-0f5f610587ae2ed04",
            Region.AP_NORTHEAST_1.id(), "ami-0dcac849d75c8e50e",

            // CA
            Region.CA_CENTRAL_1.id(), "ami-0f1b8a340c70ad4ce",
            Region.CA_WEST_1.id(), "ami-08547eddd357ef0d1",

            // EU
            Region.EU_CENTRAL_1.id(), "ami-0e8ffa71f721eb655",
            Region.EU_CENTRAL_2.id(), "ami-051c9c6ad88dadbd7",
            Region.EU_WEST_1.id(), "ami-07f0afd81d30a078a",
            Region.EU_WEST_2.id(), "ami-06eaeb66cb8772012",
            Region.EU_SOUTH_1.id(), "ami-01e95e3da52318564",
            Region.EU_SOUTH_2.id(), "ami-0472eb211abe0f2ae",
            Region.EU_WEST_3.id(), "ami-040723968cc7b9fcb",
            Region.EU_NORTH_1.id(), "ami-08f17faa60fec760e",

            // ME
            Region.ME_SOUTH_1.id(), "ami-0299c6285dec9cd63",
            Region.ME_CENTRAL_1.id(), "ami-0bd02abb27b9fa6ca",

            // SA
            Region.SA_EAST_1.id(), "ami-00ca424b39abc6643",

            // US GOV
            Region.US_GOV_EAST_1.id(), "ami-0b022328603e980aa",
            Region.US_GOV_WEST_1.id(), "ami-038c31553dc142153",

            // IL
            Region.IL_CENTRAL_1.id(), "ami-0073a7f6863f29dd4",
            // MX
            Region.MX_CENTRAL_1.id(), "ami-0747c4039c07ccd2f"
    );

    /**
     * Passed as maxAttempts to the SDK standard retry strategy, which counts the first call as an
     * attempt, so a request is tried at most seven times in all.
     */
    private static final int MAX_ERROR_RETRY = 7;

    /**
     * JVM option naming the one endpoint the EC2, S3 and IAM clients call instead of AWS's (a local server).
     */
    private static final String ENDPOINT_OPTION = "aws.endpoint";


    /**
     * Streams SupportedRegions.supportedRegionList and keeps the entries whose type equals the
     * given one, returning a new list each call; a type with no entries gives an empty list.
     */
    public static List<SupportedRegions.SupportedRegion> getSupportedRegions(AwsDiscoveryItem.TYPE type) {
        return SupportedRegions.supportedRegionList
                .stream().filter(it -> it.getType().equals(type)).collect(Collectors.toList());
    }

    /**
     * Builds a new EC2 client for one region with the shared endpoint, credentials and retry
     * settings. The caller owns the client and must close it. The region id is not checked here.
     */
    public static Ec2Client createAmazonEC2(String accessKey, String secretAccessKey, String regionId) {
        return endpoint(Ec2Client.builder())
                .credentialsProvider(toCredentials(accessKey, secretAccessKey))
                .overrideConfiguration(createDefaultConfiguration())
                .region(Region.of(regionId))
                .build();
    }

    /**
     * An explicit region always wins; otherwise the account type picks the default region. For
     * example, US_GOVCLOUD with a null or empty region uses
     * SupportedRegions.DEFAULT_AWS_GOV_CLOUD_REGION. The caller owns the returned client.
     */
    public static S3Client createAmazonS3(String accessKey, String secretAccessKey, AwsDiscoveryItem.TYPE type, String region) {
        // Path-style addressing is forced only when the endpoint property is set, so requests go
        // to endpoint/bucket instead of a bucket subdomain that a single local host name could not
        // serve.
        S3ClientBuilder builder = endpoint(S3Client.builder()).forcePathStyle(System.getProperty(ENDPOINT_OPTION) != null)
                .credentialsProvider(toCredentials(accessKey, secretAccessKey))
                .overrideConfiguration(createDefaultConfiguration());

        if (StringUtils.isEmpty(region)) {
            switch (type) {
                case NORMAL -> builder.region(Region.of(SupportedRegions.DEFAULT_AWS_REGION));
                case US_GOVCLOUD -> builder.region(Region.of(SupportedRegions.DEFAULT_AWS_GOV_CLOUD_REGION));
                case CHINA_BEIJING -> builder.region(Region.of(SupportedRegions.DEFAULT_AWS_CHINA_BEIJING_CLOUD_REGION));
                // A type outside the three listed fails here, before any client is built.
                default -> throw new FeatureNotSupportedException("unsupported type: " + type);
            }
        } else {
            builder.region(Region.of(region));
        }
        return builder.build();
    }

    public static String createEndpointAddress(String regionId, AwsDiscoveryItem.TYPE type, boolean withPrefix) {
        return (switch (type) {
            case NORMAL,US_GOVCLOUD,CHINA_BEIJING -> { String domain = "amazonaws.com"; yield (withPrefix ? "s3://" : "") + "s3." + regionId + "." + domain + "/"; }
        });
    }

    /**
     * Takes the key, secret and region from the account record and delegates to the three-argument
     * factory; the caller still owns and closes the client.
     */
    public static Ec2Client createAmazonEC2(AwsAccountInfo awsAccountInfo) {
        return createAmazonEC2(
                awsAccountInfo.getAccessKey(),
                awsAccountInfo.getSecretKey(),
                awsAccountInfo.getRegion());
    }

    /**
     * Asks for one instance id and takes the first instance of the first reservation. An empty
     * reservation or instance list makes getFirst throw NoSuchElementException.
     */
    private static Instance describeInstance(Ec2Client ec2, String instanceId) {
        DescribeInstancesResponse describeInstancesResult =
                ec2.describeInstances(DescribeInstancesRequest.builder()
                        .instanceIds(instanceId).build());
        return describeInstancesResult.reservations().getFirst().instances().getFirst();
    }

    /**
     * Launches one instance from the given image and names it, returning its id. It returns null
     * when the NIC list is empty or when EC2 does not report exactly one instance. Only the first
     * NIC supplies the subnet, zone and security groups; later entries are ignored.
     */
    public static String runEc2Instance(AwsAccountInfo awsAccountInfo,
                                        String imageId,
                                        String instanceType,
                                        String instanceName,
                                        List<NicInfo> nicList) {
        if (nicList.isEmpty())
            return null;

        NicInfo firstNic = nicList.getFirst();
        String subnetId = firstNic.getSubnetId();
        String availabilityZoneId = firstNic.getAvailabilityZoneId();
        List<String> sgList = firstNic.getSecurityGroupIds();
        // The client lives only for the launch and the tagging, and try-with-resources closes it
        // even when a call throws.
        try (final Ec2Client ec2 = createAmazonEC2(awsAccountInfo)) {
            // A null zone id leaves placement unset; otherwise the zone id is sent as the
            // placement's availability zone. minCount and maxCount of 1 ask for exactly one
            // instance.
            RunInstancesRequest riRequest = RunInstancesRequest.builder()
                    .imageId(imageId)
                    .instanceType(InstanceType.fromValue(instanceType))
                    .disableApiTermination(false)
                    .clientToken(null)
                    .subnetId(subnetId)
                    .placement(
                            availabilityZoneId == null ?
                                    null : Placement.builder().availabilityZone(availabilityZoneId).build())
                    .securityGroups(availabilityZoneId == null ? null : sgList)
                    .securityGroupIds(availabilityZoneId != null ? null : sgList)
                    .minCount(1)
                    .maxCount(1)
                    .build();

            RunInstancesResponse runInstancesResult = ec2.runInstances(riRequest);
            // With min and max both 1, any other count is treated as a failure and returns null
            // without tagging.
            if (runInstancesResult.instances().size() != 1) {
                return null;
            }

            String instanceId = runInstancesResult.instances().getFirst().instanceId();
            // Tagging uses the same open client before it closes. If it throws, the exception
            // propagates and no id is returned, although the instance has already been launched.
            createOrUpdateNameTag(ec2, instanceId, instanceName);

            return instanceId;
        }
    }

    /**
     * Opens a short-lived client only to read the instance's type string, such as "t3.small", and
     * closes it on return.
     */
    public static String getInstanceType(AwsAccountInfo awsAccountInfo, String instanceId) {
        try (final Ec2Client ec2 = createAmazonEC2(awsAccountInfo)) {
            Instance instance = describeInstance(ec2, instanceId);
            return instance.instanceTypeAsString();
        }
    }

    /**
     * Decides by the type family before the first dot together with the image's virtualization
     * type. For example, "t1.micro" with "hvm" gives prefix "t1" and is rejected if "t1" is in
     * PV_ONLY_INSTANCE_TYPE_PREFIXES. A Windows platform, a null virtualization type or any other
     * value always gives true.
     */
    public static boolean isInstanceTypeSupported(String instanceType,
                                                  boolean isWindowsPlatform,
                                                  String virtualizationType) {
        // For a type with no dot, indexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException, so callers must pass a full type name.
        String instanceTypePrefix = instanceType.substring(0, instanceType.indexOf("."));
        boolean supported = true;

        if (!isWindowsPlatform && virtualizationType != null) {
            if (virtualizationType.equals("hvm")) {
                if (AwsConstants.PV_ONLY_INSTANCE_TYPE_PREFIXES.contains(instanceTypePrefix)) {
                    supported = false;
                }
            }
            else if (virtualizationType.equals("paravirtual")) {
                if (AwsConstants.HVM_ONLY_INSTANCE_TYPE_PREFIXES.contains(instanceTypePrefix)) {
                    supported = false;
                }
            }
        }

        return supported;
    }

    /**
     * Returns the Ubuntu image for the region and architecture, or null when the region has no
     * entry; a null architecture throws NullPointerException at the switch.
     */
    public static String getUbuntuHvmImageId(String regionId, AwsConstants.ARCHITECTURE architecture) {
        return switch (architecture) {
            case x86_64 -> regionUbuntuHvmAmiMap.get(regionId);
            case arm64 -> regionUbuntuHvmArm64AmiMap.get(regionId);
        };
    }

    /**
     * Returns null for a region that is not in the Windows map.
     */
    public static String getWindowsHvmImageId(String regionId) {
        return regionWindowsHvmAmiMap.get(regionId);
    }

    /**
     * CreateTags replaces any existing tag with the same key, so this call both sets a new name
     * and renames.
     */
    private static void createOrUpdateNameTag(Ec2Client ec2, String instanceId, String instanceName) {
        // Add name tag
        CreateTagsRequest createTagsRequest = CreateTagsRequest.builder()
                .resources(instanceId)
                .tags(Tag.builder().key(NAME_TAG).value(instanceName).build())
                .build();
        ec2.createTags(createTagsRequest);
    }

    /**
     * True only for the exact, case-sensitive codes AuthFailure and InvalidAccessKeyId. Missing
     * error details or a missing code give false instead of throwing.
     */
    public static boolean isNotAuthorizedException(Throwable t) {
        return (t instanceof AwsServiceException) && (((AwsServiceException) t).awsErrorDetails() != null) && (((AwsServiceException) t).awsErrorDetails().errorCode() != null) && ((((AwsServiceException) t).awsErrorDetails().errorCode().equals("AuthFailure"))  || (((AwsServiceException) t).awsErrorDetails().errorCode().equals("InvalidAccessKeyId")));
    }

    /**
     * Matches only an S3Exception whose error code equals "403 Forbidden" ignoring case;
     * isInsufficientPermissionsS3Exception checks the HTTP status instead.
     */
    public static boolean isForbiddenException(Throwable t) {
        return (t instanceof S3Exception) && (((S3Exception) t).awsErrorDetails() != null) && (((S3Exception) t).awsErrorDetails().errorCode() != null) && (((S3Exception) t).awsErrorDetails().errorCode().equalsIgnoreCase("403 Forbidden"));
    }

    /**
     * Treats OptInRequired, UnauthorizedOperation and AccessDenied as missing rights; any other
     * code, no code or a non-service exception returns false.
     */
    public static boolean isInsufficientPermissionsException(Throwable t) {
        if (!(t instanceof AwsServiceException)) {
            return false;
        }

        if ((((AwsServiceException) t).awsErrorDetails() != null) && (((AwsServiceException) t).awsErrorDetails().errorCode() != null)) {
            String errorCode = ((AwsServiceException) t).awsErrorDetails().errorCode();
            return errorCode.equals("OptInRequired") || errorCode.equals("UnauthorizedOperation") || errorCode.equals("AccessDenied");
        }

        return false;
    }

    /**
     * Looks only at the HTTP status, so any service exception with status 403 counts, whatever its
     * code and whichever service raised it.
     */
    public static boolean isInsufficientPermissionsS3Exception(Throwable t) {
        if (!(t instanceof AwsServiceException)) {
            return false;
        }

        int statusCode = ((AwsServiceException)t).statusCode();
        return statusCode == 403;
    }

    /**
     * Like the other single-code checks below, it guards against missing details and then compares
     * the code exactly and case-sensitively, so a null or foreign throwable simply gives false.
     */
    public static boolean isKeyPairDuplicatedException(Throwable t) {
        return (t instanceof AwsServiceException) && (((AwsServiceException) t).awsErrorDetails() != null) && (((AwsServiceException) t).awsErrorDetails().errorCode() != null) && (((AwsServiceException) t).awsErrorDetails().errorCode().equals("InvalidKeyPair.Duplicate"));
    }

    /**
     * Matches an image id that EC2 reports as not found.
     */
    public static boolean isAmiNotFoundException(Throwable t) {
        return (t instanceof AwsServiceException) && (((AwsServiceException) t).awsErrorDetails() != null) && (((AwsServiceException) t).awsErrorDetails().errorCode() != null) && (((AwsServiceException) t).awsErrorDetails().errorCode().equals("InvalidAMIID.NotFound"));
    }

    /**
     * Matches an instance id that EC2 reports as not found, as a describe or tag call on a missing
     * id can raise.
     */
    public static boolean isInstanceNotFoundException(Throwable t) {
        return (t instanceof AwsServiceException) && (((AwsServiceException) t).awsErrorDetails() != null) && (((AwsServiceException) t).awsErrorDetails().errorCode() != null) && (((AwsServiceException) t).awsErrorDetails().errorCode().equals("InvalidInstanceID.NotFound"));
    }

    public static boolean isVolumeNotFoundException(Throwable t) {
        return (t instanceof AwsServiceException) && (((AwsServiceException) t).awsErrorDetails() != null) && (((AwsServiceException) t).awsErrorDetails().errorCode() != null) && (((AwsServiceException) t).awsErrorDetails().errorCode().equals("InvalidVolume.NotFound"));
    }

    public static boolean isSecurityGroupNotFoundException(Throwable t) {
        return (t instanceof AwsServiceException) && (((AwsServiceException) t).awsErrorDetails() != null) && (((AwsServiceException) t).awsErrorDetails().errorCode() != null) && (((AwsServiceException) t).awsErrorDetails().errorCode().equals("InvalidSecurityGroupID.NotFound"));
    }

    public static boolean isSubnetNotFoundException(Throwable t) {
        return (t instanceof AwsServiceException) && (((AwsServiceException) t).awsErrorDetails() != null) && (((AwsServiceException) t).awsErrorDetails().errorCode() != null) && (((AwsServiceException) t).awsErrorDetails().errorCode().equals("InvalidSubnetID.NotFound"));
    }

    /**
     * Several failures share the "Unsupported" code, so the message text tells them apart. A
     * message containing both "EBS-optimized" and "configuration" also satisfies
     * isConfigurationNotSupportedException.
     */
    public static boolean isEbsOptimizedNotSupportedException(Throwable t) {
        return (t instanceof AwsServiceException)
                && (((AwsServiceException) t).awsErrorDetails() != null)
                && (((AwsServiceException) t).awsErrorDetails().errorCode() != null)
                && (((AwsServiceException) t).awsErrorDetails().errorCode().equals("Unsupported"))
                && (((AwsServiceException) t).awsErrorDetails().errorMessage() != null)
                && (((AwsServiceException) t).awsErrorDetails().errorMessage().contains("EBS-optimized"));
    }

    /**
     * Same code as the EBS check, but selected by the word "configuration" in the message, which
     * is matched case-sensitively.
     */
    public static boolean isConfigurationNotSupportedException(Throwable t) {
        return (t instanceof AwsServiceException) && (((AwsServiceException) t).awsErrorDetails() != null) && (((AwsServiceException) t).awsErrorDetails().errorCode() != null) && (((AwsServiceException) t).awsErrorDetails().errorCode().equals("Unsupported") && (((AwsServiceException) t).awsErrorDetails().errorMessage() != null) && (((AwsServiceException) t).awsErrorDetails().errorMessage().contains("configuration")));
    }

    /**
     * Both conditions must hold: the code matches ignoring case, and the HTTP status is 404.
     */
    public static boolean isObjectLockConfigurationNotFoundException(Throwable t) {
        return (t instanceof AwsServiceException) && (((AwsServiceException) t).awsErrorDetails() != null) && (((AwsServiceException) t).awsErrorDetails().errorCode() != null) && (((AwsServiceException) t).awsErrorDetails().errorCode().equalsIgnoreCase("ObjectLockConfigurationNotFoundError") && (((AwsServiceException) t).statusCode() == 404));
    }

    /**
     * "hvm" gives "t3.small". Null, "paravirtual" or any other string gives "t1.micro", and the
     * match is case-sensitive, so "HVM" also falls through to the second value.
     */
    public static String getDefaultInstanceType(String virtualizationType) {
        if ("hvm".equals(virtualizationType)) {
            return "t3.small";
        }

        // Any non-hvm virtualization type, such as 'paravirtual'
        return "t1.micro";
    }

    /**
     * Returns 0 both for an unknown type and for an entry with no "memory" value, so callers
     * cannot tell these apart from a real zero.
     */
    public static Integer getInstanceMemorySize(String ec2InstanceType) {
        if (!AwsConstants.INSTANCE_TYPE_INFORMATION.containsKey(ec2InstanceType)) {
            return 0;
        }

        Integer memorySize = AwsConstants.INSTANCE_TYPE_INFORMATION.get(ec2InstanceType).get("memory");
        return memorySize != null ? memorySize : 0;
    }

    /**
     * Uses the same lookup as the memory method but reads the "cpu" value, with 0 for an unknown
     * type or a missing value.
     */
    public static Integer getInstanceCpuCoreCount(String ec2InstanceType) {
        if (!AwsConstants.INSTANCE_TYPE_INFORMATION.containsKey(ec2InstanceType)) {
            return 0;
        }

        Integer cpuCoreCount = AwsConstants.INSTANCE_TYPE_INFORMATION.get(ec2InstanceType).get("cpu");
        return cpuCoreCount != null ? cpuCoreCount : 0;
    }

    /**
     * Reads the "nic" value from the same table, with the same 0 fallback.
     */
    public static Integer getInstanceMaximumNetworkInterfaces(String ec2InstanceType) {
        if (!AwsConstants.INSTANCE_TYPE_INFORMATION.containsKey(ec2InstanceType)) {
            return 0;
        }

        Integer maximumNetworkInterfaces = AwsConstants.INSTANCE_TYPE_INFORMATION.get(ec2InstanceType).get("nic");
        return maximumNetworkInterfaces != null ? maximumNetworkInterfaces : 0;
    }

    /**
     * Checks membership of the full type name, such as "m5.large", not the family prefix that
     * isInstanceTypeSupported uses.
     */
    public static boolean shouldUseNvmeDriveNames(String ec2InstanceType) {
        return AwsConstants.NITRO_BASED_INSTANCE_TYPES.contains(ec2InstanceType);
    }

    /**
     * Returns false for a null response, a missing configuration or any status other than enabled;
     * it never throws on those nulls.
     */
    public static boolean isS3ObjectLockSupported(GetObjectLockConfigurationResponse objectLockConfigurationResult) {
        return ((objectLockConfigurationResult != null) && (objectLockConfigurationResult.objectLockConfiguration() != null) &&
                S3_OBJECT_LOCK_ENABLED_STATUS.equalsIgnoreCase(objectLockConfigurationResult.objectLockConfiguration().objectLockEnabledAsString()));
    }

    public static DateTime getServerTime(Bucket bucket) {
        try {
            // The server time is read from the bucket's default endpoint address
            String endpoint = AwsUtils.createEndpointAddress(bucket.getRegion().getUuid(), bucket.getDiscoveryItem().getType(), false) + bucket.getName();
            String serverTimeString = HttpUtils.getServerTime("https://" + endpoint);
            // Parses in UTC because the pattern's GMT is literal text; the result is shifted to
            // the local zone on return, so the instant is unchanged.
            DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern(RFC1123_DATE_TIME_FORMAT).withZoneUTC().withLocale(Locale.US);
            DateTime serverTime = DateTime.parse(serverTimeString, dateTimeFormatter);

            return serverTime.toDateTime(DateTimeZone.getDefault());
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Matches S3 rejections about the request timestamp. All of these must hold: the code is
     * UnauthorizedAccess ignoring case, the status is 401, and the message contains "Timestamp"
     * case-sensitively.
     */
    public static boolean isIncorrectTimestampException(Throwable t) {
        return (t instanceof S3Exception) && (((S3Exception) t).awsErrorDetails() != null) && (((S3Exception) t).awsErrorDetails().errorCode() != null) && (((S3Exception) t).awsErrorDetails().errorCode().equalsIgnoreCase("UnauthorizedAccess")
                && (((S3Exception) t).statusCode() == 401) && (((S3Exception) t).awsErrorDetails().errorMessage() != null) && (((S3Exception) t).awsErrorDetails().errorMessage().contains("Timestamp")));
    }

    /**
     * Reads the calling IAM user and takes the account id from its ARN. For example,
     * "arn:aws:iam::123456789012:user/app" splits on ":" into arn, aws, iam, an empty field,
     * 123456789012 and user/app, so index 4 is the account. SDK errors and a missing user give
     * null.
     */
    public static String getAccountId(String accessKey, String secretAccessKey) {
        // Always uses the default normal region, whatever the account type, and closes the client
        // when the block ends.
        try (
                IamClient iam = endpoint(IamClient.builder())
                        .region(Region.of(SupportedRegions.DEFAULT_AWS_REGION))
                        .credentialsProvider(toCredentials(accessKey, secretAccessKey))
                        .overrideConfiguration(createDefaultConfiguration())
                        .build())
        {
            GetUserResponse result = iam.getUser();
            if ((null != result) && (null != result.user())) {
                return result.user().arn().split(":")[4];
            }
        } catch (SdkException ignore) {
            ignore.printStackTrace();
        }

        return null;
    }

    /**
     * Applies the endpoint property to any SDK client builder and returns the same builder type,
     * so the caller can keep chaining. Without the property the builder is left untouched. A value
     * that is not a valid URI makes URI.create throw IllegalArgumentException.
     */
    private static <B extends SdkClientBuilder<B, ?>> B endpoint(B builder) {
        String endpoint = System.getProperty(ENDPOINT_OPTION);
        return endpoint == null ? builder : builder.endpointOverride(URI.create(endpoint));
    }

    /**
     * Convert the given access key and secret access key to {@link StaticCredentialsProvider}.
     *
     * @param accessKey       the given access key to convert.
     * @param secretAccessKey the given secret access key to convert.
     * @return the same credential provided by the given access key and secret access key parameters.
     */
    private static StaticCredentialsProvider toCredentials(String accessKey, String secretAccessKey) {
        return StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKey, secretAccessKey));
    }

    /**
     * Create the default AWS V2 SDK configuration, including {@link StandardRetryStrategy} with max attempts of
     * {@link #MAX_ERROR_RETRY}.
     *
     * @return {@link ClientOverrideConfiguration} to be used in order to set default configuration.
     */
    private static ClientOverrideConfiguration createDefaultConfiguration() {
        // A new configuration is built on each call, so clients do not share one configuration
        // object.
        return ClientOverrideConfiguration.builder()
                .retryStrategy(StandardRetryStrategy.builder().maxAttempts(MAX_ERROR_RETRY).build())
                .build();
    }
}
