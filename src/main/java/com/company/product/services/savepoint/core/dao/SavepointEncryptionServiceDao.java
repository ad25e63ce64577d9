/*
 * Looks up per-savepoint encryption data: a password reference, the backup, compression, hash,
 * salt and iv values, an existence check, and encrypted and password-available flags per backup
 * object. The first four methods run read-only, cacheable HQL on the SavepointEncryptionOptions
 * entity by savepointId. The last runs native SQL that joins savepoints to their options rows and
 * falls back to JSON metadata.
 */
package com.company.product.services.savepoint.core.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class SavepointEncryptionServiceDao {

   /**
    * Each method calls getCurrentSession, so callers need a bound current session, such as a
    * Spring transaction.
    */
   @Autowired
   protected SessionFactory sessionFactory;

   /**
    * Returns null when no row matches or passwordId is null; with several rows only the first is
    * used, and the query sets no ordering.
    */
   public Long getPasswordId(final Long savepointId) {
      final Query query = sessionFactory.getCurrentSession().createQuery(
            "SELECT passwordId FROM SavepointEncryptionOptions WHERE savepointId = :id")
            .setParameter("id", savepointId)
            .setReadOnly(true)
            .setCacheable(true);

      final List result = query.list();
      if (result.isEmpty() || result.get(0) == null) {
         return null;
      }

      return (Long) result.get(0);
   }

   /**
    * The row array is unpacked by position, so the SELECT order must match the record constructor
    * order; returns null when no row matches.
    */
   public SavepointEncryptionInfo getSavepointEncryptionInfo(final Long savepointId) {
      final Query query = sessionFactory.getCurrentSession().createQuery(
            "SELECT backupId, compressionFlag, hash, salt, iv FROM SavepointEncryptionOptions WHERE savepointId = :id")
            .setParameter("id", savepointId)
            .setReadOnly(true)
            .setCacheable(true);
      
      final List result = query.list();
      if (result.isEmpty()) {
         return null;
      }

      final Object[] o = (Object[]) result.get(0);
      return new SavepointEncryptionInfo((String) o[0], (Integer) o[1], (String) o[2], (String) o[3], (String) o[4]);
   }

   /**
    * Null or empty input returns an empty map without querying, which keeps an empty IN list out
    * of the query. Ids without a row are absent from the map, and if one id has several rows the
    * last one iterated wins.
    */
   public Map<Long, SavepointEncryptionInfo> getSavepointEncryptionInfos(final Collection<Long> savepointIds) {
      final Map<Long, SavepointEncryptionInfo> result = new HashMap<>();
      if (savepointIds == null || savepointIds.isEmpty()) {
         return result;
      }

      final Query query = sessionFactory.getCurrentSession().createQuery(
            "SELECT savepointId, backupId, compressionFlag, hash, salt, iv FROM SavepointEncryptionOptions WHERE savepointId IN (:ids)")
            .setParameterList("ids", savepointIds)
            .setReadOnly(true)
            .setCacheable(true);

      for (Object raw : query.list()) {
         final Object[] o = (Object[]) raw;
         result.put((Long) o[0],
               new SavepointEncryptionInfo((String) o[1], (Integer) o[2], (String) o[3], (String) o[4], (String) o[5]));
      }
      return result;
   }

   /**
    * Any number of matching rows gives true; SELECT 1 loads no columns.
    */
   public boolean hasSavepointEncryptionInfo(final Long savepointId) {
      final Query query = sessionFactory.getCurrentSession().createQuery(
            "SELECT 1 FROM SavepointEncryptionOptions WHERE savepointId = :id")
            .setParameter("id", savepointId)
            .setReadOnly(true)
            .setCacheable(true);

      final List result = query.list();
      return !result.isEmpty();
   }

   /**
    * Returns one entry per joined savepoint row, so a backup object with three savepoints yields
    * three entries; null or empty input returns an empty list without querying.
    */
   public List<EncryptionFlags> getEncryptionFlagsByBackupObjectIds(final Collection<Long> backupObjectIds) {
      final List<EncryptionFlags> result = new ArrayList<>();
      if (backupObjectIds == null || backupObjectIds.isEmpty()) {
         return result;
      }

      // With an options row, its salt and iv decide is_encrypted, and pwd_avail equals it. Without
      // one, the metadata backupEncryptionInfo salt and iv decide is_encrypted, and pwd_avail is
      // always false: with metadata salt set it is true AND NOT true = false. Metadata is cast to
      // jsonb only if its first character, after trimming the listed leading characters, is
      // chr(123); otherwise md is null.
      final String sql =
            "WITH base AS ("
                  + "  SELECT s.backupobjectsavepointid AS bo_id, s.created, "
                  + "        (o.savepointid IS NOT NULL) AS has_opt, "
                  + "        (o.salt IS NOT NULL OR o.iv IS NOT NULL) AS opt_enc, "
                  + "        CASE WHEN s.metadata IS NOT NULL "
                  + "                  AND left(ltrim(s.metadata, ' ' || chr(9) || chr(10) || chr(13)), 1) = chr(123) "
                  + "             THEN CAST(s.metadata AS jsonb) END AS md"
                  + "  FROM savepoints s"
                  + "  LEFT JOIN savepointencryptionoptions o ON o.savepointid = s.id"
                  + "  WHERE s.backupobjectsavepointid IN (:ids)"
                  + "), m AS ("
                  + "  SELECT bo_id, created, has_opt, opt_enc, "
                  + "        md->'backupEncryptionInfo'->>'salt' AS bei_salt, "
                  + "        md->'backupEncryptionInfo'->>'iv'   AS bei_iv"
                  + "  FROM base"
                  + ") "
                  + "SELECT bo_id, created, "
                  + " (CASE WHEN has_opt THEN opt_enc ELSE (bei_salt IS NOT NULL OR bei_iv IS NOT NULL) END) AS is_encrypted, "
                  + " ((CASE WHEN has_opt THEN opt_enc ELSE (bei_salt IS NOT NULL OR bei_iv IS NOT NULL) END) "
                  + "    AND NOT ((NOT has_opt) AND (bei_salt IS NOT NULL OR bei_iv IS NOT NULL))"
                  + ") AS pwd_avail "
                  + "FROM m";

      final List<Object[]> rows = sessionFactory.getCurrentSession()
            .createNativeQuery(sql)
            .setParameterList("ids", backupObjectIds)
            .setReadOnly(true)
            .list();

      for (Object[] r : rows) {
         final Long boId = ((Number) r[0]).longValue();
         final Long created = r[1] == null ? null : ((Number) r[1]).longValue();
         // Boolean.TRUE.equals turns a null or non-Boolean column into false instead of failing on
         // unboxing.
         result.add(new EncryptionFlags(boId, created, Boolean.TRUE.equals(r[2]), Boolean.TRUE.equals(r[3])));
      }

      return result;
   }

   /**
    * <p> Encryption info wrapper. </p>
    *
    */
   public record SavepointEncryptionInfo(String backupId, Integer compressionFlag, String hash, String salt, String iv) {
   }

   /**
    * <p> Savepoint encryption flags. </p>
    *
    */
   public record EncryptionFlags(Long backupObjectId, Long created, boolean encrypted, boolean passwordAvailable) {
   }
}
