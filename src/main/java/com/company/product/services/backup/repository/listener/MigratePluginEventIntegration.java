/*
 * Builds notification events for backup migration failures reported by plugins. createEvent maps
 * the plugin's event ID to a migration event ID. Then, under the request's account and inside
 * gr.readInNew, it loads the repository and backup object and constructs the matching event class.
 * The event is wrapped in a PluginEventHolderImpl together with both IDs. runAsService and gr come
 * from AbstractPluginEventIntegration, and the request's event parameters must be a
 * MigrateEventParameters.
 */
package com.company.product.services.backup.repository.listener;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationError12;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationError13;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationError14;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationError15;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationError16;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationError17;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationError18;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.run.processing.action.jobObject.events.EventEmpty;
import com.company.product.services.plugin.core.integration.AbstractPluginEventIntegration;
import com.company.product.services.plugin.core.integration.PluginEventHolderImpl;
import com.company.product.services.plugin.core.integration.call.CreateEventRequest;

import org.springframework.stereotype.Service;

@Service
public class MigratePluginEventIntegration extends AbstractPluginEventIntegration {


    @Override
    public PluginEventHolder createEvent(final CreateEventRequest request) {
        // A one-element array lets the nested lambdas hand back the holder; it stays null when no
        // event is built.
        final PluginEventHolder[] holder = {null};
        NotificationService.ID id = convertEventId(request.getId());
        // The cast fails for any other EventParameters type. The converted ID picks the event
        // class, while the original ID is kept in the holder.
        runAsService.runAsNoException(() -> gr.readInNew(() -> holder[0] = createEventWithParams(request.getId(), id, request.getHints(), request.getException(), (MigrateEventParameters) request.getEventParameters(), request.getPluginEventListener())), request.getAccountInfo());

        // Null here means the savepoint was absent or the task did not finish. The request text is
        // logged and null is returned to the caller.
        if (holder[0] == null) {
            request.getAlerter().l7error("services.plugin.invalid.event.created", request.toString());
        }
        return holder[0];
    }

    @Override
    protected NotificationService.ID convertEventId(NotificationService.ID id) {
        // Several plugin IDs share one event: error12 and error13 both become bm017. Empty stays
        // empty; every other ID not listed falls back to the generic bm012.
        switch (id) {
            case empty:
                break;
            case error6:
                id = NotificationService.ID.bm015;
                break;
            case error7:
                id = NotificationService.ID.bm016;
                break;
            case error13:
            case error12:
                id = NotificationService.ID.bm017;
                break;
            case error16:
                id = NotificationService.ID.bm013;
                break;
            case error18:
                id = NotificationService.ID.bm014;
                break;
            case error135:
                id = NotificationService.ID.bm018;
                break;
            default:
                id = NotificationService.ID.bm012;
        }
        return id;
    }

    private PluginEventHolder createEventWithParams(NotificationService.ID originalId, NotificationService.ID id, Hint[] hints, @N Exception exception, MigrateEventParameters eventParameters, PluginEventListener eventListener) {
        if (eventParameters.getSavepoint() == null) {
            return null;
        }
        // Severity is ERROR for every ID, including empty.
        NotificationService.SEVERITY severity = NotificationService.SEVERITY.ERROR;
        AbstractEvent event;
        // The backup object goes through gr.reattach, and the repository is read by the
        // savepoint's actual repository ID. Both are passed to every event except EventEmpty.
        BackupObject bo = gr.reattach(eventParameters.getBackupObject());
        BackupRepository br = gr.get(BackupRepository.class, eventParameters.getSavepoint().getActualRepositoryId());
        // IDs outside this switch throw FeatureNotSupportedException. With convertEventId as
        // written, only empty and bm012 to bm018 arrive here.
        switch (id) {
            case empty:
                event = new  EventEmpty();
                break;
            case bm012:
                // bm012 carries the exception message, or null when no exception came with the
                // request.
                event = new BackupMigrationError12(br, bo, exception != null ? exception.getMessage() : null);
                break;
            case bm013:
                event = new BackupMigrationError13(br, bo, getTransporter(eventParameters, hints));
                break;
            case bm014:
                event = new BackupMigrationError14(br, bo);
                break;
            case bm015:
                // bm015 and bm016 need both a transporter and a repository, so their hints must
                // include a RoleHint or getRepository throws.
                event = new BackupMigrationError15(br, bo, getTransporter(eventParameters, hints), getRepository(eventParameters, hints));
                break;
            case bm016:
                event = new BackupMigrationError16(br, bo, getTransporter(eventParameters, hints), getRepository(eventParameters, hints));
                break;
            case bm017:
                // Example: plugin ID error12 becomes bm017 and yields a BackupMigrationError17
                // with the transporter picked from the hints, held with the original ID error12.
                event = new BackupMigrationError17(br, bo, getTransporter(eventParameters, hints));
                break;
            case bm018:
                event = new BackupMigrationError18(br, bo, getRepository(eventParameters, hints));
                break;
            default:
                throw new FeatureNotSupportedException("unknown event ID " + id);
        }
        return new PluginEventHolderImpl(originalId, id, severity, event, eventListener);
    }


    /**
     * Chooses the source or target repository from the first hint whose class is exactly RoleHint.
     * Subclasses of RoleHint are not matched, because the classes are compared with equals.
     */
    private BackupRepository getRepository(MigrateEventParameters params, Hint[] hints) {
        Hint hint = null;
        for (Hint candidate : hints) {
            if (candidate.getClass().equals(RoleHint.class)) {
                hint = candidate;
                break;
            }
        }
        if (hint == null) {
            // Without a RoleHint the event cannot name a repository, so building it throws.
            throw new FeatureNotSupportedException("transporter role hint is absent");
        } else {
            NotificationService.JOB_ROLE role = ((RoleHint)hint).getRole();
            BackupRepository backupRepository;
            switch (role) {
                case SOURCE:
                    // SOURCE yields the same repository as br in createEventWithParams, read by
                    // the savepoint's actual repository ID.
                    backupRepository = gr.get(BackupRepository.class, params.getSavepoint().getActualRepositoryId());
                    break;
                case TARGET:
                    // TARGET resolves the inventory item for the target storage VID and casts it
                    // to BackupRepository before reattaching it.
                    backupRepository = gr.reattach((BackupRepository) InventoryUtils.get(gr, params.getTargetStorageVid()));
                    break;
                default:
                    throw new FeatureNotSupportedException("unknown direction " + role);
            }
            return backupRepository;
        }
    }


}
