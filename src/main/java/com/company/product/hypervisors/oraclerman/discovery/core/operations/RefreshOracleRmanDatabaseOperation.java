/*
 * Reads one Oracle database through three scripts run on its host and stores the result in a
 * single write. discover runs a state query through RMAN, an info query through SQL*Plus and a
 * backup listing through RMAN. All three run against the stored database, or a new unsaved one.
 * Only a failed info query stops the read. The write fills the database from the item and the
 * info, and syncSavepoints matches the listed backups to stored savepoints by name. run starts
 * from a stored database, while the discovery item refresh calls discover directly.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.operations;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.call.RefreshOracleRmanDatabaseRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseGroup;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseSavepoint;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.discovery.core.services.OracleRmanDatabaseService;
import com.company.product.hypervisors.oraclerman.discovery.core.services.exception.OracleRmanDiscoveryServiceException;
import com.company.product.hypervisors.oraclerman.rman.OracleRmanExecuteScriptService;
import com.company.product.hypervisors.oraclerman.rman.call.ExecuteCommandRequest;
import com.company.product.hypervisors.oraclerman.rman.call.ExecuteCommandResponse;
import com.company.product.hypervisors.oraclerman.rman.dto.OracleRmanBackupInfo;
import com.company.product.hypervisors.oraclerman.rman.dto.OracleRmanDatabaseInfo;
import com.company.product.hypervisors.oraclerman.util.OracleRmanUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Reads an Oracle database through RMAN and SQL*Plus on its host and stores what it finds: the
 * database itself (state, name, version, size, time zone, group) and its backups made by the
 * product (savepoints, tagged NBR_). Used for the discovery item refresh and before a job.
 */
@Component("OracleRmanRefreshOracleRmanDatabaseOperation")
public class RefreshOracleRmanDatabaseOperation {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private OracleRmanExecuteScriptService executeScriptService;

    @Autowired
    private OracleRmanDatabaseService oracleRmanDatabaseService;

    /**
     * Refreshes the stored database of the request.
     */
    public void run(final RefreshOracleRmanDatabaseRequest request) throws OracleRmanDiscoveryServiceException {
        // The request's database only leads to its item. discover then looks the database up again
        // by that item.
        try {
            OracleRmanDatabase database = gr.reattach(request.getOracleRmanDatabase());
            OracleRmanDiscoveryItem di = gr.reattach(database.getDiscoveryItem());
            discover(di, null);
        } catch (OracleRmanDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new OracleRmanDiscoveryServiceException(t);
        }
    }

    /**
     * Reads the database of the discovery item and creates or updates its stored copy. Fails when
     * the scripts cannot run or the database refuses the login.
     */
    public OracleRmanDatabase discover(final OracleRmanDiscoveryItem di, final StopListener stopListener) throws Exception {
        // One timestamp covers the whole read: a new database's added time, its updated time, and
        // the added and updated times of its savepoints.
        final DateTime now = DatetimeUtils.getCurrentDatetime();
        final OracleRmanDatabase stored = oracleRmanDatabaseService.getByDi(di);
        // Scripts run against a database object; a new one stands in until it is saved.
        final OracleRmanDatabase database = stored != null ? stored : new OracleRmanDatabase()
                .setDiscoveryItem(di)
                .setUuid(OracleRmanUtils.createDatabaseUuid(di.getHost(), di.getDatabaseSid()))
                .setAdded(now);

        // The state comes from RMAN, while the name, version, size and time zone come from the
        // SQL*Plus query.
        ExecuteCommandResponse stateResponse = run(database, OracleRmanConstants.COMMAND_TYPE.RMAN,
                OracleRmanConstants.COMMAND.GET_DATABASE_STATE, stopListener);
        OracleRmanDatabase.STATE state = OracleRmanUtils.extractDatabaseState(stateResponse.getOutput());
        ExecuteCommandResponse infoResponse = run(database, OracleRmanConstants.COMMAND_TYPE.SQLPLUS,
                OracleRmanConstants.COMMAND.GET_DATABASE_INFO, stopListener);
        // Nothing has been written yet, so when this query fails the stored database stays as it
        // was.
        if (!infoResponse.isSuccess()) {
            throw new OracleRmanDiscoveryServiceException("Cannot read database " + di.getDatabaseSid() + ": " + infoResponse.getOutput());
        }
        OracleRmanDatabaseInfo info = OracleRmanUtils.extractDatabaseInfo(infoResponse.getOutput());

        // This stays null when the listing fails, which skips the savepoint sync and keeps the
        // stored savepoints. An empty list would instead remove them all.
        List<OracleRmanBackupInfo> backups = null;
        ExecuteCommandResponse backupResponse = run(database, OracleRmanConstants.COMMAND_TYPE.RMAN,
                OracleRmanConstants.COMMAND.LIST_BACKUP, stopListener);
        if (backupResponse.isSuccess()) {
            // Backup times are read with the database's own time zone from the info query.
            backups = OracleRmanUtils.extractSavepointList(backupResponse.getOutput(), info.getTimezone());
        }
        // This is an effectively final copy for the write lambda.
        final List<OracleRmanBackupInfo> foundBackups = backups;

        // The group is loaded outside the write, by the id of the group OracleRmanUtils picks for
        // the item.
        final OracleRmanDatabaseGroup group = gr.get(OracleRmanDatabaseGroup.class, OracleRmanUtils.getDatabaseGroup(di).getId());
        gr.write(() -> {
            // A database with an id is reattached inside the write; a new one is saved as built.
            OracleRmanDatabase local = database.getId() != null ? gr.reattach(database) : database;
            // A null or empty database name falls back to the SID, and a missing size becomes 0.
            // The name itself is always the SID.
            local.setDiscoveryItem(gr.reattach(di))
                    .setOracleRmanDatabaseGroup(group)
                    .setName(di.getDatabaseSid())
                    .setDatabaseName(info.getName() == null || info.getName().isEmpty() ? di.getDatabaseSid() : info.getName())
                    .setVersion(info.getVersion())
                    .setSize(info.getSize() == null ? 0L : info.getSize())
                    .setTimezone(info.getTimezone())
                    .setState(state)
                    .setUpdated(now);
            // Every successful read sets the condition to NORMAL.
            local.setCondition(Hierarchical.CONDITION.NORMAL);
            // A new database has no savepoint list yet, and syncSavepoints needs one to read and
            // add to.
            if (local.getSavepoints() == null) {
                local.setSavepoints(new ArrayList<>());
            }
            if (foundBackups != null) {
                syncSavepoints(local, foundBackups, now);
            }
            gr.save(local);
        });
        // The database is read again by item, so the caller gets the stored instance rather than
        // the object built here.
        return oracleRmanDatabaseService.getByDi(di);
    }

    /**
     * Wraps one script in a request on the database, with the given type, command and stop
     * listener.
     */
    private ExecuteCommandResponse run(OracleRmanDatabase database, OracleRmanConstants.COMMAND_TYPE type,
                                       OracleRmanConstants.COMMAND command, StopListener stopListener) throws Exception {
        return executeScriptService.executeCommand(new ExecuteCommandRequest(database)
                .setType(type)
                .setCommand(command)
                .setStopListener(stopListener));
    }

    /**
     * Keeps the stored savepoints in step with the product's backups RMAN lists: new ones are
     * added, known ones updated (by tag), and those RMAN no longer lists are dropped.
     */
    private void syncSavepoints(OracleRmanDatabase database, List<OracleRmanBackupInfo> backups, DateTime now) {
        // The map is keyed by savepoint name, which is the backup's tag. If two stored savepoints
        // share a name, the later one is kept in the map.
        Map<String, OracleRmanDatabaseSavepoint> byName = new HashMap<>();
        for (OracleRmanDatabaseSavepoint savepoint : database.getSavepoints()) {
            byName.put(savepoint.getName(), savepoint);
        }
        // These are the names seen in this listing; the final removeIf checks each savepoint
        // against them.
        List<String> found = new ArrayList<>();
        for (OracleRmanBackupInfo backup : backups) {
            found.add(backup.getName());
            OracleRmanDatabaseSavepoint savepoint = byName.get(backup.getName());
            // An unknown tag gets a new savepoint, linked to the database and stamped as added
            // now.
            if (savepoint == null) {
                savepoint = new OracleRmanDatabaseSavepoint().setDatabase(database).setName(backup.getName()).setAdded(now);
                database.getSavepoints().add(savepoint);
            }
            // New and known savepoints alike have every field overwritten from the listing, with
            // updated set to now.
            savepoint.setKey(backup.getKey())
                    .setBackupType(backup.getBackupType())
                    .setDeviceType(backup.getDeviceType())
                    .setStatus(backup.getStatus())
                    .setLevel(backup.getLevel())
                    .setCompressed(backup.isCompressed())
                    .setScn(backup.getScn())
                    .setScnTime(backup.getScnTime())
                    .setSize(backup.getSize())
                    .setUpdated(now);
        }
        // For example, stored A and B with a listing of B and C: B is updated, C is added and A is
        // removed, leaving B and C.
        database.getSavepoints().removeIf(savepoint -> !found.contains(savepoint.getName()));
    }
}
