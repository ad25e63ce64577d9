/*
 * Maps one stored certificate record to the QueueCertificates table through JPA field access, with
 * Hibernate's read-write second-level cache enabled for the entity. Lombok generates a getter and
 * a chained setter for every field, so setters return the same instance and calls can be strung
 * together. The password column and both timestamps go through custom Hibernate types named by
 * class, and the four PEM and keystore payloads are binary LOBs loaded together with the row.
 * toString keeps the password and the binary payloads out of log output.
 */
package com.company.product.services.sslcertificate.queue.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.RenderingUtils;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "QueueCertificates")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class QueueCertificate implements Identifiable {

    /**
     * Equals the Java field name of enabled, so it can stand in for that attribute name where a
     * property name string is needed.
     */
    public static final String ENABLE = "enabled";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    @Getter
    @Setter
    @Accessors(chain = true)
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    @Getter
    @Setter
    @Accessors(chain = true)
    private String name;

    @Basic
    @Column(name = "Description")
    @Getter
    @Setter
    @Accessors(chain = true)
    private String description;

    /**
     * The column is nullable here, unlike name, enabled and queueCertificateType, so a certificate
     * row may carry no password.
     */
    @Basic
    @Column(name = "Password", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    @Getter
    @Setter
    @Accessors(chain = true)
    private String password;

    @Basic
    @Column(name = "Enabled", nullable = false)
    @Getter
    @Setter
    @Accessors(chain = true)
    private Boolean enabled;

    @Column(name = "Added")
    @Getter
    @Setter
    @Accessors(chain = true)
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Getter
    @Setter
    @Accessors(chain = true)
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "QueueCertificateType", nullable = false)
    @Getter
    @Setter
    @Accessors(chain = true)
    private QueueCertificateType queueCertificateType;

    /**
     * Eager fetch means every load of the entity reads all four byte arrays, each declared with a
     * length of 1000000.
     */
    @Lob
    @Basic(fetch = FetchType.EAGER)
    @Type(type = "binary")
    @Column(name = "CertificatePem", length = 1000000)
    @Getter
    @Setter
    @Accessors(chain = true)
    private byte[] certificatePem;

    @Lob
    @Basic(fetch = FetchType.EAGER)
    @Type(type = "binary")
    @Column(name = "PrivateKeyPem", length = 1000000)
    @Getter
    @Setter
    @Accessors(chain = true)
    private byte[] privateKeyPem;

    @Lob
    @Basic(fetch = FetchType.EAGER)
    @Type(type = "binary")
    @Column(name = "IntermediateCaPem", length = 1000000)
    @Getter
    @Setter
    @Accessors(chain = true)
    private byte[] intermediateCaPem;

    @Lob
    @Basic(fetch = FetchType.EAGER)
    @Type(type = "binary")
    @Column(name = "KeystoreData", length = 1000000)
    @Getter
    @Setter
    @Accessors(chain = true)
    private byte[] keystoreData;

    public enum QueueCertificateType {
        SELF_SIGNED, NEW_CERTIFICATE
    }

    @Override
    public String toString() {
        // The password is passed through RenderingUtils instead of being appended as is, and each
        // byte array is shown only by its size, so a 1200-byte certificate prints as [bytes:1200]
        // and a missing one prints as null.
        return "QueueCertificate{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", password='" + RenderingUtils.obfuscatePassword(password) + '\'' +
                ", enabled=" + enabled +
                ", added=" + added +
                ", updated=" + updated +
                ", queueCertificateType=" + queueCertificateType +
                ", certificatePem=" + (certificatePem != null ? "[bytes:" + certificatePem.length + "]" : null) +
                ", privateKeyPem=" + (privateKeyPem != null ? "[bytes:" + privateKeyPem.length + "]" : null) +
                ", intermediateCaPem=" + (intermediateCaPem != null ? "[bytes:" + intermediateCaPem.length + "]" : null) +
                ", keystoreData=" + (keystoreData != null ? "[bytes:" + keystoreData.length + "]" : null) +
                '}';
    }
}
