/*
 * Persists state alerts in the StateAlerts table, each with an error code, a title and a
 * description, using Hibernate's read-write second-level cache. Both the constructor and
 * setDescription cut the description to MAX_DESCRIPTION_LENGTH characters, while the title is
 * stored as given. The setters return this so calls can be chained.
 */
package com.company.product.services.core.state;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "StateAlerts")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Alert {

    /**
     * 2047 characters keeps a truncated description within the 2048-wide column.
     */
    public static final int MAX_DESCRIPTION_LENGTH = 2047;

    /**
     * Filled in by the database's identity column, so it stays null until the entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "ErrorCode", nullable = false)
    private Long errorCode;

    @Basic
    @Column(name = "Title", nullable = true, columnDefinition = "VARCHAR(1024) NOT NULL DEFAULT ''")
    private String title;

    @Basic
    @Column(name = "Description", nullable = true, columnDefinition = "VARCHAR(2048) NOT NULL DEFAULT ''")
    private String description;

    public Alert() { }

    public Alert(final Long errorCode, final String title, final String description) {
        this.errorCode = errorCode;
        this.title = title;
        // StringUtils.left returns null for null input and the whole string when it is shorter.
        // For example, a 3000-character description keeps only its first 2047 characters.
        this.description = StringUtils.left(description, MAX_DESCRIPTION_LENGTH);
    }

    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public Long getErrorCode() {
        return errorCode;
    }

    public Alert setErrorCode(final Long errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public Alert setTitle(final String title) {
        this.title = title;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public Alert setDescription(final String description) {
        this.description = StringUtils.left(description, MAX_DESCRIPTION_LENGTH);
        return this;
    }

    /**
     * Copies everything except id, so persisting the copy inserts a new row. The description is
     * already within the limit, so truncating it again changes nothing.
     */
    public Alert cloneInstance() {
        return new Alert().
                setErrorCode(this.getErrorCode()).
                setTitle(this.getTitle()).
                setDescription(this.getDescription());
    }

    @Override
    public String toString() {
        // Prints the full description, which can be up to 2047 characters.
        return "Alert{" +
                "id=" + id +
                ", errorCode=" + errorCode +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                '}';
    }
}
