/*
 * JPA entity in table JobLuToTransporterMapping that links a source vid to a transporter host and
 * marks the link as the source side or the target side. It also carries an optional replacement
 * host and a replacement mode. Both hosts are loaded eagerly through many-to-one joins and may be
 * null, while kind, source vid and replacement mode are required columns. Setters return the
 * instance for chaining, and the entity is held in Hibernate's second-level cache with read-write
 * concurrency.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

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

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "JobLuToTransporterMapping")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class TransporterMapping implements Identifiable {

    /**
     * Persisted without an Enumerated annotation, so JPA stores it by ordinal by default;
     * reordering SOURCE and TARGET would change how existing rows are read.
     */
    public enum KIND {
        SOURCE,
        TARGET;
    }

    /**
     * Filled by the database identity column on insert, so it is null for a mapping that has not
     * been saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Kind", nullable = false)
    private KIND kind;

    @Basic
    @Column(name = "SourceVid", nullable = false)
    private String sourceVid;

    /**
     * RemoteNodeId is nullable, so a mapping can exist without a host; hasTransporter reports
     * which case applies.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "RemoteNodeId", nullable = true)
    private TransporterHost transporterHost;

    @Basic
    @Column(name = "ReplacementTransporterMode", nullable = false)
    private CommonConstants.REPLACEMENT_TRANSPORTER_MODE replacementTransporterMode;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "ReplacementRemoteNodeId", nullable = true)
    private TransporterHost replacementTransporterHost;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        // No name column exists, so the id serves as the name. Before the first insert,
        // String.valueOf turns the null id into the text "null".
        return String.valueOf(id);
    }

    @SuppressWarnings("checkstyle:HiddenField")
    public TransporterMapping setId(Long id) {
        this.id = id;
        return this;
    }

    public String getSourceVid() {
        return sourceVid;
    }

    @SuppressWarnings("checkstyle:HiddenField")
    public TransporterMapping setSourceVid(String sourceVid) {
        this.sourceVid = sourceVid;
        return this;
    }

    public TransporterHost getTransporterHost() {
        return transporterHost;
    }

    public boolean hasTransporter() {
        return transporterHost != null;
    }

    @SuppressWarnings("checkstyle:HiddenField")
    public TransporterMapping setTransporterHost(TransporterHost transporterHost) {
        this.transporterHost = transporterHost;
        return this;
    }

    public KIND getKind() {
        return kind;
    }

    @SuppressWarnings("checkstyle:HiddenField")
    public TransporterMapping setKind(KIND kind) {
        this.kind = kind;
        return this;
    }

    public TransporterHost getReplacementTransporterHost() {
        return replacementTransporterHost;
    }

    @SuppressWarnings("checkstyle:HiddenField")
    public TransporterMapping setReplacementTransporterHost(TransporterHost replacementTransporterHost) {
        this.replacementTransporterHost = replacementTransporterHost;
        return this;
    }

    public CommonConstants.REPLACEMENT_TRANSPORTER_MODE getReplacementTransporterMode() {
        return replacementTransporterMode;
    }

    public TransporterMapping setReplacementTransporterMode(CommonConstants.REPLACEMENT_TRANSPORTER_MODE replacementTransporterMode) {
        this.replacementTransporterMode = replacementTransporterMode;
        return this;
    }

    /**
     * Calling equals on the constant keeps both checks false, rather than throwing, while kind is
     * still null.
     */
    public boolean isSourceKind() {
        return KIND.SOURCE.equals(kind);
    }

    public boolean isTargetKind() {
        return KIND.TARGET.equals(kind);
    }

    @Override
    public String toString() {
        // Prints both hosts through their own toString, so its output depends on how
        // TransporterHost renders itself.
        return "TransporterMapping{" +
            "id=" + id +
            ", kind=" + kind +
            ", sourceVid='" + sourceVid + '\'' +
            ", transporterHost=" + transporterHost +
            ", replacementTransporterMode=" + replacementTransporterMode +
            ", replacementTransporterHost=" + replacementTransporterHost +
            '}';
    }
}
