/*
 * Persists one check-condition step of a site recovery scenario as a JPA entity: a condition, made
 * of its type plus optional resource, identification, endpoint and address fields, and the action
 * to take when it turns out true and when it turns out false. The entity uses field access and has
 * no validation, so the fluent setters, each returning this, only store values and run no
 * cross-field checks. The database identity column assigns the id on insert. Only the condition
 * type must be set before persisting; every other mapped column accepts null.
 */
package com.company.product.services.job.management.core.model;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * This is the representation of Site Recovery Scenario Check job.
 *
 */

@Entity
@Table(name = "SiteRecoveryCheckConditionActionDetails")
@Access(AccessType.FIELD)
public class SiteRecoveryCheckConditionActionDetails {

    public enum CONDITION_TYPE {
        RESOURCE_EXISTS, RESOURCE_RUNNING, IP_HOSTNAME_REACHABLE
    }

    public enum RESOURCE_TYPE {
        VMWARE_VM, HYPERV_VM, EC2_INSTANCE
    }

    public enum IDENTIFICATION_METHOD {
        NAME, ID, TAG
    }

    public enum IDENTIFICATION_METHOD_OPTIONS {
        EQUALS, CONTAINS, STARTS_WITH, ENDS_WITH
    }

    public enum SOURCE_ENDPOINT {
        DIRECTOR, TRANSPORTER
    }

    /**
     * Both the true outcome column and the false outcome column use this enum, so changing it
     * changes both branches of every stored condition.
     */
    public enum ACTION_TYPE {
        CONTINUE, STOP_AND_FAIL, END_SUCCESSFULLY, GO_TO_ANOTHER_ACTION
    }

    /**
     * The id of this object
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    // Condition

    @Basic
    @Column(name = "ConditionType", nullable = false)
    private CONDITION_TYPE conditionType;

    /**
     * Nullable, as is every condition field after conditionType. Any mix of the following
     * condition fields may be left unset, and nothing in this class ties them to a particular
     * condition type.
     */
    @Basic
    @Column(name = "ResourceType", nullable = true)
    private RESOURCE_TYPE resourceType;

    @Basic
    @Column(name = "IdentificationMethod", nullable = true)
    private IDENTIFICATION_METHOD identificationMethod;

    /**
     * Stored separately from identificationMethod, and the entity does not check that the two are
     * set together.
     */
    @Basic
    @Column(name = "IdentificationMethodOption", nullable = true)
    private IDENTIFICATION_METHOD_OPTIONS identificationMethodOption;

    // The value used to find the matching resources, compared according to the identification method option
    @Basic
    @Column(name = "SearchString", nullable = true)
    private String searchString;

    @Basic
    @Column(name = "SourceEndpoint", nullable = true)
    private SOURCE_ENDPOINT sourceEndpoint;

    /**
     * A plain numeric column with no relationship mapping, so JPA neither loads nor validates any
     * other record through it.
     */
    @Basic
    @Column(name = "TransporterId", nullable = true)
    private Long transporterId;

    @Basic
    @Column(name = "IpHostname", nullable = true)
    private String ipHostname;

    // If Condition returns true
    @Basic
    @Column(name = "ActionIfTrueType")
    private ACTION_TYPE actionIfTrueType;

    /**
     * A free string with no relationship mapping. Nothing in this class checks it against
     * actionIfTrueType or resolves it to another record.
     */
    @Basic
    @Column(name = "ActionIfTrueTargetActionUuid", nullable = true)
    private String actionIfTrueTargetActionUuid;

    // If Condition returns false
    @Basic
    @Column(name = "ActionIfFalseType")
    private ACTION_TYPE actionIfFalseType;

    /**
     * The false-branch counterpart of actionIfTrueTargetActionUuid, and just as unchecked.
     */
    @Basic
    @Column(name = "ActionIfFalseTargetActionUuid", nullable = true)
    private String actionIfFalseTargetActionUuid;

    public Long getId() {
        return id;
    }

    /**
     * Returns this so that setters can be chained, for example new
     * SiteRecoveryCheckConditionActionDetails().setConditionType(...).setSearchString(...).
     */
    public SiteRecoveryCheckConditionActionDetails setId(Long id) {
        this.id = id;
        return this;
    }

    public CONDITION_TYPE getConditionType() {
        return conditionType;
    }

    public SiteRecoveryCheckConditionActionDetails setConditionType(CONDITION_TYPE conditionType) {
        this.conditionType = conditionType;
        return this;
    }

    public RESOURCE_TYPE getResourceType() {
        return resourceType;
    }

    public SiteRecoveryCheckConditionActionDetails setResourceType(RESOURCE_TYPE resourceType) {
        this.resourceType = resourceType;
        return this;
    }

    public IDENTIFICATION_METHOD getIdentificationMethod() {
        return identificationMethod;
    }

    public SiteRecoveryCheckConditionActionDetails setIdentificationMethod(IDENTIFICATION_METHOD identificationMethod) {
        this.identificationMethod = identificationMethod;
        return this;
    }

    public IDENTIFICATION_METHOD_OPTIONS getIdentificationMethodOption() {
        return identificationMethodOption;
    }

    public SiteRecoveryCheckConditionActionDetails setIdentificationMethodOption(IDENTIFICATION_METHOD_OPTIONS identificationMethodOption) {
        this.identificationMethodOption = identificationMethodOption;
        return this;
    }

    public String getSearchString() {
        return searchString;
    }

    public SiteRecoveryCheckConditionActionDetails setSearchString(String searchString) {
        this.searchString = searchString;
        return this;
    }

    public SOURCE_ENDPOINT getSourceEndpoint() {
        return sourceEndpoint;
    }

    public SiteRecoveryCheckConditionActionDetails setSourceEndpoint(SOURCE_ENDPOINT sourceEndpoint) {
        this.sourceEndpoint = sourceEndpoint;
        return this;
    }

    public Long getTransporterId() {
        return transporterId;
    }

    public SiteRecoveryCheckConditionActionDetails setTransporterId(Long transporterId) {
        this.transporterId = transporterId;
        return this;
    }

    public String getIpHostname() {
        return ipHostname;
    }

    public SiteRecoveryCheckConditionActionDetails setIpHostname(String ipHostname) {
        this.ipHostname = ipHostname;
        return this;
    }

    public ACTION_TYPE getActionIfTrueType() {
        return actionIfTrueType;
    }

    /**
     * Nothing links this value to the condition type. If it is never set, the column stays null,
     * because the column is not declared non-null.
     */
    public SiteRecoveryCheckConditionActionDetails setActionIfTrueType(ACTION_TYPE actionIfTrueType) {
        this.actionIfTrueType = actionIfTrueType;
        return this;
    }

    public String getActionIfTrueTargetActionUuid() {
        return actionIfTrueTargetActionUuid;
    }

    public SiteRecoveryCheckConditionActionDetails setActionIfTrueTargetActionUuid(String actionIfTrueTargetActionUuid) {
        this.actionIfTrueTargetActionUuid = actionIfTrueTargetActionUuid;
        return this;
    }

    public ACTION_TYPE getActionIfFalseType() {
        return actionIfFalseType;
    }

    public SiteRecoveryCheckConditionActionDetails setActionIfFalseType(ACTION_TYPE actionIfFalseType) {
        this.actionIfFalseType = actionIfFalseType;
        return this;
    }

    public String getActionIfFalseTargetActionUuid() {
        return actionIfFalseTargetActionUuid;
    }

    public SiteRecoveryCheckConditionActionDetails setActionIfFalseTargetActionUuid(String actionIfFalseTargetActionUuid) {
        this.actionIfFalseTargetActionUuid = actionIfFalseTargetActionUuid;
        return this;
    }

    @Override
    public String toString() {
        // Prints every field on its own line, enums as their constant names and unset fields as
        // the text null.
        return "SiteRecoveryCheckConditionActionDetails{\n" +
                " id=" + id +
                ",\n conditionType=" + conditionType +
                ",\n resourceType=" + resourceType +
                ",\n identificationMethod=" + identificationMethod +
                ",\n identificationMethodOption=" + identificationMethodOption +
                ",\n searchString=" + searchString +
                ",\n sourceEndpoint=" + sourceEndpoint +
                ",\n transporterId=" + transporterId +
                ",\n ipHostname=" + ipHostname +
                ",\n actionIfTrueType=" + actionIfTrueType +
                ",\n actionIfTrueTargetActionUuid=" + actionIfTrueTargetActionUuid +
                ",\n actionIfFalseType=" + actionIfFalseType +
                ",\n actionIfFalseTargetActionUuid=" + actionIfFalseTargetActionUuid +
                '}';
    }
}
