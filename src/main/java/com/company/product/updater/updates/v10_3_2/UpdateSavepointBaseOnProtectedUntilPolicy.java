/*
 * Finds VM-backup backup objects that no job object targets and switches their savepoints from job
 * retention to a keep-forever protectedPolicy. A LEFT JOIN query collects the unmatched backup
 * object IDs into a list, the list is joined into an IN clause for one bulk UPDATE, and the IDs
 * are logged with the number of savepoints changed. When no backup object qualifies the UPDATE is
 * skipped and the log reports a count of zero.
 */
package com.company.product.updater.updates.v10_3_2;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.updater.updates.core.AbstractCustomTaskChange;
import com.ibm.icu.text.MessageFormat;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

public class UpdateSavepointBaseOnProtectedUntilPolicy extends AbstractCustomTaskChange {
    @Override
    public void execute(final Database database) throws CustomChangeException {
        try {
            log("Starts...(please wait, it may take long time)");
            final Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

            // iterate all backup objects which are from VM backup
            // check for job object mapped to the backup object, if no job object, then we need find all savepoint info, and
            // update using savepoint.protectedPolicy.
            HasTypeId boTypeInfo = InventoryTypeService.getTypeInfo(BackupObject.class).getType();
            // A job object points at a backup object through TARGETVID, built from the
            // BackupObject type identifier, a hyphen and the ID, so an unmatched backup object
            // leaves jo.ID null; sourceType is compared with the ordinal of VM_BACKUP, so the
            // filter follows the enum's declaration order.
            String boWithoutJobSql = "SELECT bo.ID FROM BACKUPOBJECTS as bo LEFT JOIN JOBOBJECTS as jo on jo.TARGETVID = CONCAT('"+ boTypeInfo +"-', bo.ID) "+
                    "WHERE sourceType = "+ BackupObject.SOURCE_TYPE.VM_BACKUP.ordinal() +" AND jo.ID IS NULL GROUP BY bo.ID";
            List<Long> nonJobBoList = new ArrayList<>();
            try (CallableStatement select = conn.prepareCall(boWithoutJobSql)) {
                boolean hasResult = select.execute();
                final ResultSet rs = select.getResultSet();
                if (hasResult && rs != null) {
                    while (rs.next()) {
                        nonJobBoList.add(rs.getLong(1));
                    }
                }
            }

            int spUpdatedCount = 0;
            // The guard keeps an empty list from producing "IN ()", which is not valid SQL.
            if (nonJobBoList.size() > 0) {
                // if there are non job backup object ids, get a list such as "1824,1823,1822"
                String boListStr = nonJobBoList.stream().map(String::valueOf).collect(Collectors.joining(","));
                // update savepoint to keep forever protectedPolicy, and turn off useJobRetention
                String updateSql = MessageFormat.format("update Savepoints set protectedPolicy={0}, useJobRetention={1} where " +
                                                       "(protectedPolicy is null OR protectedPolicy={2}) AND backupObjectSavepointId IN ({3})",
                                                       wrapValue(1),
                                                       wrapValue(false),
                                                       wrapValue(0),
                                                       boListStr);

                // Only savepoints whose protectedPolicy is null or 0 are touched, so a savepoint
                // already holding another policy keeps it; executeUpdate returns the number of
                // rows changed, which becomes the logged count.
                try (CallableStatement update = conn.prepareCall(updateSql)) {
                    spUpdatedCount = update.executeUpdate();
                } catch (Exception e) {
                    throw new CustomChangeException(e);
                }
            }

            // ICU MessageFormat formats numeric arguments with the locale's grouping, so a count
            // of 1234 may print as "1,234"; the ID list prints through its toString, e.g. "[1824,
            // 1823]".
            log(MessageFormat.format("Updated savepoints that used job retention to keep forever (database scope). SP updated count: {0}, " +
                                     "BO (non job) count: {1}, BO (non job) id={2}",
                                     spUpdatedCount,
                                     nonJobBoList.size(),
                                     nonJobBoList));
        }
        catch (Exception e) {
            // A CustomChangeException thrown by the bulk update is also caught here and wrapped a
            // second time after the message is logged.
            log("Failed " + e.getMessage());
            throw new CustomChangeException(e);
        }
    }
}
