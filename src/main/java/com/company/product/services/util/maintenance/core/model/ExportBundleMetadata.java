/*
 * Holds the descriptive fields of an export bundle: identity, creation time, format version,
 * deployment, tenancy, product version, license and database type. Each setter stores its argument
 * and returns this, so a caller can fill an instance in one chained expression, and toString
 * renders every field for logging. No field is validated or defaulted here, so object fields stay
 * null and primitives stay 0 or false until set.
 */
package com.company.product.services.util.maintenance.core.model;

import com.company.product.services.util.version.model.ProductVersion;

import java.util.List;

import org.joda.time.DateTime;

public class ExportBundleMetadata {

    private String uuid;
    private DateTime created;
    private int formatVersion;
    private String deploymentUuid;
    /**
     * Read through getMtEnabled rather than an is-prefixed getter, which matters to tools that
     * look up boolean properties by name.
     */
    private boolean mtEnabled;
    private String currentTenant;
    private List<String> tenantsPresent;
    private ProductVersion productVersion;
    /**
     * Boxed Long, so unlike formatVersion it can be null when never set.
     */
    private Long med;
    private String licenseUuid;
    private String databaseType;

    public String getUuid() {
        return uuid;
    }

    public ExportBundleMetadata setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public DateTime getCreated() {
        return created;
    }

    public ExportBundleMetadata setCreated(DateTime created) {
        this.created = created;
        return this;
    }

    public int getFormatVersion() {
        return formatVersion;
    }

    public ExportBundleMetadata setFormatVersion(int formatVersion) {
        this.formatVersion = formatVersion;
        return this;
    }

    public String getDeploymentUuid() {
        return deploymentUuid;
    }

    public ExportBundleMetadata setDeploymentUuid(String deploymentUuid) {
        this.deploymentUuid = deploymentUuid;
        return this;
    }

    public boolean getMtEnabled() {
        return mtEnabled;
    }

    public ExportBundleMetadata setMtEnabled(boolean mtEnabled) {
        this.mtEnabled = mtEnabled;
        return this;
    }

    public ProductVersion getProductVersion() {
        return productVersion;
    }

    public ExportBundleMetadata setProductVersion(ProductVersion productVersion) {
        this.productVersion = productVersion;
        return this;
    }

    public String getCurrentTenant() {
        return currentTenant;
    }

    public ExportBundleMetadata setCurrentTenant(String currentTenant) {
        this.currentTenant = currentTenant;
        return this;
    }

    public List<String> getTenantsPresent() {
        return tenantsPresent;
    }

    /**
     * Stores the list reference as passed, not a copy, so later changes the caller makes to that
     * list show up in this object and in toString.
     */
    public ExportBundleMetadata setTenantsPresent(List<String> tenantsPresent) {
        this.tenantsPresent = tenantsPresent;
        return this;
    }

    public Long getMed() {
        return med;
    }

    public ExportBundleMetadata setMed(Long med) {
        this.med = med;
        return this;
    }

    public String getLicenseUuid() {
        return licenseUuid;
    }

    public ExportBundleMetadata setLicenseUuid(String licenseUuid) {
        this.licenseUuid = licenseUuid;
        return this;
    }

    public String getDatabaseType() {
        return databaseType;
    }

    public ExportBundleMetadata setDatabaseType(String databaseType) {
        this.databaseType = databaseType;
        return this;
    }

    @Override
    public String toString() {
        // Null fields print as the text null; uuid, deploymentUuid and currentTenant are wrapped
        // in single quotes while licenseUuid and databaseType are not.
        return "ExportBundleMetadata{" + "uuid='" + uuid + '\'' + ", created=" + created + ", formatVersion=" +
                formatVersion + ", deploymentUuid='" + deploymentUuid + '\'' + ", mtEnabled=" + mtEnabled +
                ", currentTenant='" + currentTenant + '\'' + ", tenantsPresent=" + tenantsPresent + ", " +
                "productVersion=" + productVersion + ", med=" + med + ", licenseUuid=" + licenseUuid +
                ", databaseType=" + databaseType + '}';
    }
}
