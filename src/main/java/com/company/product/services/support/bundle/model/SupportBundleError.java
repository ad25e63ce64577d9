/*
 * Stores one error entry of a support bundle in the SupportBundleErrors table. It holds no
 * reference back to its bundle, since the SupportBundleId foreign key is managed from the bundle's
 * error list. Text is cut to MAX_ERROR_LENGTH when set, to fit the column.
 */
package com.company.product.services.support.bundle.model;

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
@Table(name = "SupportBundleErrors")
@Access(value = AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
public class SupportBundleError {

    public enum TYPE {
        GENERIC, CALL_HOME_ERROR, EMAIL_NOT_CONFIGURED
    }

    /**
     * Matches the VARCHAR(4096) column definition of Text, so the two must change together.
     */
    public static final int MAX_ERROR_LENGTH = 4096;

    @Id
    @GeneratedValue(
            strategy = GenerationType.IDENTITY
    )
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    @Basic
    @Column(name = "Text", nullable = true, columnDefinition = "VARCHAR(4096)")
    private String text;

    public Long getId() {
        return id;
    }

    public SupportBundleError setId(Long id) {
        this.id = id;
        return this;
    }

    public TYPE getType() {
        return type;
    }

    public SupportBundleError setType(TYPE type) {
        this.type = type;

        return this;
    }

    public String getText() {
        return text;
    }

    /**
     * StringUtils.left keeps the first 4096 characters, so a 5000 character message is stored as
     * its first 4096; null stays null and shorter text is unchanged.
     */
    public SupportBundleError setText(String text) {
        this.text = StringUtils.left(text, MAX_ERROR_LENGTH);

        return this;
    }

    @Override
    public String toString() {
        return "SupportBundleError{" +
                "id='" + id + '\'' +
                ", type='" + type.name() + '\'' +
                ", text='" + text + '\'' +
                '}';
    }
}
