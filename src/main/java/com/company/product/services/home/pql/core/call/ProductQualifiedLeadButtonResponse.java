package com.company.product.services.home.pql.core.call;

import com.company.product.services.home.pql.core.expression.PqlList;

import java.util.List;

import lombok.Data;

/**
 * One product-qualified-lead offer (a button in the web console) and the conditions under which
 * it is shown. Numeric conditions are expressions (see AbstractPqlExpression); list conditions
 * are lists whose first value may be "include", "except" or "all" (see PqlList).
 */
@Data
public class ProductQualifiedLeadButtonResponse {

    private String uuid;
    private String text;
    private String tooltip;
    private String url;
    private String btnStatus;

    private String customerSize;
    private String daysSinceInstallation;
    private String daysTillMaintenanceEnd;
    private String daysTillTrialEnd;
    private String hasExpiration;
    private String jobCount;
    private String loginCount;

    private List<String> geoLocationList;
    private List<String> inventoryTypeList;
    private List<String> licenseTypeList;
    private List<String> platformList;
    private List<String> productVersionList;

    public PqlList getGeoLocations() {
        return toPqlList(geoLocationList);
    }

    public boolean hasGeoLocations() {
        return geoLocationList != null;
    }

    public PqlList getInventoryTypes() {
        return toPqlList(inventoryTypeList);
    }

    public boolean hasInventoryTypes() {
        return inventoryTypeList != null;
    }

    public PqlList getLicenseTypes() {
        return toPqlList(licenseTypeList);
    }

    public PqlList getPlatforms() {
        return toPqlList(platformList);
    }

    public boolean hasPlatforms() {
        return platformList != null;
    }

    public PqlList getProductVersions() {
        return toPqlList(productVersionList);
    }

    /**
     * Null for a missing list; an empty list gives an empty include list.
     */
    static PqlList toPqlList(List<String> values) {
        if (values == null) {
            return null;
        }
        return new PqlList(values.isEmpty() ? List.of(PqlList.TYPE.INCLUDE.value()) : values);
    }
}
