/*
 * Persists one shell script step of an automation workflow: which interpreter to use, the script
 * path and optional arguments, the step's position in the workflow, and its added and updated
 * times.
 */
package com.company.product.services.util.expert.automation.core.action.shell.core.model;

import com.company.product.services.util.expert.automation.core.model.AutomationWorkflow;
import com.company.product.services.util.expert.automation.core.model.AutomationWorkflowAction;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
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
@Table(name = "ExpertAutomationRunShellScriptAction")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class RunShellScriptAction implements AutomationWorkflowAction {

    /**
     * Matches the name of the workflow field below.
     */
    public static final String WORKFLOW_FIELD = "workflow";

    public enum SCRIPT_INTERPRETER {
        NONE,
        BASH,
        SH,
        CMD,
        POWERSHELL
    }

    /**
     * Uses the database id as the name, which gives the text "null" before the action is first
     * saved.
     */
    @Override
    public String getName() {
        return String.valueOf(getId());
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "AutomationWorkflowId")
    private AutomationWorkflow workflow;

    /**
     * Position within the workflow; ExpertAutomationService sorts actions from all integrations by
     * this value, and the column cannot be null.
     */
    @Basic
    @Column(name = "Index", nullable = false)
    private Integer index;

    /**
     * Stored by constant name, so renaming a constant would no longer match rows already saved.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "ScriptInterpreter", nullable = false)
    private SCRIPT_INTERPRETER scriptInterpreter;

    @Basic
    @Column(name = "Path", nullable = false, columnDefinition = "TEXT")
    private String path;

    /**
     * The only nullable script field; path and interpreter are required.
     */
    @Basic
    @Column(name = "Arguments", nullable = true, columnDefinition = "TEXT")
    private String arguments;

    /**
     * Stored through the custom Hibernate type named here rather than a standard date column
     * mapping.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

}
