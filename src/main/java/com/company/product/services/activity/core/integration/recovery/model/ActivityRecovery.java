/*
 * Persists one recovery operation as a row of its own table. The row links one-to-one to a generic
 * Activity, and the activity framework sees it through ActivitySpecific. Setters return the entity
 * itself, so a caller can chain them to fill every non-null column before the first save. The
 * recovery kind is held in the nested TYPE enum, and getFlrTypes groups a subset of those kinds.
 */
package com.company.product.services.activity.core.integration.recovery.model;

import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.core.model.ActivitySpecific;
import com.company.product.utils.CollectionUtils;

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
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.util.List;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

@Entity
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Table(name = "ActivityRecovery")
public class ActivityRecovery implements ActivitySpecific {

    /**
     * Holds the Java field name rather than the column name "OperationUUID", so it suits
     * attribute-based queries, not native SQL.
     */
    public static final String COLUMN_OPERATION_UUID = "operationUuid";

    /**
     * IDENTITY generation leaves id null until the row is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Because all operations cascade, saving or deleting this row also saves or deletes the linked
     * Activity. Eager fetching loads that Activity together with the recovery.
     */
    @Basic
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "ActivityId", nullable = false)
    private Activity activity;

    @Basic
    @Column(name = "SessionUUID", nullable = false)
    private String sessionUuid;

    @Basic
    @Column(name = "OperationUUID", nullable = false)
    private String operationUuid;

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    /**
     * Every read and write passes through the custom Hibernate type named below, and the limit of
     * 10485760 equals 10 × 1024 × 1024 characters.
     */
    @Basic
    // the encrypted JSON of the recovery request (its selected paths) outgrows the default column size
    @Column(name = "Details", nullable = false, length = 10485760)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String details;

    /**
     * This column is declared non-null and the entity sets no default, so a value must be supplied
     * before saving.
     */
    @Basic
    @Column(name = "ProcessedItem", nullable = false)
    private Long processedItem;

    public enum TYPE {
        DOWNLOAD, FORWARD, SOURCE_SQL,
        SOURCE_FILE, DISK_MOUNT, SOURCE_OFFICE365, SOURCE_MSAD,
        SOURCE_EXCHANGE,
        EXPORT_TO_SHARE,
        SOURCE_NAS,
        SOURCE_FILE_LEVEL;

        /**
         * Returns six of the eleven kinds in the order written and leaves out SOURCE_SQL,
         * DISK_MOUNT, SOURCE_OFFICE365, SOURCE_MSAD and SOURCE_EXCHANGE.
         */
        public static List<TYPE> getFlrTypes() {
            return CollectionUtils.arl(SOURCE_FILE, SOURCE_NAS, SOURCE_FILE_LEVEL, DOWNLOAD, FORWARD, EXPORT_TO_SHARE);
        }
    }

    public enum SUPPORT_TYPE {
        OLR, FLR
    }

    @Override
    public Long getId() {
        return this.id;
    }

    public ActivityRecovery setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        // The operation UUID serves as the name, so it is null until setOperationUuid has been
        // called.
        return this.operationUuid;
    }

    public Activity getActivity() {
        return activity;
    }

    public ActivityRecovery setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public String getSessionUuid() {
        return sessionUuid;
    }

    public ActivityRecovery setSessionUuid(String sessionUuid) {
        this.sessionUuid = sessionUuid;
        return this;
    }

    public String getOperationUuid() {
        return operationUuid;
    }

    public ActivityRecovery setOperationUuid(String operationUuid) {
        this.operationUuid = operationUuid;
        return this;
    }

    public TYPE getType() {
        return type;
    }

    public ActivityRecovery setType(TYPE type) {
        this.type = type;
        return this;
    }

    public String getDetails() {
        return details;
    }

    public ActivityRecovery setDetails(String details) {
        this.details = details;
        return this;
    }

    public Long getProcessedItem() {
        return processedItem;
    }

    public ActivityRecovery setProcessedItem(Long processedItem) {
        this.processedItem = processedItem;
        return this;
    }
}
