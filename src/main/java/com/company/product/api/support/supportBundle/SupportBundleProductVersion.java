/*
 * Product and maker details recorded with a support bundle; the Lombok all-arguments constructor
 * takes the fields in declaration order, so reordering them changes every constructor call.
 */
package com.company.product.api.support.supportBundle;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The product version a support bundle was made with.
 */
@Data
@AllArgsConstructor
public class SupportBundleProductVersion {

    private String websiteUrl;
    private String supportEmail;
    private String salesEmail;
    private String productUuid;
    private String updateCheckUrl;
    private String helpCenterUrl;
    private String company;
    private String productName;
    private String version;
    private String shortVersion;
    private String build;
    private String copyright;
    /**
     * Boxed, so it may be null when no date is known.
     */
    private Long releaseDate;
}
