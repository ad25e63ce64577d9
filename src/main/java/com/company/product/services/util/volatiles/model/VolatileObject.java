/*
 * Maps one row of the VolatileObjects table as a JPA entity with field access and a read-write
 * second-level cache. Each row holds a named object with its type and id, optional parent and job
 * links, a text payload, a lifecycle state and failure bookkeeping. Every setter returns the same
 * instance, so values can be chained, as in new
 * VolatileObject().setName(n).setState(STATE.CREATED). The FIELD_ constants spell the Java field
 * names, not the column names, so they fit where a persistent property name is expected. Nothing
 * here checks values; the nullable flags on the columns are left for the database and the provider
 * to enforce.
 */
package com.company.product.services.util.volatiles.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Identifiable;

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

/**
 * Entity specifies that the class is an entity. This annotation is applied to the entity class.
 * Table specifies the primary table for the annotated entity. Additional tables may be specified using SecondaryTable or SecondaryTables annotation.
 * Access defines the default access type for the entity and its descendents (including @Embedded). AccessType.FIELD implies the access to the persistent fields.
 */

@Entity
@Table(name = "VolatileObjects")
@Access(value = AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VolatileObject implements Identifiable {
    /**
     * Upper bound on the payload length, used verbatim in the Data column definition, so changing
     * it changes the generated VARCHAR size.
     */
    public static final int MAX_DATA_CHARS = 524288;
    public static final int MAX_NAME_LEN = 255;

    /**
     * Each value equals a field name below (for example jobId, not the JobId column), so renaming
     * a field requires changing the matching constant.
     */
    public static final String FIELD_JOB_ID = "jobId";
    public static final String FIELD_PARENT_VOLATILE_OBJECT_ID = "parentVolatileObjectId";
    public static final String FIELD_OBJECT_ID = "objectId";
    public static final String FIELD_STATE = "state";
    public static final String FIELD_HV_TYPE = "hvType";


    public enum STATE {
        CREATED,
        OBSOLETE
    }


    /*--------------- fields ---------------*/

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "HvType", nullable = false)
    private CommonConstants.HvType hvType;

    @Basic
    @Column(name = "JobId", nullable = true)
    private Long jobId;

    @Basic
    @Column(name = "ObjectType", nullable = false)
    private String objectType;

    @Basic
    @Column(name = "ParentId", nullable = true)
    private String parentId;

    @Basic
    @Column(name = "ParentTypeId", nullable = true)
    private String parentTypeId;

    @Basic
    @Column(name = "ObjectId", nullable = false)
    private String objectId;

    @Basic
    @Column(name = "ObjectTypeId", nullable = false)
    private String objectTypeId;

    /**
     * Numeric id of another VolatileObject row, kept as a plain column rather than a relationship,
     * so the provider neither loads the parent nor cascades to it.
     */
    @Basic
    @Column(name = "ParentVolatileObjectId", nullable = true)
    private Long parentVolatileObjectId;

    /**
     * The column definition sizes the column from MAX_DATA_CHARS (524288 characters) and gives
     * rows an empty-string default at the database level.
     */
    @Basic
    @Column(name = "Data", nullable = false, columnDefinition = "VARCHAR(" + MAX_DATA_CHARS + ") NOT NULL DEFAULT ''")
    private String data;

    @Basic
    @Column(name = "State", nullable = false)
    private STATE state;

    /**
     * Starts at 0 in Java, so a new instance satisfies the non-null column even if setFlags is
     * never called.
     */
    @Basic
    @Column(name = "Flags", nullable = false)
    private Integer flags = 0;

    @Basic
    @Column(name = "FailureCount", nullable = false)
    private Integer failureCount;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "FirstFailure")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime firstFailure;

    @Basic
    @Column(name = "ProxyTransporterVid")
    private String proxyTransporterVid;

    /*--------------- methods ---------------*/

    @Override
    public Long getId() {
        // Null until the entity is inserted, since IDENTITY generation lets the database assign
        // the key on insert.
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public VolatileObject setId(Long id) {
        this.id = id;
        return this;
    }

    public VolatileObject setName(String name) {
        this.name = name;
        return this;
    }

    public DateTime getFirstFailure() {
        return firstFailure;
    }

    public VolatileObject setFirstFailure(DateTime firstFailure) {
        this.firstFailure = firstFailure;
        return this;
    }

    public String getData() {
        return data;
    }

    public VolatileObject setData(String data) {
        this.data = data;
        return this;
    }

    public String getObjectType() {
        return objectType;
    }

    public VolatileObject setObjectType(String objectType) {
        this.objectType = objectType;
        return this;
    }

    public STATE getState() {
        return state;
    }

    /**
     * The state alone drives isObsolete: OBSOLETE makes it return true, while CREATED or null make
     * it return false.
     */
    public VolatileObject setState(STATE state) {
        this.state = state;
        return this;
    }

    public Integer getFlags() {
        return flags;
    }

    public VolatileObject setFlags(Integer flags) {
        this.flags = flags;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public VolatileObject setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public VolatileObject setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    public Long getJobId() {
        return jobId;
    }

    public VolatileObject setJobId(Long jobId) {
        this.jobId = jobId;
        return this;
    }

    public String getParentId() {
        return parentId;
    }

    public VolatileObject setParentId(String parentId) {
        this.parentId = parentId;
        return this;
    }

    public String getParentTypeId() {
        return parentTypeId;
    }

    public VolatileObject setParentTypeId(String parentTypeId) {
        this.parentTypeId = parentTypeId;
        return this;
    }

    public String getObjectTypeId() {
        return objectTypeId;
    }

    public VolatileObject setObjectTypeId(String objectTypeId) {
        this.objectTypeId = objectTypeId;
        return this;
    }

    public String getObjectId() {
        return objectId;
    }

    public VolatileObject setObjectId(String objectId) {
        this.objectId = objectId;
        return this;
    }

    public Long getParentVolatileObjectId() {
        return parentVolatileObjectId;
    }

    public VolatileObject setParentVolatileObjectId(Long parentVolatileObjectId) {
        this.parentVolatileObjectId = parentVolatileObjectId;
        return this;
    }

    public Integer getFailureCount() {
        return failureCount;
    }

    public VolatileObject setFailureCount(Integer failureCount) {
        this.failureCount = failureCount;
        return this;
    }

    /**
     * Calling equals on the constant keeps this false rather than throwing when state is still
     * null.
     */
    public boolean isObsolete() {
        return STATE.OBSOLETE.equals(getState());
    }

    public String getProxyTransporterVid() {
        return proxyTransporterVid;
    }

    public VolatileObject setProxyTransporterVid(String proxyTransporterVid) {
        this.proxyTransporterVid = proxyTransporterVid;
        return this;
    }


    /**
     * The summary leaves out data and proxyTransporterVid, so the payload of up to MAX_DATA_CHARS
     * characters never appears in text built from it.
     */
    @Override
    public String toString() {
        return "VolatileObject{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", hvType=" + hvType +
                ", jobId=" + jobId +
                ", objectType='" + objectType + '\'' +
                ", parentId='" + parentId + '\'' +
                ", parentTypeId='" + parentTypeId + '\'' +
                ", objectId='" + objectId + '\'' +
                ", objectTypeId='" + objectTypeId + '\'' +
                ", parentVolatileObjectId=" + parentVolatileObjectId +
                ", state=" + state +
                ", flags=" + flags +
                ", failureCount=" + failureCount +
                ", added=" + added +
                ", firstFailure=" + firstFailure +
                '}';
    }
}
