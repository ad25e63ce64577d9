/*
 * Persistent JPA entity for one network mapping: for a hypervisor type, it links a source network
 * vid to a target side and a test side, each described by a NETWORK_TYPE and an optional vid. The
 * persistence provider reads and writes the fields directly, and rows live in Hibernate's
 * second-level cache under read-write concurrency. Every setter returns the same instance, so a
 * mapping can be built or changed with one chained expression.
 */
package com.company.product.services.job.networkmapping.core.model;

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

@Entity
@Table(name = "NetworkMappings")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class NetworkMapping implements Identifiable {

    /**
     * Kind of network used on the target or test side; in the facade's search only NETWORK has its
     * name looked up from the vid, while ISOLATED_NETWORK and NOT_CONNECT are shown by localized
     * labels.
     */
    public enum NETWORK_TYPE {
        NETWORK,
        ISOLATED_NETWORK,
        NOT_CONNECT
    }

    /**
     * Each string equals the name of the matching field below; renaming a field without updating
     * its constant puts the two out of step.
     */
    public static final String FIELD_SOURCE_NETWORK_VID = "sourceNetworkVid";
    public static final String FIELD_TARGET_NETWORK_VID = "targetNetworkVid";
    public static final String FIELD_TEST_NETWORK_VID = "testNetworkVid";

    /**
     * The database assigns the key on insert (identity generation), so id stays null on an unsaved
     * instance unless setId is called.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Not-null column, like targetNetworkType, sourceNetworkVid and testNetworkType; persisting
     * without any of them fails on the database constraint.
     */
    @Basic
    @Column(name = "HvType", nullable = false)
    private CommonConstants.HvType hvType;

    @Basic
    @Column(name = "TargetNetworkType", nullable = false)
    private NetworkMapping.NETWORK_TYPE targetNetworkType;

    @Basic
    @Column(name = "SourceNetworkVid", nullable = false)
    private String sourceNetworkVid;

    /**
     * Nullable; the facade accepts a null target vid on save and skips the inventory lookup when
     * it is null.
     */
    @Basic
    @Column(name = "TargetNetworkVid")
    private String targetNetworkVid;

    /**
     * Stored through the named custom Hibernate type instead of a standard temporal mapping;
     * nothing in this class fills added or updated itself.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "TestNetworkType", nullable = false)
    private NetworkMapping.NETWORK_TYPE testNetworkType;

    /**
     * Nullable like the target vid; the facade's save does not validate it.
     */
    @Basic
    @Column(name = "TestNetworkVid")
    private String testNetworkVid;

    @Override
    public Long getId() {
        return id;
    }

    /**
     * The Identifiable name is just the id as text, so an unsaved mapping with a null id yields
     * the string "null".
     */
    @Override
    public String getName() {
        return String.valueOf(id);
    }

    public NetworkMapping setId(Long id) {
        this.id = id;
        return this;
    }

    public String getSourceNetworkVid() {
        return sourceNetworkVid;
    }

    public NetworkMapping setSourceNetworkVid(String sourceNetworkVid) {
        this.sourceNetworkVid = sourceNetworkVid;
        return this;
    }

    public String getTargetNetworkVid() {
        return targetNetworkVid;
    }

    public NetworkMapping setTargetNetworkVid(String targetNetworkVid) {
        this.targetNetworkVid = targetNetworkVid;
        return this;
    }

    public NetworkMapping.NETWORK_TYPE getTargetNetworkType() {
        return targetNetworkType;
    }

    public NetworkMapping setTargetNetworkType(NetworkMapping.NETWORK_TYPE targetNetworkType) {
        this.targetNetworkType = targetNetworkType;
        return this;
    }

    public NETWORK_TYPE getTestNetworkType() {
        return testNetworkType;
    }

    public NetworkMapping setTestNetworkType(NETWORK_TYPE testNetworkType) {
        this.testNetworkType = testNetworkType;
        return this;
    }

    public String getTestNetworkVid() {
        return testNetworkVid;
    }

    public NetworkMapping setTestNetworkVid(String testNetworkVid) {
        this.testNetworkVid = testNetworkVid;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public NetworkMapping setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public NetworkMapping setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public NetworkMapping setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    /**
     * Multi-line dump of every persisted field, one per line, for logs and debugging.
     */
    @Override
    public String toString() {
        return "NetworkMapping{" + "\n" +
                "id=" + id + ",\n" +
                " hvType=" + hvType + ",\n" +
                " targetNetworkType=" + targetNetworkType + ",\n" +
                " sourceNetworkVid='" + sourceNetworkVid + "'" + ",\n" +
                " targetNetworkVid='" + targetNetworkVid + "'" + ",\n" +
                " testNetworkType='" + testNetworkType + "'" + ",\n" +
                " testNetworkVid='" + testNetworkVid + "'" + ",\n" +
                " added=" + added + ",\n" +
                " updated=" + updated + "\n" +
                '}';
    }
}
