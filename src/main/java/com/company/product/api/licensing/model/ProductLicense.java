/*
 * Mutable value object for one licence; its setters return this so calls chain, as toLicense in
 * the licensing service does. The type and purpose checks compare the raw texts case-insensitively
 * with the constant names, so a missing or unknown value makes every check false.
 */
package com.company.product.api.licensing.model;

import com.company.product.api.licensing.LicensingConstants;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A licence as read from a licence file: its identity, owner, product version, purpose, vendor
 * and the property map. The values of the property map are the raw texts of the file; the
 * licensing service interprets them.
 */
public class ProductLicense {

    private String uuid;
    private String rawType;
    private String ownerName;
    private String productVersion;
    private String purpose;
    private String vendor;
    /**
     * Kept non-null: it starts empty and setProperties turns null into an empty map.
     */
    private Map<String, String> properties = new LinkedHashMap<>();

    public ProductLicense() {
    }

    /**
     * A deep copy: the property map of the copy is a new map.
     */
    public static ProductLicense copyOf(ProductLicense source) {
        // Only the map needs a fresh instance; the other fields are immutable strings and can be
        // shared.
        ProductLicense copy = new ProductLicense();
        copy.uuid = source.uuid;
        copy.rawType = source.rawType;
        copy.ownerName = source.ownerName;
        copy.productVersion = source.productVersion;
        copy.purpose = source.purpose;
        copy.vendor = source.vendor;
        copy.properties = new LinkedHashMap<>(source.properties);
        return copy;
    }

    public String getUuid() {
        return uuid;
    }

    public ProductLicense setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getRawType() {
        return rawType;
    }

    public ProductLicense setRawType(String rawType) {
        this.rawType = rawType;
        return this;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public ProductLicense setOwnerName(String ownerName) {
        this.ownerName = ownerName;
        return this;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public ProductLicense setProductVersion(String productVersion) {
        this.productVersion = productVersion;
        return this;
    }

    public String getPurpose() {
        return purpose;
    }

    public ProductLicense setPurpose(String purpose) {
        this.purpose = purpose;
        return this;
    }

    public String getVendor() {
        return vendor;
    }

    public ProductLicense setVendor(String vendor) {
        this.vendor = vendor;
        return this;
    }

    /**
     * Returns the live map, not a copy, so changes made through it change this licence.
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    public ProductLicense setProperties(Map<String, String> properties) {
        // A non-null map is stored as given, so later changes the caller makes to it show up here.
        this.properties = properties == null ? new LinkedHashMap<>() : properties;
        return this;
    }

    public boolean isTrial() {
        // Example: rawType Trial or TRIAL gives true; null gives false, because equalsIgnoreCase
        // is called on the constant name.
        return LicensingConstants.TYPE.TRIAL.name().equalsIgnoreCase(rawType);
    }

    public boolean isFree() {
        return LicensingConstants.TYPE.FREE.name().equalsIgnoreCase(rawType);
    }

    public boolean isBeta() {
        return LicensingConstants.PURPOSE.BETA.name().equalsIgnoreCase(purpose);
    }

    public boolean isPromo() {
        return LicensingConstants.PURPOSE.PROMO.name().equalsIgnoreCase(purpose);
    }

    @Override
    public String toString() {
        // Includes every property with its raw value.
        return "ProductLicense{uuid=" + uuid + ", type=" + rawType + ", owner=" + ownerName
                + ", version=" + productVersion + ", purpose=" + purpose + ", vendor=" + vendor
                + ", properties=" + properties + "}";
    }
}
