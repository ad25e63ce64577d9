package com.company.product.services.indexing.core;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Bulk deletes and totals over the file index rows (FileIndexingSavepoints and their
 * FileIndexingDiskVolumeInfo rows). Every method uses the current Hibernate session, so it must
 * run inside a transaction. Deletes return the number of rows removed.
 */
@Repository
public class FileIndexingDao {

    @Autowired
    protected SessionFactory sessionFactory;

    private Session session() {
        return sessionFactory.getCurrentSession();
    }

    /**
     * Disk volume rows of one indexed savepoint.
     */
    public int deleteDiskVolumeInfos(long fileIndexingSavepointId) {
        return session()
                .createQuery("DELETE FROM FileIndexingDiskVolumeInfo d WHERE d.fileIndexingSavepoint.id = :id")
                .setParameter("id", fileIndexingSavepointId)
                .executeUpdate();
    }

    public int deleteFileIndexingSavepoint(long fileIndexingSavepointId) {
        return session()
                .createQuery("DELETE FROM FileIndexingSavepoint s WHERE s.id = :id")
                .setParameter("id", fileIndexingSavepointId)
                .executeUpdate();
    }

    /**
     * Disk volume rows of every indexed savepoint of the repository.
     */
    @SuppressWarnings("unchecked")
    public int deleteDiskVolumeInfos(String backupRepositoryUuid) {
        List<Long> ids = session()
                .createQuery("SELECT s.id FROM FileIndexingSavepoint s WHERE s.backupRepositoryUuid = :uuid")
                .setParameter("uuid", backupRepositoryUuid)
                .list();
        if (ids.isEmpty()) {
            return 0;
        }
        return session()
                .createQuery("DELETE FROM FileIndexingDiskVolumeInfo d WHERE d.fileIndexingSavepoint.id IN (:ids)")
                .setParameterList("ids", ids)
                .executeUpdate();
    }

    public int deleteFileIndexingSavepoint(String backupRepositoryUuid) {
        return session()
                .createQuery("DELETE FROM FileIndexingSavepoint s WHERE s.backupRepositoryUuid = :uuid")
                .setParameter("uuid", backupRepositoryUuid)
                .executeUpdate();
    }

    /**
     * Total size in bytes of all index archives (sum of the indexed savepoints' sizes).
     */
    public long getFileIndexingDataSizeBytes() {
        Object sum = session()
                .createQuery("SELECT SUM(s.size) FROM FileIndexingSavepoint s")
                .uniqueResult();
        return sum == null ? 0L : ((Number) sum).longValue();
    }
}
