/*
 * Keeps the fixed catalogue of AWS regions the product offers, each pairing an SDK region id with
 * a display name and the partition type it belongs to. The nested value class copies the id string
 * out of the SDK Region when built. The static list is assembled once when the class loads:
 * commercial regions go through normal(), while GovCloud and China regions are built directly with
 * their own types. The three default constants give one region id per partition, and each of those
 * ids also appears in the list under its matching type.
 */
package com.company.product.hypervisors.aws.discovery.core.util;

import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.utils.CollectionUtils;

import java.util.Collections;
import java.util.List;

import software.amazon.awssdk.regions.Region;

/**
 * The AWS regions the product works in, per account type (partition), with their display names.
 */
public final class SupportedRegions {

    /**
     * The plain id string, e.g. "us-east-1", rather than the SDK Region object, so callers can
     * compare it with the ids held by list entries.
     */
    public static final String DEFAULT_AWS_REGION = Region.US_EAST_1.id();
    public static final String DEFAULT_AWS_GOV_CLOUD_REGION = Region.US_GOV_WEST_1.id();
    public static final String DEFAULT_AWS_CHINA_BEIJING_CLOUD_REGION = Region.CN_NORTH_1.id();

    /**
     * A region: its id ("eu-west-1"), its display name and the account type it belongs to.
     */
    public static final class SupportedRegion {
        /**
         * Holds region.id() and not the Region itself, so lookups against this field are plain
         * string comparisons.
         */
        private final String id;
        private final String name;
        private final AwsDiscoveryItem.TYPE type;

        /**
         * Package-private, so only code in this package can create entries.
         */
        SupportedRegion(Region region, String name, AwsDiscoveryItem.TYPE type) {
            this.id = region.id();
            this.name = name;
            this.type = type;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public AwsDiscoveryItem.TYPE getType() {
            return type;
        }
    }

    /**
     * Holds 33 commercial entries first, then two GovCloud and two China entries. The unmodifiable
     * wrapper makes add or remove through this reference throw UnsupportedOperationException. A
     * new region needs a line here; if it belongs to a non-commercial partition, it must be built
     * directly with its type.
     */
    public static final List<SupportedRegion> supportedRegionList = Collections.unmodifiableList(CollectionUtils.arl(
            normal(Region.US_EAST_1, "US East (N. Virginia)"),
            normal(Region.US_EAST_2, "US East (Ohio)"),
            normal(Region.US_WEST_1, "US West (N. California)"),
            normal(Region.US_WEST_2, "US West (Oregon)"),
            normal(Region.AF_SOUTH_1, "Africa (Cape Town)"),
            normal(Region.AP_EAST_1, "Asia Pacific (Hong Kong)"),
            normal(Region.AP_EAST_2, "Asia Pacific (Taipei)"),
            normal(Region.AP_SOUTH_1, "Asia Pacific (Mumbai)"),
            normal(Region.AP_SOUTH_2, "Asia Pacific (Hyderabad)"),
            normal(Region.AP_NORTHEAST_1, "Asia Pacific (Tokyo)"),
            normal(Region.AP_NORTHEAST_2, "Asia Pacific (Seoul)"),
            normal(Region.AP_NORTHEAST_3, "Asia Pacific (Osaka)"),
            normal(Region.AP_SOUTHEAST_1, "Asia Pacific (Singapore)"),
            normal(Region.AP_SOUTHEAST_2, "Asia Pacific (Sydney)"),
            normal(Region.AP_SOUTHEAST_3, "Asia Pacific (Jakarta)"),
            normal(Region.AP_SOUTHEAST_4, "Asia Pacific (Melbourne)"),
            normal(Region.AP_SOUTHEAST_5, "Asia Pacific (Malaysia)"),
            normal(Region.AP_SOUTHEAST_7, "Asia Pacific (Thailand)"),
            normal(Region.CA_CENTRAL_1, "Canada (Central)"),
            normal(Region.CA_WEST_1, "Canada West (Calgary)"),
            normal(Region.EU_CENTRAL_1, "Europe (Frankfurt)"),
            normal(Region.EU_CENTRAL_2, "Europe (Zurich)"),
            normal(Region.EU_WEST_1, "Europe (Ireland)"),
            normal(Region.EU_WEST_2, "Europe (London)"),
            normal(Region.EU_WEST_3, "Europe (Paris)"),
            normal(Region.EU_SOUTH_1, "Europe (Milan)"),
            normal(Region.EU_SOUTH_2, "Europe (Spain)"),
            normal(Region.EU_NORTH_1, "Europe (Stockholm)"),
            normal(Region.IL_CENTRAL_1, "Israel (Tel Aviv)"),
            normal(Region.ME_SOUTH_1, "Middle East (Bahrain)"),
            normal(Region.ME_CENTRAL_1, "Middle East (UAE)"),
            normal(Region.MX_CENTRAL_1, "Mexico (Central)"),
            normal(Region.SA_EAST_1, "South America (Sao Paulo)"),
            new SupportedRegion(Region.US_GOV_EAST_1, "AWS GovCloud (US-East)", AwsDiscoveryItem.TYPE.US_GOVCLOUD),
            new SupportedRegion(Region.US_GOV_WEST_1, "AWS GovCloud (US-West)", AwsDiscoveryItem.TYPE.US_GOVCLOUD),
            new SupportedRegion(Region.CN_NORTH_1, "China (Beijing)", AwsDiscoveryItem.TYPE.CHINA_BEIJING),
            new SupportedRegion(Region.CN_NORTHWEST_1, "China (Ningxia)", AwsDiscoveryItem.TYPE.CHINA_BEIJING)
    ));

    /**
     * Only static members are used, so no instances are made.
     */
    private SupportedRegions() {
    }

    /**
     * Shorthand that fixes the type to NORMAL for commercial-partition regions.
     */
    private static SupportedRegion normal(Region region, String name) {
        return new SupportedRegion(region, name, AwsDiscoveryItem.TYPE.NORMAL);
    }
}
