/*
 * Hibernate entity for the licence usage row the console keeps for each tenant. The collected
 * figures are stored as JSON text in a single column, along with the time of the last save.
 */
package com.company.product.services.msptenantdata.tenantlicense.core.model;

import com.company.product.services.msptenantdata.core.model.TenantDataCollectModel;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The licence usage and allocation the MSP console last collected from a tenant (one row per
 * tenant), kept as the JSON of TenantLicenseCollectedData.
 */
@Entity
@Table(name = "TenantLicenseUsage")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class TenantLicenseUsage implements TenantDataCollectModel {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Loaded lazily, so reading the tenant outside an open session fails. The join column is
     * nullable.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TenantId", nullable = true)
    private Tenant tenant;

    /**
     * Holds the Gson JSON of the collected data. The column is 8192 long, which bounds the
     * serialized size.
     */
    @Basic
    @Column(name = "Data", length = 8192)
    private String data;

    /**
     * Mapped through the custom Hibernate type named in the annotation.
     */
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public String getName() {
        // Identified by the numeric id. Before the row is saved, the id is null and this returns
        // "null".
        return String.valueOf(id);
    }
}
