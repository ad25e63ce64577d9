/*
 * Most calls convert the repository entity to the plugin's DTO inside a read, call the current
 * tenant's plugin repository service, log the raw reply, and map it with
 * BackupDiscoveryUtils.handlePluginCallResult. Calls that answer with the repository's state go
 * through query(). On an OK result it updates the repository row, reconciles the backup objects
 * and their savepoints, and then writes statistics using the number of backups found. Refreshing a
 * single backup reuses the same per-backup reconciliation. Inside the calls, a
 * BackupDiscoveryServiceException is rethrown unchanged and any other Throwable is wrapped in one.
 * At startup the tenant-local plugin service holder is also handed to the savepoint-destroy
 * operation.
 */
package com.company.product.services.backup.discovery;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.features.repository.call.ExportSavepointRequest;
import com.company.product.api.plugin.features.repository.call.ExportSavepointResponse;
import com.company.product.api.plugin.features.repository.call.GetBackupObjectResponse;
import com.company.product.api.plugin.features.repository.call.RepositoryQueryResponse;
import com.company.product.api.plugin.features.repository.call.RepositoryResponse;
import com.company.product.api.plugin.features.repository.call.UploadSelfBackupResponse;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.core.event.EventError103;
import com.company.product.services.backup.discovery.call.DestroyBackupObjectSavepointResponse;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.discovery.call.UploadSelfBackupRequest;
import com.company.product.services.backup.discovery.operation.DestroyBackupObjectSavepointsOperation;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.object.model.BackupObjectStats;
import com.company.product.services.backup.object.operation.CreateOrUpdateSavepointOperation;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.RepositoryCorruptedInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.serialization.SerializationUtils;

import jakarta.annotation.PostConstruct;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Talks to a repository through the plugin's repository service on the repository's transporter:
 * create, open (import), attach, detach, destroy, maintenance, savepoint metadata, and the refresh
 * that reads the repository's statistics and the backups it holds into the database (backup
 * objects and their savepoints; backups that are gone are marked NOT_FOUND). Every reply is
 * turned into a RepositoryCallResponse; a call that cannot be made at all fails with
 * BackupDiscoveryServiceException.
 */
@Service
public class BackupDiscoveryService {

    @Autowired
    private GenericResolver gr;
    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;
    /**
     * A second alerter passed, together with the backup alerter, to the plugin's log service when
     * a tenant's plugin instance is built.
     */
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;
    @Autowired
    private PluginService pluginService;
    @Autowired
    private BackupRepositoryService repositoryService;
    @Autowired
    private CreateOrUpdateSavepointOperation createOrUpdateSavepointOperation;
    @Autowired
    private DestroyBackupObjectSavepointsOperation destroyBackupObjectSavepointsOperation;

    /**
     * One plugin repository service per tenant, built on first use.
     */
    private final TenantLocal<RepositoryService> pluginRepositoryService = new TenantLocal<RepositoryService>() {
        // A PluginServiceException here surfaces from get() as a RuntimeException. The public
        // calls catch it as a Throwable and wrap it in BackupDiscoveryServiceException.
        @Override
        protected RepositoryService initialValue() {
            try {
                PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
                UniversalPlugin plugin = (UniversalPlugin) pluginService.createPluginInstance(
                        PluginConstants.PLUGIN_TYPE.UNIVERSAL, pluginLogService);
                return plugin.getRepositoryService();
            } catch (PluginServiceException e) {
                throw new RuntimeException("Fatal error: cannot setup plugin repository service for the tenant", e);
            }
        }
    };

    @PostConstruct
    private void init() {
        // The holder itself is passed, not a service instance, so the destroy operation resolves
        // the tenant's own service when it runs.
        destroyBackupObjectSavepointsOperation.setPluginRepositoryService(pluginRepositoryService);
    }

    public RepositoryCallResponse create(BackupRepository br, ProgressListener pl) throws BackupDiscoveryServiceException {
        // Going through query() means a successful create also fills in the repository row and any
        // backups the reply lists.
        return query(br, pl, "create", pbr -> pluginRepositoryService.get().create(pbr));
    }

    public RepositoryCallResponse open(BackupRepository br, ProgressListener pl) throws BackupDiscoveryServiceException {
        return query(br, pl, "open", pbr -> pluginRepositoryService.get().open(pbr));
    }

    public RepositoryCallResponse attach(BackupRepository br, ProgressListener pl) throws BackupDiscoveryServiceException {
        return attach(br, pl, false);
    }

    /**
     * afterMaintenance: the attach that ends a maintenance run, which re-reads all backups.
     */
    public RepositoryCallResponse attach(BackupRepository br, ProgressListener pl, boolean afterMaintenance) throws BackupDiscoveryServiceException {
        alerter.l7info(Options.prefixedBy(br), "services.backup.discovery.attach", afterMaintenance);
        return query(br, pl, "attach", pbr -> pluginRepositoryService.get().attach(pbr));
    }

    /**
     * Re-reads the repository's statistics and backups without attaching it again.
     */
    public RepositoryCallResponse discoverRefresh(BackupRepository br) throws BackupDiscoveryServiceException {
        // No listener is passed; query() checks for null before each progress report.
        return query(br, null, "refresh", pbr -> pluginRepositoryService.get().query(pbr));
    }

    public RepositoryCallResponse detach(BackupRepository br) throws BackupDiscoveryServiceException {
        try {
            // Applied, not edited, settings are used; the reply only updates the database through
            // handlePluginCallResult's mapping, with no row or backup sync as in query().
            PluginBackupRepository pbr = toPluginType(br, false);
            RepositoryResponse response = pluginRepositoryService.get().detach(pbr);
            alerter.l7info(Options.prefixedBy(br), "services.backup.discovery.call.result", "detach", String.valueOf(response));
            return BackupDiscoveryUtils.handlePluginCallResult(response);
        } catch (BackupDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Destroys the repository's data at its location (used before it is recreated).
     */
    public RepositoryCallResponse destroyBackupRepository(PluginBackupRepository pbr) throws BackupDiscoveryServiceException {
        try {
            RepositoryResponse response = pluginRepositoryService.get().destroy(pbr);
            alerter.l7info("services.backup.discovery.call.result", "destroy", String.valueOf(response));
            return BackupDiscoveryUtils.handlePluginCallResult(response);
        } catch (BackupDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Runs the requested maintenance (self-healing, space reclaim, verification of all backups) on
     * the repository, reporting progress and observing the listener's stop.
     */
    public RepositoryCallResponse startMaintenance(BackupRepository br, boolean selfHealing, boolean spaceReclaim,
                                                   boolean verification, boolean resume, ProgressListener pl)
            throws BackupDiscoveryServiceException {
        try {
            PluginBackupRepository pbr = toPluginType(br, false);
            // The adapters bridge this service's listener to the plugin's progress and stop
            // callbacks. pl is required here: a null listener fails at the stop check and ends as
            // BackupDiscoveryServiceException.
            com.company.product.api.plugin.misc.progress.ProgressListener pluginPl = i -> pl.report(i);
            com.company.product.api.plugin.misc.progress.StopCheckCallback pluginStop = pl::isStopped;
            RepositoryResponse response = pluginRepositoryService.get().startMaintenance(
                    pbr, selfHealing, spaceReclaim, verification, resume, pluginPl, pluginStop);
            alerter.l7info(Options.prefixedBy(br), "services.backup.discovery.call.result", "maintenance", String.valueOf(response));
            // Checked after the plugin returns: once a stop was requested, the result is
            // CALL_STOPPED with false, whatever the plugin answered; the answer is still logged
            // above.
            if (pl.isStopped()) {
                return new RepositoryCallResponse(REPOSITORY_RESULT.CALL_STOPPED, false);
            }
            return BackupDiscoveryUtils.handlePluginCallResult(response);
        } catch (BackupDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new BackupDiscoveryServiceException(t);
        }
    }

    public DestroyBackupObjectSavepointResponse destroyBackupObjectSavepoints(BackupObject bo, List<Savepoint> savepoints,
                                                                             BackupObject.REMOVE_ACTION removeAction,
                                                                             ProgressListener pl) throws BackupDiscoveryServiceException {
        // Plain delegation; exceptions of the operation are not wrapped here.
        return destroyBackupObjectSavepointsOperation.run(bo, savepoints, removeAction, pl);
    }

    /**
     * Writes new metadata of a savepoint into the repository that holds it (the member for a
     * federated repository).
     */
    public void updateSavepointMetadata(BackupObject bo, Savepoint sp, byte[] metadata) throws BackupDiscoveryServiceException {
        try {
            BackupRepository br = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    Savepoint savepoint = gr.reattach(sp);
                    BackupObject backupObject = gr.reattach(bo);
                    // A savepoint with an actual repository id lives on that repository, such as a
                    // federated member; otherwise the backup's own repository is used. Both
                    // entities are reattached in one read so their relations can be loaded.
                    Long repositoryId = savepoint.getActualRepositoryId() != null ? savepoint.getActualRepositoryId()
                            : backupObject.getRepository().getId();
                    return (T) gr.get(BackupRepository.class, repositoryId);
                }
            });
            PluginBackupRepository pbr = toPluginType(br, false);
            RepositoryResponse response = pluginRepositoryService.get().updateSavepointMetadata(
                    pbr, bo.getUuid(), sp.getUuid(), BackupDiscoveryUtils.toPluginType(bo.getSourceType()), metadata);
            RepositoryCallResponse result = BackupDiscoveryUtils.handlePluginCallResult(response);
            // Unlike query-based calls, any result other than OK is thrown, with the result's name
            // as the message.
            if (result.getResult() != REPOSITORY_RESULT.OK) {
                throw new BackupDiscoveryServiceException(String.valueOf(result.getResult()));
            }
        } catch (BackupDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Checks which recovery points of the backup the repository still holds: savepoint uuid to
     * true when found. A backup the repository no longer holds gives every uuid false.
     */
    public Map<String, Boolean> verifyBackupObject(BackupRepository br, BackupObject bo, ProgressListener pl)
            throws BackupDiscoveryServiceException {
        try {
            PluginBackupRepository pbr = toPluginType(br, false);
            GetBackupObjectResponse response = pluginRepositoryService.get().getBackupObject(pbr, bo.getUuid(), true);
            alerter.l7info(Options.prefixedBy(bo), "services.backup.discovery.call.result", "verify", String.valueOf(response));
            // A failed reply is still mapped to get its result code, which becomes the exception
            // message.
            if (!response.isSuccess()) {
                RepositoryCallResponse result = BackupDiscoveryUtils.handlePluginCallResult(response);
                throw new BackupDiscoveryServiceException(String.valueOf(result.getResult()));
            }
            Map<String, Boolean> found = new HashMap<>();
            List<Savepoint> recorded = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    return (T) new ArrayList<>(gr.reattach(bo).getSavepoints());
                }
            });
            for (Savepoint sp : recorded) {
                // Every recorded savepoint starts as false and reported ones are then set to true.
                // A uuid reported by the repository but not recorded also appears with true.
                // Example: recorded {a,b} and reported {b,c} give {a:false, b:true, c:true}.
                found.put(sp.getUuid(), Boolean.FALSE);
            }
            if (response.getBackupObject() != null && response.getBackupObject().getSavepoints() != null) {
                for (AbstractPluginSavepoint psp : response.getBackupObject().getSavepoints()) {
                    found.put(psp.getUuid(), Boolean.TRUE);
                }
            }
            // Only the final 100 is reported; the listener is optional here.
            if (pl != null) {
                pl.report(100);
            }
            return found;
        } catch (BackupDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Re-reads one backup from the repository: recovery points added there are added here, the
     * ones gone are marked NOT_FOUND; a backup the repository no longer holds is marked
     * NOT_FOUND.
     */
    public void refreshBackupObject(BackupRepository br, BackupObject bo) throws BackupDiscoveryServiceException {
        try {
            PluginBackupRepository pbr = toPluginType(br, false);
            GetBackupObjectResponse response = pluginRepositoryService.get().getBackupObject(pbr, bo.getUuid(), true);
            if (!response.isSuccess()) {
                RepositoryCallResponse result = BackupDiscoveryUtils.handlePluginCallResult(response);
                throw new BackupDiscoveryServiceException(String.valueOf(result.getResult()));
            }
            // A successful reply without a backup object means the repository no longer holds it.
            // The null check after reattach covers a row deleted meanwhile.
            if (response.getBackupObject() == null) {
                gr.write(() -> {
                    BackupObject backupObject = gr.reattach(bo);
                    if (backupObject != null) {
                        backupObject.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                        gr.save(backupObject);
                    }
                });
                return;
            }
            // Uses the same per-backup sync as a full refresh. An existing backup's condition is
            // left as it is, because only syncBackupObjects sets it back to NORMAL.
            syncBackupObject(br, response.getBackupObject());
        } catch (BackupDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Sends a self-backup bundle to the repository as a new recovery point of the self-backup of
     * the given uuid; returns the uuid the repository gave the recovery point.
     */
    public String uploadSelfBackup(UploadSelfBackupRequest request) throws BackupDiscoveryServiceException {
        try {
            BackupRepository br = request.getBackupRepository();
            PluginBackupRepository pbr = toPluginType(br, false);
            ProgressListener pl = request.getProgressListener();
            // Here the listener is optional, and both adapters tolerate null.
            com.company.product.api.plugin.misc.progress.ProgressListener pluginPl = i -> {
                if (pl != null) {
                    pl.report(i);
                }
            };
            com.company.product.api.plugin.misc.progress.StopCheckCallback pluginStop = () -> pl != null && pl.isStopped();
            // The request's metadata goes to the plugin as JSON from the shared Gson instance,
            // encoded as UTF-8 bytes.
            String metadata = SerializationUtils.getSharedGsonInstance().toJson(request.getMetadata());
            UploadSelfBackupResponse response = pluginRepositoryService.get().uploadSelfBackup(pbr, request.getBackupUuid(),
                    request.getFile().getAbsolutePath(), metadata.getBytes(StandardCharsets.UTF_8), pluginPl, pluginStop);
            alerter.l7info(Options.prefixedBy(br), "services.backup.discovery.call.result", "uploadSelfBackup", String.valueOf(response));
            RepositoryCallResponse result = BackupDiscoveryUtils.handlePluginCallResult(response);
            if (result.getResult() != REPOSITORY_RESULT.OK) {
                throw new BackupDiscoveryServiceException(String.valueOf(result.getResult()));
            }
            // The repository's uuid for the new point is returned only after an OK result.
            return response.getSavepointUuid();
        } catch (BackupDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Exports a recovery point of the repository into a folder through the repository's plugin
     * service (the request names the backup, the recovery point, the disks, the format and the
     * target); returns the reply with the files written. A reply that is not a success fails with
     * the plugin's error and message, which keep the system's error text for the user's reason.
     */
    public ExportSavepointResponse exportSavepoint(BackupRepository br, ExportSavepointRequest request)
            throws BackupDiscoveryServiceException {
        try {
            // The caller's request object is modified: its repository is set from the applied
            // settings.
            request.setRepository(toPluginType(br, false));
            alerter.l7info(Options.prefixedBy(br), "services.backup.discovery.call.start", "export");
            ExportSavepointResponse response = pluginRepositoryService.get().exportSavepoint(request);
            alerter.l7info(Options.prefixedBy(br), "services.backup.discovery.call.result", "export", String.valueOf(response));
            if (!response.isSuccess()) {
                // The plugin reply is not mapped through handlePluginCallResult here; the message
                // is the error and its text joined by a colon.
                throw new BackupDiscoveryServiceException(response.getError() + ": " + response.getErrorMessage());
            }
            return response;
        } catch (BackupDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Raises EventError103 when the maintenance run found more corrupted (or missing) recovery
     * points than there were before it.
     */
    public void checkAndNotifyCorruptedAlarm(BackupRepository br, RepositoryCorruptedInfo before, RepositoryCorruptedInfo after) {
        try {
            if (after == null) {
                return;
            }
            // A missing before counts as zero, so all corrupted and missing points in after count
            // as new.
            long corruptedBefore = before == null ? 0 : before.getTotalCorruptedSavepoint();
            long notFoundBefore = before == null ? 0 : before.getTotalNotFoundSavepoint();
            if (after.getTotalCorruptedSavepoint() > corruptedBefore) {
                // Example: 2 corrupted before and 5 after raise one event with 3 and true. Missing
                // points raise a separate event with false, so one run can raise two events.
                alerter.alarmError(EventConstants.SOURCE.BACKUP,
                        new EventError103((int) (after.getTotalCorruptedSavepoint() - corruptedBefore), br, true));
            }
            if (after.getTotalNotFoundSavepoint() > notFoundBefore) {
                alerter.alarmError(EventConstants.SOURCE.BACKUP,
                        new EventError103((int) (after.getTotalNotFoundSavepoint() - notFoundBefore), br, false));
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Lets each call throw checked exceptions, which query() wraps like any other Throwable.
     */
    private interface QueryCall {
        RepositoryQueryResponse call(PluginBackupRepository pbr) throws Exception;
    }

    /**
     * A call that answers with the repository's state: on success the repository row (uuid,
     * consistency, statistics) and its backups are updated from the reply.
     */
    private RepositoryCallResponse query(BackupRepository br, ProgressListener pl, String what, QueryCall call)
            throws BackupDiscoveryServiceException {
        try {
            // create and open use the edited settings, the other calls the applied ones
            boolean useDesired = "create".equals(what) || "open".equals(what) || "attach".equals(what);
            PluginBackupRepository pbr = toPluginType(br, useDesired);
            alerter.l7info(Options.prefixedBy(br), "services.backup.discovery.call.start", what);
            RepositoryQueryResponse response = call.call(pbr);
            alerter.l7info(Options.prefixedBy(br), "services.backup.discovery.call.result", what, String.valueOf(response));
            RepositoryCallResponse result = BackupDiscoveryUtils.handlePluginCallResult(response);
            // Progress is 50 once the reply is in and 100 at the end; both are skipped without a
            // listener.
            if (pl != null) {
                pl.report(50);
            }
            if (result.getResult() == REPOSITORY_RESULT.OK) {
                // The database changes only on OK. The row is updated first, the backups are
                // synced against the updated row, and the stats come last because they need the
                // backup count.
                BackupRepository updated = repositoryService.update(br, response);
                int count = syncBackupObjects(updated, response);
                repositoryService.updateStats(updated, response, count);
                result.setBr(updated);
            }
            if (pl != null) {
                pl.report(100);
            }
            return result;
        } catch (BackupDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Brings the backup objects of the repository in line with the backups the repository
     * reported: new backups are added, savepoints added or updated, backups no longer reported
     * are marked NOT_FOUND (their rows stay until removed). Returns the number of backups.
     */
    private int syncBackupObjects(BackupRepository br, RepositoryQueryResponse response) throws Exception {
        List<? extends AbstractPluginBackupObject> reported = response.getBackupObjects();
        // A reply without a backup list leaves all backup rows untouched and counts the existing
        // rows instead. An empty list, unlike null, marks all of them NOT_FOUND.
        if (reported == null) {
            return countBackupObjects(br);
        }
        Set<String> reportedUuids = new HashSet<>();
        // a vApp's backup is recorded after its VMs' backups, so that its savepoints name them as its child backups
        for (AbstractPluginBackupObject pbo : reported.stream().sorted(Comparator.comparing(
                (AbstractPluginBackupObject o) -> o.getSourceType() == AbstractPluginBackupObject.SOURCE_TYPE.VCLOUD_VAPP)).toList()) {
            // a backup whose recovery points were all destroyed stays in the repository until a space
            // reclaim; it is no backup any more
            if (pbo.getSavepoints() == null || pbo.getSavepoints().isEmpty()) {
                continue;
            }
            // The uuid is added before syncing, so a backup whose sync fails still counts as
            // reported and is not marked NOT_FOUND; the failure is only logged.
            reportedUuids.add(pbo.getUuid());
            try {
                syncBackupObject(br, pbo);
            } catch (Throwable t) {
                alerter.l7error(Options.prefixedBy(br), "services.backup.discovery.bo.sync.failed", pbo.getUuid(), t.getMessage());
                alerter.error(t);
            }
        }
        gr.write(() -> {
            // One write goes over the rows of this repository, and a row is saved only when its
            // condition actually changes.
            for (BackupObject bo : gr.getMultipleByAttribute(BackupObject.class, null, BackupObject.FIELD_REPOSITORY, gr.reattach(br))) {
                if (!reportedUuids.contains(bo.getUuid()) && bo.getCondition() != Hierarchical.CONDITION.NOT_FOUND) {
                    bo.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                    gr.save(bo);
                } else if (reportedUuids.contains(bo.getUuid()) && bo.getCondition() != Hierarchical.CONDITION.NORMAL) {
                    bo.setCondition(Hierarchical.CONDITION.NORMAL);
                    gr.save(bo);
                }
            }
        });
        // The count leaves out reported backups skipped for having no recovery points.
        return reportedUuids.size();
    }

    private int countBackupObjects(BackupRepository br) throws Exception {
        Integer count = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                return (T) gr.getInstanceCount(BackupObject.class, null, BackupObject.FIELD_REPOSITORY, gr.reattach(br));
            }
        });
        // A null count is taken as zero.
        return count == null ? 0 : count;
    }

    private void syncBackupObject(BackupRepository br, AbstractPluginBackupObject pbo) throws Exception {
        BackupObject bo = gr.writeAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                // the backups on a member of a federated repository are backups of the federated repository
                BackupRepository repository = br.isFederatedRepositoryMember()
                        ? gr.get(BackupRepository.class, br.getFederatedRepositoryId()) : gr.reattach(br);
                // The lookup uses both uuid and repository, so the same uuid under another
                // repository is a separate row.
                BackupObject existing = gr.getSingleByAttribute(BackupObject.class, null,
                        BackupObject.FIELD_UUID, pbo.getUuid(), BackupObject.FIELD_REPOSITORY, repository);
                if (existing == null) {
                    // A new row starts NORMAL and non-child, with empty stats, and its name falls
                    // back to the uuid. Hypervisor and source type are mapped by enum name, so a
                    // plugin value without a same-named constant makes valueOf throw and fails
                    // this sync.
                    existing = new BackupObject()
                            .setUuid(pbo.getUuid())
                            .setName(pbo.getName() != null ? pbo.getName() : pbo.getUuid())
                            .setHvType(CommonConstants.HvType.valueOf(String.valueOf(pbo.getHypervisor())))
                            .setSourceType(BackupObject.SOURCE_TYPE.valueOf(String.valueOf(pbo.getSourceType())))
                            .setIsChild(false)
                            .setIsVmTemplate(false)
                            .setStats(new BackupObjectStats());
                    existing.setCondition(Hierarchical.CONDITION.NORMAL);
                    existing.setRepository(repository);
                }
                // The update time is set on every sync; the current time is used when the
                // repository gives none.
                existing.setUpdated(pbo.getLastUpdated() != null ? pbo.getLastUpdated() : DatetimeUtils.getCurrentDatetime());
                return (T) gr.save(existing);
            }
        });

        // Recorded savepoints are read in a separate read on the saved row, which now has an id
        // even if it was just created.
        Map<String, Savepoint> known = new HashMap<>();
        List<Savepoint> existingSavepoints = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                return (T) new ArrayList<>(gr.reattach(bo).getSavepoints());
            }
        });
        for (Savepoint sp : existingSavepoints) {
            known.put(sp.getUuid(), sp);
        }
        Set<String> reportedSavepoints = new HashSet<>();
        if (pbo.getSavepoints() != null) {
            for (AbstractPluginSavepoint psp : pbo.getSavepoints()) {
                reportedSavepoints.add(psp.getUuid());
                // Only uuids not yet recorded are passed on to the savepoint operation.
                if (!known.containsKey(psp.getUuid())) {
                    createOrUpdateSavepointOperation.addOrUpdateSavepoint(bo, psp, br);
                }
            }
        }
        // savepoints the repository no longer holds are marked NOT_FOUND, those it holds again are found
        gr.write(() -> {
            for (Savepoint sp : gr.reattach(bo).getSavepoints()) {
                // Only savepoints held by this repository, or with no holder recorded, are
                // touched. A member's refresh therefore leaves savepoints held by other members
                // alone.
                if (!reportedSavepoints.contains(sp.getUuid()) && sp.getCheckState() != Savepoint.CHECK_STATE.NOT_FOUND
                        && (sp.getActualRepositoryId() == null || sp.getActualRepositoryId().equals(br.getId()))) {
                    sp.setCheckState(Savepoint.CHECK_STATE.NOT_FOUND);
                    gr.save(sp);
                } else if (reportedSavepoints.contains(sp.getUuid()) && sp.getCheckState() == Savepoint.CHECK_STATE.NOT_FOUND
                        && (sp.getActualRepositoryId() == null || sp.getActualRepositoryId().equals(br.getId()))) {
                    sp.setCondition(Hierarchical.CONDITION.NORMAL);
                    gr.save(sp);
                }
            }
        });
    }

    /**
     * The conversion runs inside a read so the reattached entity's relations can be loaded.
     * useDesiredValues chooses between the edited and the applied settings.
     */
    private PluginBackupRepository toPluginType(BackupRepository br, boolean useDesiredValues) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                return (T) PluginDtoHelperService.toPluginType(gr, gr.reattach(br), useDesiredValues);
            }
        });
    }
}
