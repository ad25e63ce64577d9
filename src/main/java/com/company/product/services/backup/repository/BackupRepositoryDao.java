/*
 * Reads backup repository data through the Hibernate session already bound to the calling context
 * and never writes. One query returns id and name pairs for repositories whose state info has an
 * import approval pending. The other looks up the data storage type of a single repository by its
 * id.
 */
package com.company.product.services.backup.repository;

import com.company.product.services.backup.repository.model.BackupRepository;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class BackupRepositoryDao {
    @Autowired
    protected SessionFactory sessionFactory;

    public List<Object[]> getImportApprovalPendingIdsAndNames() {
        String hql = "SELECT br.id, br.name FROM BackupRepository br WHERE br.stateInfo.importApprovalPending = true";
        // The query is read-only and not cacheable, so each call reads current rows from the
        // database instead of the query cache.
        Query<Object[]> query = sessionFactory.getCurrentSession().createQuery(hql)
                .setReadOnly(true).setCacheable(false);
        List<Object[]> list = query.list();
        // Callers always get a list, and it is empty rather than null when nothing matches.
        return list == null ? new ArrayList<>() : list;
    }

    public BackupRepository.DATA_STORAGE_TYPE getBackupRepositoryDataStorageType(Long backupRepositoryId) {
        Query<BackupRepository.DATA_STORAGE_TYPE> query = sessionFactory.getCurrentSession().createQuery(
                "SELECT dataStorageType FROM BackupRepository WHERE id = :id"
        ).setParameter("id", backupRepositoryId);
        List<BackupRepository.DATA_STORAGE_TYPE> result = query.list();
        // Returns the first matching value, or null when no repository has that id.
        return result != null && !result.isEmpty() ? result.iterator().next() : null;
    }
}
