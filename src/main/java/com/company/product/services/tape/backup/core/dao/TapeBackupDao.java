/*
 * Counts what a tape cartridge holds using two native SQL queries run in the current Hibernate
 * session. The first query reads the savepoint ids recorded for the cartridge in TapeBackups. The
 * second reads the backup object savepoint ids that those savepoints reference. Because
 * getCurrentSession is used, the caller must run where a current session exists.
 */
package com.company.product.services.tape.backup.core.dao;

import java.util.List;

import lombok.Data;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class TapeBackupDao {

    @Autowired
    private SessionFactory sessionFactory;

    public ItemCountOnCartridge getItemCountOnCartridge(Long cartridgeId) {

        Query savepointQuery = sessionFactory.getCurrentSession().
                createNativeQuery("SELECT SavepointId FROM TapeBackups WHERE TapeCartridgeId = :cartridgeId")
                .setParameter("cartridgeId", cartridgeId);
        List savepointIdList = savepointQuery.list();
        // Returns zero counts early, so the second query never runs with an empty IN list.
        if (savepointIdList.isEmpty()) {
            return new ItemCountOnCartridge(0, 0);
        }
        // Distinct backup object savepoints among the savepoints stored on the cartridge
        Query query = sessionFactory.getCurrentSession().
                createNativeQuery("SELECT backupObjectSavepointId FROM Savepoints WHERE id IN :savepointIdList")
                .setParameter("savepointIdList", savepointIdList);
        List backupObjectSavepointIdList = query.list();

        // The savepoint count includes every TapeBackups row, while the IN query yields one row
        // per distinct savepoint. For example, ids [5,5,7] whose savepoints both point to backup
        // object savepoint 1 give (1, 3).
        return new ItemCountOnCartridge((int) backupObjectSavepointIdList.stream().distinct().count(), savepointIdList.size());
    }

    @Data
    public static class ItemCountOnCartridge {
        private final int backupObjectCount;
        private final int savepointCount;
    }
}
