/*
 * Carries the inputs for updating a child tenant's license: the master license and its property
 * map, unit counts for each category, the owner name, and separate counts for the Rtr and
 * Monitoring variants. Every setter assigns one field and returns this, so a caller can build the
 * whole request in one chained expression. All numeric fields are boxed types, so a field that was
 * never set stays null rather than zero, and readers must treat null as not supplied. No method
 * validates or derives anything; the object only carries values from the caller to the handler.
 */
package com.company.product.services.licensing.license.call;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.licensing.model.ProductLicense;

import java.util.Map;

public class UpdateChildTenantLicenseRequest {

    /**
     * Held by reference: the request neither copies nor inspects the license, so later changes to
     * that object show through getMasterLicense.
     */
    private ProductLicense masterLicense;
    /**
     * Values are typed Object, so each reader must cast according to the property key; the setter
     * stores the caller's map itself, not a copy.
     */
    private Map<LicensingConstants.PROPERTY, Object> masterProps;
    /**
     * Unit counts are Integer, not int, so an unset count reads back as null, and unboxing it into
     * an int would throw NullPointerException.
     */
    private Integer unitsShared;
    private Integer unitsEc2Instance;
    private Integer unitsPhysicalServer;
    private Integer unitsPhysicalWorkstation;
    private Integer unitsOffice365User;
    private Integer unitsOracleDatabase;
    private Integer protectedVms;
    /**
     * The two NAS sizes are Long while every other amount is Integer, so they can hold values
     * above Integer.MAX_VALUE (2147483647).
     */
    private Long unitsNasSize;
    private String ownerName;
    /**
     * The ForRtr and ForMonitoring pairs mirror unitsShared and protectedVms but are kept in
     * separate fields, so setting one never changes another.
     */
    private Integer unitsSharedForRtr;
    private Integer protectedVmsForRtr;
    private Integer unitsSharedForMonitoring;
    private Integer protectedVmsForMonitoring;
    private Long unitsNasSizeSubscription;

    public ProductLicense getMasterLicense() {
        return masterLicense;
    }

    /**
     * Returning this lets calls chain: new
     * UpdateChildTenantLicenseRequest().setMasterLicense(l).setUnitsShared(5) yields one request
     * with unitsShared 5 and every other count null.
     */
    public UpdateChildTenantLicenseRequest setMasterLicense(ProductLicense masterLicense) {
        this.masterLicense = masterLicense;
        return this;
    }

    public Map<LicensingConstants.PROPERTY, Object> getMasterProps() {
        return masterProps;
    }

    public UpdateChildTenantLicenseRequest setMasterProps(Map<LicensingConstants.PROPERTY, Object> masterProps) {
        this.masterProps = masterProps;
        return this;
    }

    public Integer getUnitsShared() {
        return unitsShared;
    }

    public UpdateChildTenantLicenseRequest setUnitsShared(Integer unitsShared) {
        this.unitsShared = unitsShared;
        return this;
    }

    public Integer getUnitsEc2Instance() {
        return unitsEc2Instance;
    }

    public UpdateChildTenantLicenseRequest setUnitsEc2Instance(Integer unitsEc2Instance) {
        this.unitsEc2Instance = unitsEc2Instance;
        return this;
    }

    public Integer getUnitsPhysicalServer() {
        return unitsPhysicalServer;
    }

    public UpdateChildTenantLicenseRequest setUnitsPhysicalServer(Integer unitsPhysicalServer) {
        this.unitsPhysicalServer = unitsPhysicalServer;
        return this;
    }

    public Integer getUnitsPhysicalWorkstation() {
        return unitsPhysicalWorkstation;
    }

    public UpdateChildTenantLicenseRequest setUnitsPhysicalWorkstation(Integer unitsPhysicalWorkstation) {
        this.unitsPhysicalWorkstation = unitsPhysicalWorkstation;
        return this;
    }

    public Integer getUnitsOffice365User() {
        return unitsOffice365User;
    }

    public UpdateChildTenantLicenseRequest setUnitsOffice365User(Integer unitsOffice365User) {
        this.unitsOffice365User = unitsOffice365User;
        return this;
    }

    public Integer getUnitsOracleDatabase() {
        return unitsOracleDatabase;
    }

    public UpdateChildTenantLicenseRequest setUnitsOracleDatabase(Integer unitsOracleDatabase) {
        this.unitsOracleDatabase = unitsOracleDatabase;
        return this;
    }

    public Long getUnitsNasSize() {
        return unitsNasSize;
    }

    public UpdateChildTenantLicenseRequest setUnitsNasSize(Long unitsNasSize) {
        this.unitsNasSize = unitsNasSize;
        return this;
    }

    public Integer getProtectedVms() {
        return protectedVms;
    }

    public UpdateChildTenantLicenseRequest setProtectedVms(Integer protectedVms) {
        this.protectedVms = protectedVms;
        return this;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public UpdateChildTenantLicenseRequest setOwnerName(String ownerName) {
        this.ownerName = ownerName;
        return this;
    }

    public Integer getUnitsSharedForRtr() {
        return unitsSharedForRtr;
    }

    /**
     * The final parameter only stops reassignment inside this setter; it behaves like the other
     * setters.
     */
    public UpdateChildTenantLicenseRequest setUnitsSharedForRtr(final Integer unitsSharedForRtr) {
        this.unitsSharedForRtr = unitsSharedForRtr;
        return this;
    }

    public Integer getProtectedVmsForRtr() {
        return protectedVmsForRtr;
    }

    public UpdateChildTenantLicenseRequest setProtectedVmsForRtr(final Integer protectedVmsForRtr) {
        this.protectedVmsForRtr = protectedVmsForRtr;
        return this;
    }

    public Integer getUnitsSharedForMonitoring() {
        return unitsSharedForMonitoring;
    }

    public UpdateChildTenantLicenseRequest setUnitsSharedForMonitoring(Integer unitsSharedForMonitoring) {
        this.unitsSharedForMonitoring = unitsSharedForMonitoring;
        return this;
    }

    public Integer getProtectedVmsForMonitoring() {
        return protectedVmsForMonitoring;
    }

    public UpdateChildTenantLicenseRequest setProtectedVmsForMonitoring(Integer protectedVmsForMonitoring) {
        this.protectedVmsForMonitoring = protectedVmsForMonitoring;
        return this;
    }

    public Long getUnitsNasSizeSubscription() {
        return unitsNasSizeSubscription;
    }

    public UpdateChildTenantLicenseRequest setUnitsNasSizeSubscription(Long unitsNasSizeSubscription) {
        this.unitsNasSizeSubscription = unitsNasSizeSubscription;
        return this;
    }
}
