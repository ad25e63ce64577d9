/*
 * Maps one TenantEvents row to a JPA entity whose columns are read and written through the fields.
 * Lombok generates getters and setters, and the setters return this so calls can be chained. The
 * string constants name entity properties for use in queries. The title gets a hand-written setter
 * that caps its length, and the tenant is a lazily loaded association.
 */
package com.company.product.services.msptenantdata.tenantevent.core.model;

import com.company.product.services.event.PlatformEventConstants;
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

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "TenantEvents")
@Access(AccessType.FIELD)
@Accessors(chain = true)
public class TenantEvents implements TenantDataCollectModel {
    /**
     * setTitle uses TITLE_LEN to cap titles. DESCRIPTION_LEN only sets the declared length of the
     * Description column.
     */
    public static final int TITLE_LEN = 255;
    public static final int DESCRIPTION_LEN = 8192;

    /**
     * Each constant names an entity property. Dotted values such as tenant.uuid step through the
     * tenant association.
     */
    public static final String ID = "id";
    public static final String TENANT_UUID = "tenant.uuid";
    public static final String TENANT_ID = "tenant.id";
    public static final String EVENT_LOCAL_ID = "eventId";
    public static final String TENANT_FIELD = "tenant";
    public static final String L_PARAM = "lParam";
    public static final String R_PARAM = "rParam";
    public static final String TYPE = "type";
    public static final String SEVERITY = "severity";
    public static final String SOURCE = "source";
    public static final String EVENT_NAME = "eventName";
    public static final String DISMISSED_FIELD = "dismissed";
    public static final String CONNECTED_UUID = "connected";
    public static final String ADDED = "added";

    /**
     * The database identity column assigns the id on insert. The getter is the hand-written getId
     * required by TenantDataCollectModel.
     */
    @Setter
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "EventId", nullable = true)
    @Getter
    @Setter private Long eventId;

    @Basic
    @Column(name = "EventName", nullable = true)
    @Getter
    @Setter private String eventName;

    /**
     * Lombok generates only a getter here. The setter is written by hand at 373 so that it can
     * truncate.
     */
    @Basic
    @Column(name = "Title", nullable = true)
    @Getter
    private String title;

    @Basic
    @Column(name = "Description", nullable = true, length = DESCRIPTION_LEN)
    @Getter
    @Setter private String description;

    @Basic
    @Column(name = "Type", nullable = true)
    @Getter
    @Setter private PlatformEventConstants.TYPE type;

    @Basic
    @Column(name = "Severity", nullable = true)
    @Getter
    @Setter private PlatformEventConstants.SEVERITY severity;

    @Basic
    @Column(name = "Source", nullable = true)
    @Getter
    @Setter private Integer source;

    @Basic
    @Column(name = "Dismissed", nullable = true)
    @Getter
    @Setter private Boolean dismissed;

    @Basic
    @Column(name = "Dismissible", nullable = true)
    @Getter
    @Setter private Boolean dismissible;

    @Basic
    @Column(name = "InitiatedById", nullable = true)
    @Getter
    @Setter private Long initiatedById;

    /**
     * Added and Updated are read and written through the named custom Hibernate type. The mining
     * DAO sorts on both columns.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Getter
    @Setter private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Getter
    @Setter private DateTime updated;

    /**
     * The tenant is loaded lazily on first access. TenantId may be null here, although the mining
     * DAO's tenant query only accepts rows with a tenantId.
     */
    @ManyToOne(fetch= FetchType.LAZY)
    @JoinColumn(name = "TenantId", nullable = true)
    @Getter
    @Setter private Tenant tenant;

    @Basic
    @Column(name = "LParam", nullable = true)
    @Getter
    @Setter private Long lParam;

    @Basic
    @Column(name = "RParam", nullable = true)
    @Getter
    @Setter private Long rParam;

    @Override
    public Long getId() { return id; }

    /**
     * TenantDataCollectModel's name is the event name.
     */
    @Override
    public String getName() {
        return eventName;
    }

    /**
     * A null title stays null. A 300-character title keeps its first 255 characters, and shorter
     * titles are stored unchanged. The method returns this to match the chained Lombok setters.
     */
    public TenantEvents setTitle(String title) {
        this.title = title == null ? null : StringUtils.substring(title, 0, TITLE_LEN);
        return this;
    }

    @Override
    public String toString() {
        return "TenantEvents{" +
                "id=" + id +
                ", eventId=" + eventId +
                ", eventName='" + eventName + '\'' +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", type=" + type +
                ", severity=" + severity +
                ", source=" + source +
                ", dismissed=" + dismissed +
                ", dismissible=" + dismissible +
                ", initiatedById=" + initiatedById +
                ", added=" + added +
                ", updated=" + updated +
                ", tenant=" + tenant +
                ", lParam=" + lParam +
                ", rParam=" + rParam +
                '}';
    }

}
