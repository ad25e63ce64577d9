/*
 * Maps one row of the ExpertAutomationWorkflow table as a JPA entity whose state is read and
 * written through its fields, cached in the Hibernate second-level cache with read-write
 * concurrency. The facade loads these entities by id, or all of them sorted by name, and copies
 * their fields into DTOs. A workflow's actions are not held on this entity; the facade fetches
 * them separately through the automation service.
 */
package com.company.product.services.util.expert.automation.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.expert.automation.core.ExpertAutomationConstants;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "ExpertAutomationWorkflow")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
@ToString
public class AutomationWorkflow implements Identifiable {

    /**
     * Field names kept as constants so that other code can name these properties without literal
     * strings.
     */
    public static final String TRIGGER_CONDITION_FIELD = "triggerCondition";
    public static final String ENABLED_FIELD = "enabled";

    /**
     * The database identity column assigns the id on insert, so it stays null until the entity is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Enabled", nullable = false)
    private Boolean enabled;

    /**
     * Stored as the constant's name, so renaming an enum constant leaves existing rows without a
     * matching value.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "TriggerCondition", nullable = false)
    private ExpertAutomationConstants.TRIGGER_CONDITION triggerCondition;

    @Basic
    @Column(name = "Description", nullable = true, columnDefinition = "TEXT")
    private String description;

    /**
     * Persisted through the named custom Hibernate type, not a default mapping; the updated field
     * below uses the same type.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;
}
