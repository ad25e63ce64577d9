/*
 * JPA entity holding one savepoint's encryption parameters in SavepointEncryptionOptions:
 * savepoint id, password reference, salt, IV, hash, compression flag, backup id and added and
 * updated times. Salt, IV and hash go through a custom EncryptedString Hibernate type, and the
 * timestamps through another custom type. As a result, the HQL projections in
 * SavepointEncryptionServiceDao receive the converted values. The uuid serves as both identifier
 * and name for the Identifiable interfaces, and all setters return this for chaining.
 */
package com.company.product.services.savepoint.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;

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
@Table(name = "SavepointEncryptionOptions")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class SavepointEncryptionOptions implements Identifiable, IdentifiableUuid {

   /**
    * Holds the savepointId property name for queries by property; renaming the field requires
    * changing this constant.
    */
   public static final String FIELD_SAVEPOINT_ID = "savepointId";

   @Id
   @GeneratedValue(strategy = GenerationType.IDENTITY)
   @Column(name = "Id")
   private Long id;

   /**
    * The mapping allows null, so an options row may have no savepoint link; such rows never match
    * the lookups by savepointId, since SQL equality with null is never true.
    */
   @Basic
   @Column(name = "SavepointId", nullable = true)
   private Long savepointId;

   /**
    * Read on its own by SavepointEncryptionServiceDao.getPasswordId, which returns null when this
    * is unset.
    */
   @Basic
   @Column(name = "PasswordEncryptionId")
   private Long passwordId;

   @Basic
   @Column(name = "Uuid", nullable = false)
   private String uuid;

   /**
    * The native flag query in the DAO checks the raw Salt and IV columns for null, bypassing this
    * type, while its HQL lookups get the converted string.
    */
   @Basic
   @Column(name = "Salt", nullable = false)
   @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
   private String salt;

   @Basic
   @Column(name = "IV", nullable = false)
   @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
   private String iv;

   @Basic
   @Column(name = "Hash", nullable = false)
   @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
   private String hash;

   /**
    * No nullable constraint is declared; the DAO casts this to Integer, so null passes through to
    * SavepointEncryptionInfo.
    */
   @Basic
   @Column(name = "CompressionFlag")
   private Integer compressionFlag;

   @Basic
   @Column(name = "BackupId")
   private String backupId;

   /**
    * Added and Updated are filled only through their setters; nothing in this entity sets them
    * automatically.
    */
   @Column(name = "Added")
   @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
   private DateTime added;

   @Column(name = "Updated")
   @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
   private DateTime updated;


   @Override
   public Long getId() {
      return id;
   }

   public SavepointEncryptionOptions setId(final Long id) {
      this.id = id;
      return this;
   }

   /**
    * The name is the uuid, so the Identifiable and IdentifiableUuid views report the same value.
    */
   @Override
   public String getName() {
      return uuid;
   }

   @Override
   public String getUuid() {
      return uuid;
   }

   public SavepointEncryptionOptions setUuid(final String uuid) {
      this.uuid = uuid;
      return this;
   }

   public Long getSavepointId() {
      return savepointId;
   }

   public SavepointEncryptionOptions setSavepointId(final Long savepointId) {
      this.savepointId = savepointId;
      return this;
   }

   public Long getPasswordId() {
      return passwordId;
   }

   public SavepointEncryptionOptions setPasswordId(final Long passwordId) {
      this.passwordId = passwordId;
      return this;
   }

   public String getSalt() {
      return salt;
   }

   public SavepointEncryptionOptions setSalt(final String salt) {
      this.salt = salt;
      return this;
   }

   public String getIv() {
      return iv;
   }

   public SavepointEncryptionOptions setIv(final String iv) {
      this.iv = iv;
      return this;
   }

   public String getHash() {
      return hash;
   }

   public SavepointEncryptionOptions setHash(final String hash) {
      this.hash = hash;
      return this;
   }

   public Integer getCompressionFlag() {
      return compressionFlag;
   }

   public SavepointEncryptionOptions setCompressionFlag(final Integer compressionFlag) {
      this.compressionFlag = compressionFlag;
      return this;
   }

   public String getBackupId() {
      return backupId;
   }

   public SavepointEncryptionOptions setBackupId(final String backupId) {
      this.backupId = backupId;
      return this;
   }

   public DateTime getAdded() {
      return added;
   }

   public SavepointEncryptionOptions setAdded(final DateTime added) {
      this.added = added;
      return this;
   }

   public DateTime getUpdated() {
      return updated;
   }

   public SavepointEncryptionOptions setUpdated(final DateTime updated) {
      this.updated = updated;
      return this;
   }
}
