package com.company.product.services.msp.standalone.model;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.hibernate.annotations.Type;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The MSP console this standalone installation is linked to (at most one row): its address and
 * listening port, the MSP user and its (encrypted) password, the tenant this installation is at
 * the console, the MSP's contact details, and whether credentials or certificate changed since
 * the last connection.
 */
@Entity
@Table(name = "MSPInfo")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
@ToString(exclude = "password")
public class MSPInfo {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name")
    private String name;

    /**
     * The uuid of the tenant this installation is at the MSP console.
     */
    @Basic
    @Column(name = "Uuid")
    private String uuid;

    /**
     * The uuid the MSP console gave this standalone installation.
     */
    @Basic
    @Column(name = "StUuid")
    private String stUuid;

    @Basic
    @Column(name = "Host", nullable = false)
    private String host;

    @Basic
    @Column(name = "Port", nullable = false)
    private int port;

    @Basic
    @Column(name = "ListeningPort", nullable = false)
    private int listeningPort = -1;

    @Basic
    @Column(name = "Username")
    private String username;

    @Basic
    @Column(name = "Password", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String password;

    @Basic
    @Column(name = "ContactEmail")
    private String contactEmail;

    @Basic
    @Column(name = "ContactPhone")
    private String contactPhone;

    @Basic
    @Column(name = "Website")
    private String website;

    @Basic
    @Column(name = "UserCredentialChanged")
    private Boolean isUserCredentialChanged = false;

    @Basic
    @Column(name = "NewSslCertificateInstalled")
    private Boolean isNewSSLCertificateInstalled = false;
}
