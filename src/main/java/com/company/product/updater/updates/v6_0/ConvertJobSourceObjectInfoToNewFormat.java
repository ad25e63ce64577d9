/*
 * Moves VMware job source-object records from three old per-kind tables (replica, recovery and
 * backup info) into rows of a shared JobObjects table, plus JobObjectComponentMappings rows, as a
 * Liquibase custom change. execute runs the replication, recovery and backup passes in that order
 * on one JDBC connection. Each pass reads every row of its old table and finds the owning job
 * through a link table and getJobId. It then turns old numeric ids into VIDs with
 * InventoryTypeService.toVid, inserts one JobObjects row and reads back that row's generated key.
 * The key and a list of (source, target, current target) triplets from a mapping reader go to
 * createMappings, which writes one mapping row per triplet.
 */
package com.company.product.updater.updates.v6_0;

import com.company.product.constants.ResourceConstants;
import com.company.product.dto.ImmutableTriplet;
import com.company.product.dto.Triplet;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.ibm.icu.text.MessageFormat;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

/**
 * This is a special update to handle moving JobObjects info to their new format.
 *
 */
public class ConvertJobSourceObjectInfoToNewFormat extends AbstractCustom6_0TaskChange {
	/**
	 * Unwraps the Liquibase connection to plain JDBC because the passes need prepareCall,
	 * prepareStatement and generated keys. The three passes run one after another on the same
	 * connection, so an exception in the replication pass stops the recovery and backup passes
	 * from starting. Any exception from them is rethrown wrapped in CustomChangeException, the
	 * checked type the overridden method declares.
	 */
	@Override
    public void execute(Database database) throws CustomChangeException {
        try {
            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
            // Each pass gets its old info table and the link table that ties an info row to its
            // owning JobProperties row. The link column is fixed inside each method: REPLICAS_ID,
            // RECOVERIES_ID or BACKUPS_ID.
            convertReplicationTargetInfo(conn, "vmware_JobReplicaInfos", "vmware_JobToReplicaInfos");
            convertRecoveryTargetInfo(conn, "vmware_JobRecoveryInfos", "vmware_JobToRecoveryInfos");
            convertBackupTargetInfo(conn, "vmware_JobBackupInfos", "vmware_JobToBackupInfos");
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }

    /**
     * Converts every replica-info row into one JobObjects row plus its disk and NIC component
     * mappings. The getters below read the select by index, so reordering the select list silently
     * moves data between columns. For example, swapping Name and NameCurrent would swap TargetName
     * and TargetCurrentName in the new row.
     */
    private void convertReplicationTargetInfo(Connection conn, String table, String parentChildTable) throws SQLException, CustomChangeException {
        try (CallableStatement call = conn.prepareCall(MessageFormat.format("select Id, forceInitialRunIfNoReplica, Name, NameCurrent, "
                + "ReplicaVmId, TargetVid, TargetVidCurrent, ConfigStorageVid, ConfigStorageVidCurrent, Position, DoKeepOnRemove, "
                + "SourceParentId, SourceVmId, customState "
                + "from {0}", table));) {
            // execute returns true when the first result is a result set. When it is false, or no
            // result set is returned, the loop is skipped and count stays 0.
            boolean hasResult = call.execute();
            int count = 0;
            if (hasResult && call.getResultSet() != null) {
                ResultSet rs = call.getResultSet();
                while (rs.next()) {
                    // getLong gives 0, not null, for a SQL NULL Id. This value keys both the
                    // link-table lookup and the disk and NIC mapping reads below.
                    Long vmriId = rs.getLong(1);
                    log("processing VirtualMachineReplicaInfo with ID: " + vmriId);
                    Long jobId;
                    // first, let's find a job
                    try (CallableStatement callJobProps =
                            conn.prepareCall(MessageFormat.format("select id from {0} where REPLICAS_ID={1}", parentChildTable,
                                    wrapValue(vmriId)));) {
                        // The link row whose REPLICAS_ID equals this info id gives, in its id
                        // column, the JobProperties id. Only the first matching row is read.
                        callJobProps.execute();
                        // next() both tests that a link row exists and moves the cursor onto it,
                        // which the getLong below needs before it can read the id.
                        if (!callJobProps.getResultSet().next()) {
                            exception("Cannot detect parent JobProperties");
                        }
                        long jobPropertiesId = callJobProps.getResultSet().getLong(1);
                        // getLong maps SQL NULL to 0, so a 0 here is handled as a missing
                        // reference rather than a real id.
                        if (jobPropertiesId == 0) {
                            exception("Wrong JobProperties reference ID");
                        }
                        // getJobId resolves the job that owns this JobProperties row. The result
                        // becomes the JobId column of the new JobObjects row.
                        jobId = getJobId(conn, jobPropertiesId);
                    }
                    // read data from the old format
                    String forceInitialRunIfNoReplicaRaw = rs.getString(2);
                    // Index map for the select: 2 forceInitialRunIfNoReplica, 3 Name, 4
                    // NameCurrent, 5 ReplicaVmId, 6 TargetVid, 7 TargetVidCurrent, 8
                    // ConfigStorageVid, 9 ConfigStorageVidCurrent, 10 Position, 11 DoKeepOnRemove,
                    // 12 SourceParentId, 13 SourceVmId, 14 customState. The two flags are read
                    // with getString so that a SQL NULL stays null instead of becoming false.
                    String doKeepOnRemoveRaw = rs.getString(11);
                    String name = rs.getString(3);
                    String nameCurrent = rs.getString(4);
                    // The old TargetVid pair lands in TargetLuVid and TargetLuCurrentVid, and the
                    // ConfigStorageVid pair lands in TargetStorageVid and TargetStorageCurrentVid.
                    // The new TargetVid is built from ReplicaVmId instead.
                    String targetLuVid = rs.getString(6);
                    String targetLuVidCurrent = rs.getString(7);
                    String configStorageVid = rs.getString(8);
                    String configStorageVidCurrent = rs.getString(9);
                    // getLong and getInt turn SQL NULL into 0, which is why the conversions below
                    // test for 0 rather than null.
                    Long replicaVmId = rs.getLong(5);
                    Long sourceParentId = rs.getLong(12);
                    Long sourceVmId = rs.getLong(13);
                    Integer position = rs.getInt(10);
                    // customState is carried over as raw bytes through a bound parameter, without
                    // any reformatting.
                    byte[] customState = rs.getBytes(14);
                    // convert to VID format
                    String sourceVid = sourceVmId == 0 ? null : InventoryTypeService.toVid(VmwareConstants.TYPE.VM, sourceVmId);
                    String savepointVid = null;
                    String targetVid = replicaVmId == 0 ? null : InventoryTypeService.toVid(VmwareConstants.TYPE.VM, replicaVmId);
                    // Turns a 0 parent id into null so the insert receives no parent rather than a
                    // zero reference.
                    sourceParentId = sourceParentId == 0 ? null : sourceParentId;
                    // reformat data
                    Boolean forceInitialRunIfNoReplica = forceInitialRunIfNoReplicaRaw == null ? null 
                            : Boolean.valueOf(forceInitialRunIfNoReplicaRaw);
                    // Boolean.valueOf yields true only for the text true in any letter case. Any
                    // other non-null text becomes false.
                    Boolean doKeepOnRemove = doKeepOnRemoveRaw == null ? null : Boolean.valueOf(doKeepOnRemoveRaw);
                    // Stores an ordinal of NEXT_RUN_ACTION in NextRunAction. true gives
                    // DELETE_KEEP_TARGET (0), false gives DELETE_REMOVE_TARGET (1), and a NULL
                    // column leaves NextRunAction NULL.
                    Integer action = doKeepOnRemove == null ? null : doKeepOnRemove.booleanValue() 
                            ? NEXT_RUN_ACTION.DELETE_KEEP_TARGET.ordinal() 
                            : NEXT_RUN_ACTION.DELETE_REMOVE_TARGET.ordinal();
                    // Bit value 1 of Flags marks a forced initial run. A
                    // forceInitialRunIfNoReplica of true gives Flags 1; false or NULL gives 0.
                    Long flags = 0L;
                    if (forceInitialRunIfNoReplica != null && forceInitialRunIfNoReplica) {
                        // force initial run flag
                        flags |= 1L;
                    }
                    // create a new job-object
                    if (sourceVid == null) {
                        // Reached only when SourceVmId was 0, since that is the one case in which
                        // sourceVid stays null.
                        exception("Cannot determine source object");
                    }
                    // Holds the statement text for the log line written after the try block has
                    // closed the statement. What toString returns depends on the JDBC driver.
                    String dump;
                    Long jobObjectId = null;
                    // Values {1} to {12} are spliced into the SQL text by MessageFormat through
                    // wrapValue. TargetName, TargetCurrentName and customState are instead bound
                    // as parameters 1 to 3. The placeholders must line up with the column list:
                    // {1} SourceParentId through {9} TargetStorageCurrentVid, then the three
                    // question marks, then {10} NextRunAction, {11} Flags and {12} JobId.
                    try (PreparedStatement call1 =
                            conn.prepareStatement(MessageFormat.format("insert into {0} ("
                                    + "SourceParentId, "
                                    + "Position, "
                                    + "SourceVid, "
                                    + "SavepointVid, "
                                    + "TargetVid, "
                                    + "TargetLuVid, "
                                    + "TargetLuCurrentVid, "
                                    + "TargetStorageVid, "
                                    + "TargetStorageCurrentVid, "
                                    + "TargetName, "
                                    + "TargetCurrentName, "
                                    + "customState, "
                                    + "NextRunAction, "
                                    + "Flags, "
                                    + "JobId) values("
                                    + "{1}, "
                                    + "{2}, " 
                                    + "{3}, "
                                    + "{4}, "
                                    + "{5}, "
                                    + "{6}, "
                                    + "{7}, "
                                    + "{8}, "
                                    + "{9}, "
                                    + "?, "
                                    + "?, "
                                    + "?, "
                                    + "{10}, "
                                    + "{11}, "
                                    + "{12})", "JobObjects", 
                                            wrapValue(sourceParentId),
                                            wrapValue(position), 
                                            wrapValue(sourceVid),
                                            wrapValue(savepointVid),
                                            wrapValue(targetVid),
                                            wrapValue(targetLuVid),
                                            wrapValue(targetLuVidCurrent),
                                            wrapValue(configStorageVid),
                                            wrapValue(configStorageVidCurrent),
                                            wrapValue(action),
                                            wrapValue(flags),
                                            wrapValue(jobId)), Statement.RETURN_GENERATED_KEYS);) {
                        // Parameter indexes follow the order of the question marks: 1 TargetName,
                        // 2 TargetCurrentName, 3 customState.
                        call1.setString(1, name);
                        call1.setString(2, nameCurrent);
                        call1.setBytes(3, customState);
                        // Captured before execute so that the log shows the statement as prepared
                        // and bound.
                        dump = call1.toString();
                        call1.execute();
                        // RETURN_GENERATED_KEYS makes the new JobObjects key readable here. Only
                        // the first column of the first key row is used.
                        ResultSet rs1 = call1.getGeneratedKeys();
                        if (rs1.next()) {
                            jobObjectId = rs1.getLong(1);
                        }
                        // jobObjectId stays null when no key row came back, and a key of 0 is
                        // rejected as well, because every mapping row written below stores this
                        // id.
                        if (jobObjectId == null || 0L == jobObjectId)
                            exception("Cannot find the ID of the created JobObject");
                    }
                    log(MessageFormat.format("JobObject created & saved, mappings will follow: {0})", dump));
                    // mappings
                    List<Triplet<String, String, String>> diskMappings = readDiskMappings(conn, vmriId, "vmware_ReplicaInfoToDiskMapping",
                            "VirtualMachineReplicaInfoId", true);
                    // Mappings are read and written only after the JobObjects row exists, because
                    // each mapping row needs its generated id. Passing true makes the readers
                    // select the current datastore and network columns and build the disk and NIC
                    // source VIDs with VMware types.
                    createMappings(conn, jobObjectId, diskMappings);
                    List<Triplet<String, String, String>> nicMappings = readNicMappings(conn, vmriId, "vmware_ReplicaInfoToNicMapping",
                            "VirtualMachineReplicaInfoId", true);
                    createMappings(conn, jobObjectId, nicMappings);
                    count++;
                }
            }
            // Also logged when execute produced no result set, since count is then still 0.
            if (count == 0) {
                log("no Replication JobObject candidates, nothing to update.");
            }
        }
    }

    /**
     * Same flow as the replication pass, for recovery-info rows linked through RECOVERIES_ID.
     * There is no NameCurrent or force-run column, so TargetCurrentName repeats Name and Flags is
     * 0. The source may also be a backup object, and a savepoint may be recorded.
     */
    private void convertRecoveryTargetInfo(Connection conn, String table, String parentChildTable) throws SQLException, CustomChangeException {
        try (CallableStatement call = conn.prepareCall(MessageFormat.format("select Id, "
                + "Name, "
                + "ReplicaVmId, "
                + "TargetVid, "
                + "TargetVidCurrent, "
                + "ConfigStorageVid, "
                + "ConfigStorageVidCurrent, "
                + "Position, "
                + "DoKeepOnRemove, "
                + "SourceParentId, "
                + "SourceVmId, "
                + "customState, "
                + "SourceBoId, "
                + "SavepointId, "
                + "savepointName "
                + "from {0}", table));) {
            boolean hasResult = call.execute();
            int count = 0;
            if (hasResult && call.getResultSet() != null) {
                ResultSet rs = call.getResultSet();
                while (rs.next()) {
                    // Index map: 2 Name, 3 ReplicaVmId, 4 TargetVid, 5 TargetVidCurrent, 6
                    // ConfigStorageVid, 7 ConfigStorageVidCurrent, 8 Position, 9 DoKeepOnRemove,
                    // 10 SourceParentId, 11 SourceVmId, 12 customState, 13 SourceBoId, 14
                    // SavepointId.
                    long vmriId = rs.getLong(1);
                    log("processing VirtualMachineRecoveryInfo with ID: " + vmriId);
                    Long jobPropertiesId, jobId;
                    // first, let's find a job
                    try (CallableStatement callJobProps =
                            conn.prepareCall(MessageFormat.format("select id from {0} where RECOVERIES_ID={1}", 
                                    parentChildTable,
                                    wrapValue(Long.valueOf(vmriId)))); ) {
                        // Looks up the JobProperties id through RECOVERIES_ID in the same way as
                        // the replication pass. A missing row or an id of 0 is reported through
                        // exception.
                        callJobProps.execute();
                        if (!callJobProps.getResultSet().next()) {
                            exception("Cannot detect parent JobProperties");
                        }
                        jobPropertiesId = callJobProps.getResultSet().getLong(1);
                        if (jobPropertiesId == 0L) {
                            exception("Wrong JobProperties reference ID");
                        }
                    }
                    // getJobId runs after the link-table statement is closed; only jobPropertiesId
                    // is carried out of the try block.
                    jobId = getJobId(conn, jobPropertiesId);
                    // read old data
                    String doKeepOnRemoveRaw = rs.getString(9);
                    String name = rs.getString(2);
                    // Recovery rows have no separate current name, so TargetCurrentName gets the
                    // same value as TargetName.
                    String nameCurrent = name;
                    String targetLuVid = rs.getString(4);
                    String targetLuVidCurrent = rs.getString(5);
                    String configStorageVid = rs.getString(6);
                    String configStorageVidCurrent = rs.getString(7);
                    Long replicaVmId = rs.getLong(3);
                    Long sourceParentId = rs.getLong(10);
                    Long sourceVmId = rs.getLong(11);
                    // A VM source takes precedence over a backup object. A nonzero SourceVmId
                    // gives a VM VID, and only when it is 0 is SourceBoId turned into a
                    // BACKUP_OBJECT VID. When both are 0, sourceVid stays null.
                    Long sourceBoId = rs.getLong(13);
                    Long sourceSpId = rs.getLong(14);
                    Integer position = rs.getInt(8);
                    byte[] customState = rs.getBytes(12);
                    // convert to VID format
                    String sourceVid = sourceVmId == 0 ? sourceBoId == 0 ? null 
                            : InventoryTypeService.toVid(ResourceConstants.TYPE.BACKUP_OBJECT, sourceBoId)
                            : InventoryTypeService.toVid(VmwareConstants.TYPE.VM, sourceVmId);
                    // A SavepointId of 0 or -1 means no savepoint and gives a NULL SavepointVid.
                    // Any other id becomes a SAVEPOINT VID; for example, 7 gives toVid(SAVEPOINT,
                    // 7).
                    String savepointVid = sourceSpId == 0L || sourceSpId == -1L ? null : InventoryTypeService.toVid(ResourceConstants.TYPE.SAVEPOINT, sourceSpId);
                    // TargetVid follows ReplicaVmId as in the replication pass, with 0 giving
                    // NULL.
                    String targetVid = replicaVmId == 0 ? null : InventoryTypeService.toVid(VmwareConstants.TYPE.VM, replicaVmId);
                    sourceParentId = sourceParentId == 0 ? null : sourceParentId;
                    // reformat data
                    Boolean doKeepOnRemove = doKeepOnRemoveRaw == null ? null : Boolean.valueOf(doKeepOnRemoveRaw);
                    // Same keep-flag mapping as the replication pass: true gives 0, false gives 1,
                    // and NULL stays NULL.
                    Integer action = doKeepOnRemove == null ? null : doKeepOnRemove.booleanValue() 
                            ? NEXT_RUN_ACTION.DELETE_KEEP_TARGET.ordinal() 
                            : NEXT_RUN_ACTION.DELETE_REMOVE_TARGET.ordinal();
                    // Recovery rows have no force-run column, so Flags is written as 0.
                    Long flags = 0L;
                    // create a new job-object
                    if (sourceVid == null) {
                        exception("Cannot determine source object");
                    }
                    String dump;
                    Long jobObjectId = null;
                    try (PreparedStatement call1 =
                            conn.prepareStatement(MessageFormat.format("insert into {0} ("
                                    + "SourceParentId, "
                                    + "Position, "
                                    + "SourceVid, "
                                    + "SavepointVid, "
                                    + "TargetVid, "
                                    + "TargetLuVid, "
                                    + "TargetLuCurrentVid, "
                                    + "TargetStorageVid, "
                                    + "TargetStorageCurrentVid, "
                                    + "TargetName, "
                                    + "TargetCurrentName, "
                                    + "customState, "
                                    + "NextRunAction, "
                                    + "Flags, "
                                    + "JobId) values("
                                    + "{1}, "
                                    + "{2}, " 
                                    + "{3}, "
                                    + "{4}, "
                                    + "{5}, "
                                    + "{6}, "
                                    + "{7}, "
                                    + "{8}, "
                                    + "{9}, "
                                    + "?, "
                                    + "?, "
                                    + "?, "
                                    + "{10}, "
                                    + "{11}, "
                                    + "{12})", "JobObjects", 
                                            wrapValue(sourceParentId),
                                            wrapValue(position), 
                                            wrapValue(sourceVid),
                                            wrapValue(savepointVid),
                                            wrapValue(targetVid),
                                            wrapValue(targetLuVid),
                                            wrapValue(targetLuVidCurrent),
                                            wrapValue(configStorageVid),
                                            wrapValue(configStorageVidCurrent),
                                            wrapValue(action),
                                            wrapValue(flags),
                                            wrapValue(jobId)), Statement.RETURN_GENERATED_KEYS);) {
                        // Name is bound twice, through parameters 1 and 2, because nameCurrent was
                        // set to name.
                        call1.setString(1, name);
                        call1.setString(2, nameCurrent);
                        call1.setBytes(3, customState);
                        dump = call1.toString();
                        call1.execute();
                        ResultSet rs1 = call1.getGeneratedKeys();
                        if (rs1.next()) {
                            jobObjectId = rs1.getLong(1);
                        }
                        if (jobObjectId == null || 0L == jobObjectId)
                            exception("Cannot find the ID of the created JobObject");
                    }
                    log(MessageFormat.format("JobObject created & saved, mappings will follow: {0})", dump));
                    // mappings
                    List<Triplet<String, String, String>> diskMappings = readDiskMappings(conn, vmriId, "vmware_RecoveryInfoToDiskMapping",
                            "VirtualMachineRecoveryInfoId", false);
                    // Passing false selects only the stored datastore and network columns, copies
                    // them as the current values, and builds the source VIDs as savepoint disk and
                    // savepoint NIC VIDs.
                    createMappings(conn, jobObjectId, diskMappings);
                    List<Triplet<String, String, String>> nicMappings = readNicMappings(conn, vmriId, "vmware_RecoveryInfoToNicMapping",
                            "VirtualMachineRecoveryInfoId", false);
                    createMappings(conn, jobObjectId, nicMappings);
                    count++;
                }
            }
            if (count == 0) {
                log("no Recovery JobObject candidates, nothing to update.");
            }
        }
    }

    /**
     * Converts backup-info rows, linked through BACKUPS_ID, into JobObjects rows whose target is a
     * backup object in a backup repository. There is no LU target and no NIC mapping, and the disk
     * targets are the repository VID rather than datastores. Index map: 2 Position, 3
     * DoKeepOnRemove, 4 SourceParentId, 5 SourceVmId, 6 customState, 7 BackupName, 8
     * BackupRepositoryId, 9 BackupRepositoryCurrentId, 10 doRemoveBackup, 11 BackupVmId.
     */
    private void convertBackupTargetInfo(Connection conn, String table, String parentChildTable) throws SQLException, CustomChangeException {
        try (CallableStatement call =
                conn.prepareCall(MessageFormat.format("select "
                        + "Id, "
                        + "Position, "
                        + "DoKeepOnRemove, "
                        + "SourceParentId, "
                        + "SourceVmId, "
                        + "customState, "
                        + "BackupName, "
                        + "BackupRepositoryId, "
                        + "BackupRepositoryCurrentId, "
                        + "doRemoveBackup, "
                        + "BackupVmId from {0}", table));) {
            boolean hasResult = call.execute();
            int count = 0;
            if (hasResult && call.getResultSet() != null) {
                ResultSet rs = call.getResultSet();
                while (rs.next()) {
                    long vmriId = rs.getLong(1);
                    log("processing VirtualMachineBackupInfo with ID: " + vmriId);
                    Long jobPropertiesId, jobId;
                    // first, let's find a job
                    try (CallableStatement callJobProps =
                            conn.prepareCall(MessageFormat.format("select id from {0} where BACKUPS_ID={1}", 
                                    parentChildTable,
                                    wrapValue(Long.valueOf(vmriId)))); ) {
                        callJobProps.execute();
                        if (!callJobProps.getResultSet().next()) {
                            exception("Cannot detect parent JobProperties");
                        }
                        jobPropertiesId = callJobProps.getResultSet().getLong(1);
                        if (jobPropertiesId == 0L) {
                            exception("Wrong JobProperties reference ID");
                        }
                    }
                    // getJobId gives the owning job of the JobProperties row found through
                    // BACKUPS_ID. It becomes JobId in the insert.
                    jobId = getJobId(conn, jobPropertiesId);
                    // read old data
                    String doKeepOnRemoveRaw = rs.getString(3);
                    String doRemoveBackupRaw = rs.getString(10);
                    String backupName = rs.getString(7);
                    Long sourceParentId = rs.getLong(4);
                    Long sourceVmId = rs.getLong(5);
                    Long repoId = rs.getLong(8);
                    Long repoCurrentId = rs.getLong(9);
                    Long targetBoId = rs.getLong(11);
                    Integer position = rs.getInt(2);
                    byte[] customState = rs.getBytes(6);
                    // convert to VID format
                    String sourceVid = InventoryTypeService.toVid(VmwareConstants.TYPE.VM, sourceVmId);
                    String savepointVid = null;
                    // BackupVmId names the backup object that is the target; 0 leaves TargetVid
                    // NULL.
                    String targetVid = targetBoId == 0 ? null : InventoryTypeService.toVid(ResourceConstants.TYPE.BACKUP_OBJECT, targetBoId);
                    // Both repository ids become BACKUP_REPOSITORY VIDs. targetStorageVid is also
                    // passed to the disk-mapping reader as the target of every disk that is in
                    // use.
                    String targetStorageVid = InventoryTypeService.toVid(ResourceConstants.TYPE.BACKUP_REPOSITORY, repoId);
                    String targetStorageCurrentVid = InventoryTypeService.toVid(ResourceConstants.TYPE.BACKUP_REPOSITORY, repoCurrentId);
                    sourceParentId = sourceParentId == 0L ? null : sourceParentId;
                    // reformat data
                    Boolean doKeepOnRemove = doKeepOnRemoveRaw == null ? null : Boolean.valueOf(doKeepOnRemoveRaw);
                    Boolean doRemoveBackup = doRemoveBackupRaw == null ? null : Boolean.valueOf(doRemoveBackupRaw);
                    Integer action;
                    // When DoKeepOnRemove is set it decides alone: DELETE_KEEP_TARGET (0) or
                    // DELETE_REMOVE_TARGET (1), with doRemoveBackup ignored. When it is NULL,
                    // doRemoveBackup true gives FORGET_REMOVE_TARGET (3) and false gives
                    // FORGET_KEEP_TARGET (2). When both are NULL, NextRunAction is NULL.
                    if (doKeepOnRemove == null) {
                        if (doRemoveBackup == null) {
                            action = null;
                        } else {
                            action = doRemoveBackup.booleanValue() ? NEXT_RUN_ACTION.FORGET_REMOVE_TARGET.ordinal()
                                    : NEXT_RUN_ACTION.FORGET_KEEP_TARGET.ordinal();
                        }
                    } else {
                        action = doKeepOnRemove.booleanValue() ? NEXT_RUN_ACTION.DELETE_KEEP_TARGET.ordinal()
                                : NEXT_RUN_ACTION.DELETE_REMOVE_TARGET.ordinal();
                    }
                    Long flags = 0L;
                    // create a new job-object
                    if (sourceVid == null) {
                        exception("Cannot determine source object");
                    }
                    String dump = null;
                    Long jobObjectId = null;
                    // TargetLuVid and TargetLuCurrentVid are written as literal nulls, which
                    // shifts the placeholders. Here {6} and {7} are the repository VIDs, and {8}
                    // to {10} are NextRunAction, Flags and JobId.
                    try (PreparedStatement call1 =
                            conn.prepareStatement(MessageFormat.format("insert into {0} ("
                                    + "SourceParentId, "
                                    + "Position, "
                                    + "SourceVid, "
                                    + "SavepointVid, "
                                    + "TargetVid, "
                                    + "TargetLuVid, "
                                    + "TargetLuCurrentVid, "
                                    + "TargetStorageVid, "
                                    + "TargetStorageCurrentVid, "
                                    + "TargetName, "
                                    + "TargetCurrentName, "
                                    + "customState, "
                                    + "NextRunAction, "
                                    + "Flags, "
                                    + "JobId) values("
                                    + "{1}, "
                                    + "{2}, " 
                                    + "{3}, "
                                    + "{4}, "
                                    + "{5}, "
                                    + "null, "
                                    + "null, "
                                    + "{6}, "
                                    + "{7}, "
                                    + "?, "
                                    + "?, "
                                    + "?, "
                                    + "{8}, "
                                    + "{9}, "
                                    + "{10})", "JobObjects", 
                                            wrapValue(sourceParentId),
                                            wrapValue(position), 
                                            wrapValue(sourceVid),
                                            wrapValue(savepointVid),
                                            wrapValue(targetVid),
                                            wrapValue(targetStorageVid),
                                            wrapValue(targetStorageCurrentVid),
                                            wrapValue(action),
                                            wrapValue(flags),
                                            wrapValue(jobId)), Statement.RETURN_GENERATED_KEYS);) {
                        // BackupName fills both TargetName and TargetCurrentName.
                        call1.setString(1, backupName);
                        call1.setString(2, backupName);
                        call1.setBytes(3, customState);
                        dump = call1.toString();
                        call1.execute();
                        ResultSet rs1 = call1.getGeneratedKeys();
                        if (rs1.next()) {
                            jobObjectId = rs1.getLong(1);
                        }
                        if (jobObjectId == null || 0L == jobObjectId)
                            exception("Cannot find the ID of the created JobObject");
                    }
                    log(MessageFormat.format("JobObject created & saved, mappings will follow: {0})", dump));
                    // mappings
                    List<Triplet<String, String, String>> diskMappings = readBackupDiskMappings(conn, vmriId, "vmware_BackupInfoToDiskMapping",
                            "VirtualMachineBackupInfoId", targetStorageVid);
                    // Backups get disk mappings only. Each disk's target and current target are
                    // the repository VID or NULL, depending on its Use and UseCurrent flags.
                    createMappings(conn, jobObjectId, diskMappings);
                    count++;
                }
            }
            if (count == 0) {
                log("no Backup JobObject candidates, nothing to update.");
            }
        }
    }

    /**
     * Returns one (source disk VID, target VID, current target VID) triplet per mapping row of the
     * given parent, in result-set order, and an empty list when there are none. The table and
     * column names supplied by the caller are spliced into the SQL. When isReplicaMapping is true,
     * two current-location columns are added and the source uses the VMware virtual disk type.
     * Otherwise the current values copy the stored ones and the source is a savepoint disk.
     */
    private List<Triplet<String, String, String>> readDiskMappings(Connection conn, Long parentId, String tableName, String parentColumn,
            boolean isReplicaMapping) throws SQLException, CustomChangeException {
        try (CallableStatement callTargetInfo =
                conn.prepareCall(MessageFormat.format("select MappingType, DiskId, DatastoreId, DatastoreClusterId"
                        + (isReplicaMapping ? ", DatastoreCurrentId, DatastoreClusterCurrentId" : "")
                        + " from {0} where {1}={2}", tableName, parentColumn, wrapValue(parentId)));) {
            // execute returning false means the select produced no result set, and exception is
            // called with the table name.
            if (!callTargetInfo.execute()) {
                exception("cannot load data from " + tableName + " (execute)");
            }
            if (callTargetInfo.getResultSet() == null) {
                exception("cannot load data from " + tableName + " (result set)");
            }
            ResultSet mappingRs = callTargetInfo.getResultSet();
            List<Triplet<String, String, String>> list = new ArrayList<>(3);
            while (mappingRs.next()) {
                // MappingType holds an OLD_DISK_MAPPING_TYPE ordinal: 0 is SKIP and 1 is NORMAL,
                // and a SQL NULL reads as 0. Any value outside 0 to 1 makes the array lookup throw
                // ArrayIndexOutOfBoundsException, which execute wraps.
                OLD_DISK_MAPPING_TYPE type = OLD_DISK_MAPPING_TYPE.values()[mappingRs.getInt(1)];
                Long diskId = mappingRs.getLong(2);
                Long datastoreId = mappingRs.getLong(3);
                Long datastoreClusterId = mappingRs.getLong(4);
                Long datastoreCurrentId = isReplicaMapping ? mappingRs.getLong(5) : datastoreId;
                Long datastoreClusterCurrentId = isReplicaMapping ? mappingRs.getLong(6) : datastoreClusterId;
                String sourceVid = InventoryTypeService.toVid(isReplicaMapping ? VmwareConstants.TYPE.VMWARE_VDISK : ResourceConstants.TYPE.SAVEPOINT_DISK, diskId);
                ImmutableTriplet<String, String, String> mapping;
                switch (type) {
                case NORMAL:
                    // A nonzero DatastoreId selects datastore mode, and then both target slots use
                    // datastore ids; otherwise both use datastore cluster ids. For example,
                    // DatastoreId 0, DatastoreClusterId 5 and DatastoreClusterCurrentId 6 give
                    // toVid(VMWARE_DATASTORE_CLUSTER, 5) and toVid(VMWARE_DATASTORE_CLUSTER, 6).
                    boolean datastoreMode = datastoreId != 0;
                    mapping = new ImmutableTriplet<String, String, String>(sourceVid, InventoryTypeService.toVid(
                            datastoreMode ? VmwareConstants.TYPE.VMWARE_DATASTORE : VmwareConstants.TYPE.VMWARE_DATASTORE_CLUSTER,
                            datastoreMode ? datastoreId : datastoreClusterId), InventoryTypeService
                            .toVid(datastoreMode ? VmwareConstants.TYPE.VMWARE_DATASTORE : VmwareConstants.TYPE.VMWARE_DATASTORE_CLUSTER,
                                    datastoreMode ? datastoreCurrentId : datastoreClusterCurrentId));
                    break;
                default:
                    // SKIP rows keep the disk source but get no targets, so createMappings stores
                    // both of their types as SKIP.
                    mapping = new ImmutableTriplet<String, String, String>(sourceVid, null, null);
                    break;
                }
                list.add(mapping);
            }
            return list;
        }
    }

    /**
     * Returns one (NIC VID, network VID, current network VID) triplet per row. When
     * isReplicaMapping is true, the current network column is also selected and the source is a
     * VMware vNIC VID. Otherwise the current network copies NetworkId and the source is a
     * savepoint NIC VID.
     */
    private List<Triplet<String, String, String>> readNicMappings(Connection conn, Long parentId, String tableName, String parentColumn,
            boolean isReplicaMapping) throws SQLException, CustomChangeException {
        try (CallableStatement callTargetInfo =
                conn.prepareCall(MessageFormat.format("select NicId, NetworkId"
                        + (isReplicaMapping ? ", NetworkIdCurrentId" : "")
                        + " from {0} where {1}={2}", tableName, parentColumn, wrapValue(parentId)));) {
            if (!callTargetInfo.execute()) {
                exception("cannot load data from " + tableName + " (execute)");
            }
            if (callTargetInfo.getResultSet() == null) {
                exception("cannot load data from " + tableName + " (result set)");
            }
            ResultSet mappingRs = callTargetInfo.getResultSet();
            List<Triplet<String, String, String>> list = new ArrayList<>(3);
            while (mappingRs.next()) {
                Long nicId = mappingRs.getLong(1);
                Long networkId = mappingRs.getLong(2);
                Long networkCurrentId = isReplicaMapping ? mappingRs.getLong(3) : networkId;
                // A NetworkId of 0 makes both targets NULL even if a current network is set. A
                // nonzero NetworkId with a current id of 0 keeps only the target. For example,
                // NetworkId 4 with current 0 gives (NIC VID, network 4 VID, NULL), which is stored
                // as NORMAL and SKIP.
                ImmutableTriplet<String, String, String> mapping = new ImmutableTriplet<String, String, String>(
                        InventoryTypeService.toVid(isReplicaMapping ? VmwareConstants.TYPE.VMWARE_VNIC : ResourceConstants.TYPE.SAVEPOINT_NIC, nicId), 
                        networkId == 0 ? null : InventoryTypeService.toVid(VmwareConstants.TYPE.VMWARE_NETWORK, networkId),
                        networkId == 0 || networkCurrentId == 0 ? null : InventoryTypeService.toVid(VmwareConstants.TYPE.VMWARE_NETWORK, networkCurrentId));
                list.add(mapping);
            }
            return list;
        }
    }

    /**
     * Builds triplets for backup disks: the source is a VMware virtual disk VID, and each target
     * slot is the shared repository VID when the matching flag is true, else NULL. getBoolean
     * returns false for SQL NULL, so a NULL Use or UseCurrent leaves that slot empty.
     */
    private List<Triplet<String, String, String>> readBackupDiskMappings(Connection conn, Long parentId, String tableName, String parentColumn,
            String targetStorageVid) throws SQLException, CustomChangeException {
        try (CallableStatement callTargetInfo =
                conn.prepareCall(MessageFormat.format("select DiskId, Use, UseCurrent from {0} where {1}={2}", tableName,
                        parentColumn, wrapValue(parentId)));) {
            if (!callTargetInfo.execute()) {
                exception("cannot load data from " + tableName + " (execute)");
            }
            if (callTargetInfo.getResultSet() == null) {
                exception("cannot load data from " + tableName + " (result set)");
            }
            ResultSet mappingRs = callTargetInfo.getResultSet();
            List<Triplet<String, String, String>> list = new ArrayList<>(3);
            while (mappingRs.next()) {
                Long diskId = mappingRs.getLong(1);
                Boolean use = mappingRs.getBoolean(2);
                Boolean useCurrent = mappingRs.getBoolean(3);
                String sourceVid = InventoryTypeService.toVid(VmwareConstants.TYPE.VMWARE_VDISK, diskId);
                list.add(new ImmutableTriplet<String, String, String>(sourceVid, use.booleanValue() ? targetStorageVid : null,
                        useCurrent.booleanValue() ? targetStorageVid : null));
            }
            return list;
        }
    }

    /**
     * Inserts one JobObjectComponentMappings row per triplet and nothing for an empty list. Type
     * depends only on the target (getTwo) and TypeCurrent only on the current target (getThree).
     * A null target gives SKIP and any other target gives NORMAL. For example, a backup disk with
     * Use false and UseCurrent true is stored with TargetVid NULL, TargetCurrentVid set to the
     * repository VID, Type SKIP and TypeCurrent NORMAL.
     */
    private void createMappings(Connection conn, Long jobObjectId, List<Triplet<String, String, String>> mappings) throws SQLException {
        // Each triplet gets its own prepared call and insert. Every value, including the VIDs and
        // the two type ordinals, is spliced into the SQL text through wrapValue.
        for (Triplet<String, String, String> mapping : mappings) {
            try (CallableStatement call2 =
                    conn.prepareCall(MessageFormat
                            .format("insert into {0} (JobObjectId, SourceVid, TargetVid, TargetCurrentVid, Type, TypeCurrent) values({1}, {2}, {3}, {4}, {5}, {6})", "JobObjectComponentMappings",
                                    wrapValue(jobObjectId),
                                    wrapValue(mapping.getOne()),
                                    wrapValue(mapping.getTwo()),
                                    wrapValue(mapping.getThree()),
                                    wrapValue(Integer.valueOf(mapping.getTwo() == null ? ComponentMapping.MAPPING_TYPE.SKIP.ordinal() : ComponentMapping.MAPPING_TYPE.NORMAL.ordinal())),
                                    wrapValue(Integer.valueOf(mapping.getThree() == null ? ComponentMapping.MAPPING_TYPE.SKIP.ordinal() : ComponentMapping.MAPPING_TYPE.NORMAL.ordinal()))));) {
                // Captured before execute; the log line is written only if the insert returns
                // without throwing.
                String dump = call2.toString();
                call2.execute();
                log(MessageFormat.format("ComponentMappings created: {0})", dump));
            }
        }
    }

    /**
     * The ordinals are what gets stored in NextRunAction, so the order of the constants fixes the
     * stored values 0 to 3. Reordering them would change the meaning of the values written by this
     * change.
     */
    enum NEXT_RUN_ACTION {
        DELETE_KEEP_TARGET,
        DELETE_REMOVE_TARGET,
        FORGET_KEEP_TARGET,
        FORGET_REMOVE_TARGET
    }

    /**
     * Matches the old MappingType column by ordinal: 0 is SKIP and 1 is NORMAL. readDiskMappings
     * indexes values() with the stored int, so the order and count of the constants must fit the
     * old data.
     */
    private enum OLD_DISK_MAPPING_TYPE {
        SKIP, NORMAL;
    }
}
