/*
 * Maps a row of the LicensingStatus table that holds the uuid of the installed license, the
 * accumulated work time and the license install date, cached read-write by Hibernate. Every new
 * instance starts with id ITEM_ID, and every setter except setId returns this for chaining.
 */
package com.company.product.services.licensing.status.model;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "LicensingStatus")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class LicensingStatus {

    public static final Long ITEM_ID = 1L;

    /**
     * The field initializer gives each new instance the id ITEM_ID, which is 1.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id = ITEM_ID;

    /**
     * Nullable, so a status row may exist with no license uuid, while workTime must be non-null
     * when the row is saved.
     */
    @Basic
    @Column(name = "licenseUuid", nullable = true)
    private String licenseUuid;

    @Basic
    @Column(name = "workTime", nullable = false)
    private Long workTime;

    /**
     * The column is named installDate while the field is licenseInstallDate, so SQL uses the first
     * name and JPQL the second; the value is stored as milliseconds in a long.
     */
    @Column(name = "installDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime licenseInstallDate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getLicenseUuid() {
        return licenseUuid;
    }

    public LicensingStatus setLicenseUuid(String licenseUuid) {
        this.licenseUuid = licenseUuid;
        return this;
    }

    public Long getWorkTime() {
        return workTime;
    }

    public LicensingStatus setWorkTime(Long workTime) {
        this.workTime = workTime;
        return this;
    }

    public DateTime getLicenseInstallDate() {
        return licenseInstallDate;
    }

    public LicensingStatus setLicenseInstallDate(DateTime licenseInstallDate) {
        this.licenseInstallDate = licenseInstallDate;
        return this;
    }

}
