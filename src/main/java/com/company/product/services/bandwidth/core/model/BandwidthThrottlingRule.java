/*
 * Maps one bandwidth throttling rule to a JPA entity with field access and a read-write
 * second-level cache. It holds the rule's name, its type (global or per job), a limit number and
 * unit, a state, an optional schedule string and a set of target ids kept in a separate table.
 * Setters other than setId return the rule, so calls can be chained. getSchedule parses the stored
 * string on each call, and getBandwidthLimitInBytes combines number and unit into one
 * bit-per-second figure.
 */
package com.company.product.services.bandwidth.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.util.ScheduleUtils;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Table;

import java.util.Set;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "BandwidthThrottlingRules")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class BandwidthThrottlingRule implements Identifiable {
    /**
     * String constants equal to the names of the type and state fields below.
     */
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_STATE = "state";

    public enum STATE {
        ACTIVE ,
        WAITING_ON_SCHEDULE ,
        DISABLED
    }
    /**
     * Stored by ordinal: GLOBAL = 0, PERJOB = 1; the facade's type filter maps integers with these
     * values.
     */
    public enum TYPE {
        GLOBAL ,
        PERJOB
    }
    /**
     * Each unit carries a display label, and getBandwidthLimitInBytes treats only GBITPS as the
     * larger multiplier.
     */
    public enum LIMIT_UNIT {
        MBITPS ("Mbit/s") ,
        GBITPS ("Gbit/s")
        ;

        private String value;
        LIMIT_UNIT(String value){
           this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Assigned by the database identity column on insert, so it stays null on a rule that has not
     * been persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;
    @Basic
    @Column(name = "Name", nullable = false)
    private String name;
    /**
     * Added and Updated are written through the named custom Hibernate type rather than a default
     * temporal mapping.
     */
    @Column ( name = "Added")
    @Type (type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;
    @Column ( name = "Updated")
    @Type (type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;
    @Column ( name = "Type" ,  nullable = false)
    private TYPE type;
    /**
     * The column allows null, but getBandwidthLimitInBytes unboxes this value, so a rule without a
     * number cannot yield a limit.
     */
    @Basic
    @Column(name = "LimitNumber" , nullable = true)
    private Integer limitNumber;
    @Column ( name = "LimitUnit" ,  nullable = true)
    private LIMIT_UNIT limitUnit;
    @Basic
    @Column ( name = "State" ,  nullable = false)
    private STATE state;
    /**
     * Kept as raw text; getSchedule turns it into a Schedule with the daily-string parser, so only
     * text in that format reads back.
     */
    @Basic
    @Column(name = "Schedule", nullable = true)
    private String schedule;

    /**
     * One row per target in BandwidthThrottlingTargets, keyed by RuleId; since it is a Set,
     * duplicate target ids collapse into one.
     */
    @ElementCollection
    @CollectionTable(name = "BandwidthThrottlingTargets", joinColumns = @JoinColumn(name = "RuleId"))
    @Column(name = "TargetVid")
    private Set<String> targetVids;


    /**
     * A public no-argument constructor is needed so JPA can instantiate the entity when loading
     * rows.
     */
    public BandwidthThrottlingRule ( ) {

    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public DateTime getAdded() {
        return this.added;
    }
    public BandwidthThrottlingRule setAdded(DateTime added) {
        this.added = added;
        return this;
    }
    public DateTime getUpdated() {
        return this.updated;
    }

    public BandwidthThrottlingRule setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public TYPE getType() {
        return type;
    }
    public BandwidthThrottlingRule setType(TYPE type) {
        this.type = type;
        return this;
    }
    @Override
    public String getName() {
        return name;
    }
    public BandwidthThrottlingRule setName(String name) {
        this.name = name;
        return this;
    }
    public Integer getLimitNumber() {
        return limitNumber;
    }
    public BandwidthThrottlingRule setLimitNumber(Integer limitNumber) {
        this.limitNumber = limitNumber;
        return this;
    }
    public LIMIT_UNIT getLimitUnit() {
        return limitUnit;
    }
    public BandwidthThrottlingRule setLimitUnit(LIMIT_UNIT limitUnit) {
        this.limitUnit = limitUnit;
        return this;
    }
    public STATE getState() {
        return state;
    }
    public BandwidthThrottlingRule setState(STATE state) {
        this.state = state;
        return this;
    }

    /**
     * Takes the raw string, while getSchedule returns a parsed Schedule, so the two are not
     * symmetric.
     */
    public BandwidthThrottlingRule setSchedule(String schedule) {
        this.schedule = schedule;
        return this;
    }
    /**
     * Parses anew on each call and returns null when no schedule string is stored.
     */
    public Schedule getSchedule() {
        return schedule != null ? ScheduleUtils.fromDailyScheduleString(schedule) : null;
    }

    /**
     * limitNumber must be non-null, or unboxing throws NullPointerException. The long multiplier
     * keeps the product out of int range: 5 Mbit/s gives 5_000_000, and the save limit of 1023998976
     * Gbit/s gives about 1.02e18. A null unit is read as Mbit/s. Despite the name, the value is in
     * bit/s, the unit of the allocator's 1 Mbit/s chunks.
     */
    public Long getBandwidthLimitInBytes() {
        return this.limitNumber * (this.limitUnit == LIMIT_UNIT.GBITPS ? 1_000_000_000L : 1_000_000L);
    }

    public Set<String> getTargetVids() {
        return targetVids;
    }

    public BandwidthThrottlingRule setTargetVids(Set<String> targetVids) {
        this.targetVids = targetVids;
        return this;
    }
}
