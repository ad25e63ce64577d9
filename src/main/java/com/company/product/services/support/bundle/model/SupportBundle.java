/*
 * Persists one support bundle request and its outcome as a JPA entity in the SupportBundles table,
 * with its error entries held in a child collection. Callers build or update an instance through
 * chained setters that return the same object, then save it, and the database assigns the id on
 * insert. The nested enums give the allowed lifecycle state, dismiss state, delivery target and
 * per-area collection scope. isFileReadyForDownload combines state and filename to decide whether
 * a produced file can be served.
 */
package com.company.product.services.support.bundle.model;

import com.company.product.services.core.model.IdentifiableUuid;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.List;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Support bundle entity.
 */
@Entity
@Table(name = "SupportBundles")
@Access(value = AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class SupportBundle implements IdentifiableUuid {

    /**
     * Holds the entity field name id, which differs in case from the mapped column name Id.
     */
    public static final String ID_COLUMN = "id";

    /**
     * With no Enumerated annotation, JPA stores this enum by ordinal, so QUEUED is saved as 0 and
     * READY as 3; inserting or reordering constants changes the meaning of rows already stored.
     * The same holds for every enum field in this entity.
     */
    public enum STATE {
        QUEUED, RUNNING, FAILED,
        READY, SENDING, CANCELLING
    }

    public enum DISMISS_STATE {
        NEW, DISMISSED
    }

    /**
     * The four data-area scopes share the same three values, but each is its own type, so a value
     * from one cannot be assigned to another field without mapping it by name.
     */
    public enum DATABASE_COLLECTION_TARGET {
        NONE, CURRENT_TENANT, ALL_TENANTS
    }

    public enum LOG_COLLECTION_TARGET {
        NONE, CURRENT_TENANT, ALL_TENANTS
    }

    public enum SUBSYSTEM_COLLECTION_TARGET {
        NONE, CURRENT_TENANT, ALL_TENANTS
    }

    public enum REPOSITORY_METADATA_COLLECTION_TARGET {
        NONE, CURRENT_TENANT, ALL_TENANTS
    }

    public enum SYSTEM_INFO_COLLECTION_TARGET {
        NONE, ALL
    }

    public enum COLLECT_SUPPORT_OPTION {
        ALL, TIME_RANGE
    }

    /**
     * Tells how the bundle is delivered; the periodic upload service creates its bundles with
     * CALL_HOME_SCHEDULED and clears old ones by that same value.
     */
    public enum TARGET {
        NONE, EMAIL, AUTO, CALL_HOME_SCHEDULED, USER_SCHEDULED
    }

    /**
     * Generated by the database identity column on insert, so it stays null on a new instance
     * until it has been persisted and flushed.
     */
    @Id
    @GeneratedValue(
            strategy = GenerationType.IDENTITY
    )
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    /**
     * Required column, so a state must be set before the bundle is saved.
     */
    @Basic
    @Column(name = "State", nullable = false)
    private STATE state;

    @Basic
    @Column(name = "DismissState", nullable = false)
    private DISMISS_STATE dismissState;

    /**
     * Stays null until a file has been recorded; isFileReadyForDownload treats null and empty the
     * same way.
     */
    @Basic
    @Column(name = "Filename", nullable = true)
    private String filename;

    @Basic
    @Column(name = "Size", nullable = true)
    private Long size;

    @Basic
    @Column(name = "Name", nullable = true)
    private String name;

    @Basic
    @Column(name = "Target", nullable = false)
    private TARGET target;

    @Basic
    @Column(name = "DatabaseCollectionTarget", nullable = false)
    private DATABASE_COLLECTION_TARGET databaseCollectionTarget;

    @Basic
    @Column(name = "LogCollectionTarget", nullable = false)
    private LOG_COLLECTION_TARGET logCollectionTarget;

    @Basic
    @Column(name = "SubsystemCollectionTarget", nullable = false)
    private SUBSYSTEM_COLLECTION_TARGET subsystemCollectionTarget;

    @Basic
    @Column(name = "RepositoryMetadataCollectionTarget", nullable = false)
    private REPOSITORY_METADATA_COLLECTION_TARGET repositoryMetadataCollectionTarget;

    @Basic
    @Column(name = "SystemInfoCollectionTarget", nullable = false)
    private SYSTEM_INFO_COLLECTION_TARGET systemInfoCollectionTarget;

    @Basic
    @Column(name = "BackEmail", nullable = true)
    private String backEmail;

    @Basic
    @Column(name = "TargetEmail", nullable = true)
    private String targetEmail;

    /**
     * Required and mapped to a TEXT column, so its length is not bounded by a VARCHAR size here.
     */
    @Basic
    @Column(name = "Description", nullable = false, columnDefinition = "TEXT")
    private String description;

    @Basic
    @Column(name = "ApiClientInfo", nullable = true, columnDefinition = "TEXT")
    private String apiClientInfo;

    /**
     * Loaded eagerly with the bundle and ordered by id ascending. The SupportBundleId foreign key
     * lives in the error table and is written from this side. Cascade ALL saves and deletes errors
     * together with the bundle, and orphanRemoval deletes any error dropped from the list.
     */
    @OneToMany(
            fetch = FetchType.EAGER,
            cascade = CascadeType.ALL,
            orphanRemoval = true
    )
    @JoinColumn(
            name = "SupportBundleId",
            nullable = false
    )
    @OrderBy(
            clause = "id ASC"
    )
    private List<SupportBundleError> errors;

    /**
     * Converted to and from the column by the custom Hibernate type named in the annotation rather
     * than by a standard mapping; StartDate and EndDate use the same type.
     */
    @Column(name = "Added")
    @Type(
            type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong"
    )
    private DateTime added;

    /**
     * Boolean wrapper on a non-null column, so a fresh instance holds null and must have a value
     * set explicitly before saving.
     */
    @Basic
    @Column(name = "Sent", nullable = false)
    private Boolean sent;

    @Basic
    @Column(name = "CollectSupportOption", nullable = true)
    private COLLECT_SUPPORT_OPTION collectSupportOption;

    @Column(name = "StartDate", nullable = true)
    @Type(
            type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong"
    )
    private DateTime startDate;

    @Column(name = "EndDate", nullable = true)
    @Type(
            type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong"
    )
    private DateTime endDate;

    @Override
    public String getName() {
        return name;
    }

    /**
     * Returns this so calls can be chained; every setter here does the same except setId.
     */
    public SupportBundle setName(String name) {
        this.name = name;

        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Long getId() {
        return id;
    }

    /**
     * @param id id
     */
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUuid() {
        return uuid;
    }

    public SupportBundle setUuid(String uuid) {
        this.uuid = uuid;

        return this;
    }

    public STATE getState() {
        return state;
    }

    public SupportBundle setState(STATE state) {
        this.state = state;

        return this;
    }

    public String getBackEmail() {
        return backEmail;
    }

    public SupportBundle setBackEmail(String backEmail) {
        this.backEmail = backEmail;

        return this;
    }

    public String getTargetEmail() {
        return targetEmail;
    }

    public SupportBundle setTargetEmail(String targetEmail) {
        this.targetEmail = targetEmail;

        return this;
    }

    public String getFilename() {
        return filename;
    }

    public SupportBundle setFilename(String filename) {
        this.filename = filename;

        return this;
    }

    public String getDescription() {
        return description;
    }

    public SupportBundle setDescription(String description) {
        this.description = description;

        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public SupportBundle setAdded(DateTime added) {
        this.added = added;

        return this;
    }

    public Long getSize() {
        return size;
    }

    public SupportBundle setSize(Long size) {
        this.size = size;

        return this;
    }

    public TARGET getTarget() {
        return target;
    }

    public SupportBundle setTarget(TARGET target) {
        this.target = target;

        return this;
    }

    public Boolean getSent() {
        return sent;

    }

    public SupportBundle setSent(Boolean sent) {
        this.sent = sent;
        return this;
    }

    /**
     * Returns the list held by the entity, so on a managed bundle, changes made to it are
     * persisted through the cascade when the bundle is flushed.
     */
    public List<SupportBundleError> getErrors() {
        return errors;
    }

    /**
     * Replaces the list reference; because orphanRemoval is set, errors no longer present are
     * deleted when a managed bundle is flushed.
     */
    public SupportBundle setErrors(List<SupportBundleError> errors) {
        this.errors = errors;

        return this;
    }

    public DISMISS_STATE getDismissState() {
        return dismissState;
    }

    public SupportBundle setDismissState(DISMISS_STATE dismissState) {
        this.dismissState = dismissState;

        return this;
    }

    public String getApiClientInfo() {
        return apiClientInfo;
    }

    public SupportBundle setApiClientInfo(String apiClientInfo) {
        this.apiClientInfo = apiClientInfo;

        return this;
    }

    /**
     * A file is downloadable once work is no longer queued or running and a filename has been
     * recorded. READY with a.zip gives true, and so does FAILED with a.zip. RUNNING with a.zip
     * gives false, as does READY with an empty filename. A null state passes the state check,
     * because equals against null is false.
     */
    public boolean isFileReadyForDownload() {
        boolean correctState = !STATE.RUNNING.equals(getState()) && !STATE.QUEUED.equals(getState());
        boolean fileCreated = getFilename() != null && !getFilename().isEmpty();

        return correctState && fileCreated;
    }

    public DATABASE_COLLECTION_TARGET getDatabaseCollectionTarget() {
        return databaseCollectionTarget;
    }

    public SupportBundle setDatabaseCollectionTarget(DATABASE_COLLECTION_TARGET databaseCollectionTarget) {
        this.databaseCollectionTarget = databaseCollectionTarget;

        return this;
    }

    public LOG_COLLECTION_TARGET getLogCollectionTarget() {
        return logCollectionTarget;
    }

    public SupportBundle setLogCollectionTarget(LOG_COLLECTION_TARGET logCollectionTarget) {
        this.logCollectionTarget = logCollectionTarget;

        return this;
    }

    public SUBSYSTEM_COLLECTION_TARGET getSubsystemCollectionTarget() {
        return subsystemCollectionTarget;
    }

    public SupportBundle setSubsystemCollectionTarget(SUBSYSTEM_COLLECTION_TARGET subsystemCollectionTarget) {
        this.subsystemCollectionTarget = subsystemCollectionTarget;

        return this;
    }

    public REPOSITORY_METADATA_COLLECTION_TARGET getRepositoryMetadataCollectionTarget() {
        return repositoryMetadataCollectionTarget;
    }

    public SupportBundle setRepositoryMetadataCollectionTarget(REPOSITORY_METADATA_COLLECTION_TARGET repositoryMetadataCollectionTarget) {
        this.repositoryMetadataCollectionTarget = repositoryMetadataCollectionTarget;

        return this;
    }

    public SYSTEM_INFO_COLLECTION_TARGET getSystemInfoCollectionTarget() {
        return systemInfoCollectionTarget;
    }

    public SupportBundle setSystemInfoCollectionTarget(SYSTEM_INFO_COLLECTION_TARGET systemInfoCollectionTarget) {
        this.systemInfoCollectionTarget = systemInfoCollectionTarget;

        return this;
    }

    public COLLECT_SUPPORT_OPTION getCollectSupportOption() {
        return collectSupportOption;
    }

    public SupportBundle setCollectSupportOption(COLLECT_SUPPORT_OPTION collectSupportOption) {
        this.collectSupportOption = collectSupportOption;

        return this;
    }

    public DateTime getStartDate() {
        return startDate;
    }

    public SupportBundle setStartDate(DateTime startDate) {
        this.startDate = startDate;

        return this;
    }

    public DateTime getEndDate() {
        return endDate;
    }

    public SupportBundle setEndDate(DateTime endDate) {
        this.endDate = endDate;

        return this;
    }
}
