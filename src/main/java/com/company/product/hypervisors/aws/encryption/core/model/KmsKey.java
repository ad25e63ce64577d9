package com.company.product.hypervisors.aws.encryption.core.model;

import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An AWS KMS key the backup encryption passwords are protected with: the key id (or ARN, or
 * alias) as KMS knows it. The setting
 * "user.manage.kms.key" names the one in use by its id.
 */
@Getter
@Setter
@Accessors(chain = true)
@Entity
@Table(name = "aws_KmsKeys")
@Access(AccessType.FIELD)
public class KmsKey implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * The key id, ARN or alias passed to KMS.
     */
    @Column(name = "KmsKey", nullable = false)
    private String kmsKey;
}
