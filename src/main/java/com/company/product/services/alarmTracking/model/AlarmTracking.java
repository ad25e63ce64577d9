/*
 * AlarmTracking is a JPA entity, kept in the AlarmTracking table and in Hibernate's second-level
 * cache with a read-write strategy. Each row records one alarm of a TYPE against an item vid, with
 * an optional discovery item vid, an event id, an optional key and the time it was added. Its
 * setters return the instance so calls can be chained, and field access means JPA reads and writes
 * the fields directly, bypassing those setters.
 */
package com.company.product.services.alarmTracking.model;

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

@Entity
@Table(name = "AlarmTracking")
@Access( AccessType.FIELD )
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class AlarmTracking implements Identifiable {
    public enum TYPE {
        UNSUPPORTED_VERSION,
        COMPATIBILITY_VERSION,
    }

    public static final String COLUMN_ITEM_ID = "itemVid";  //NOSONAR
    public static final String COLUMN_DISCOVERY_ITEM_ID = "discoveryItemVid";
    public static final String COLUMN_TYPE = "type";

    public static final String COLUMN_TRACKING_KEY = "key";

    /**
     * Null until the entity is first persisted; the IDENTITY strategy lets the database assign the
     * value on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    @Basic
    @Column(name = "DiscoveryItemVid", nullable = true)
    private String discoveryItemVid;

    @Basic
    @Column(name = "ItemVid", nullable = false)
    private String itemVid;

    @Basic
    @Column(name = "EventId", nullable = false)
    private Long eventId;

    @Basic
    @Column(name = "Key", nullable = true)
    private String key;

    /**
     * date when alarm created
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    // constructor

    public AlarmTracking() {
    }

    /**
     * Sets only the type; itemVid and eventId are declared non-nullable columns, so they still
     * have to be set before the entity is persisted.
     */
    public AlarmTracking(TYPE type) {
        setType(type);
    }

    // interface methods

    @Override
    public Long getId() {
        return id;
    }

    /**
     * Identifiable's name is the item vid, so anything that shows an AlarmTracking by name shows
     * that vid.
     */
    @Override
    public String getName() {
        return getItemVid();
    }

    // getters/setters

    public AlarmTracking setId(Long id) {
        this.id = id;
        return this;
    }

    public TYPE getType() {
        return type;
    }

    public AlarmTracking setType(TYPE type) {
        this.type = type;
        return this;
    }

    public String getDiscoveryItemVid() {
        return discoveryItemVid;
    }

    public AlarmTracking setDiscoveryItemVid(String discoveryItemVid) {
        this.discoveryItemVid = discoveryItemVid;
        return this;
    }

    public String getItemVid() {
        return itemVid;
    }

    public AlarmTracking setItemVid(String itemVid) {
        this.itemVid = itemVid;
        return this;
    }

    public Long getEventId() {
        return eventId;
    }

    public AlarmTracking setEventId(Long eventId) {
        this.eventId = eventId;
        return this;
    }

    public String getKey() {
        return key;
    }

    public AlarmTracking setKey(String key) {
        this.key = key;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public AlarmTracking setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    @Override
    public String toString() {
        return "AlarmTracking {" +
                "id=" + id +
                ", discoveryItemVid='" + discoveryItemVid + '\'' +
                ", itemVid='" + itemVid + '\'' +
                ", eventId='" + eventId + '\'' +
                ", key='" + key + '\'' +
                ", added='" + added + '\'' +
                '}';
    }
}
