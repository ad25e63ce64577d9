/*
 * Event raised when a self-backup run starts. Besides its localized text, it keeps the targets,
 * process UUID, initiator kind and initiating account for the listeners that build the run's
 * activity. The description joins the target names with commas and adds a title derived from the
 * initiator.
 */
package com.company.product.services.selfbackup.core.event;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * A self-backup started to the given repositories; the activity of the run is created from it.
 */
@EventObject(
        uuid = "133851081BDE431D910002730820AB64",
        id = "sbk.backup.started",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class BackupSystemStartedEvent extends AbstractEvent {

    private final List<BackupRepository> targets;
    private final String processUuid;
    private final AbstractRequest.INITIATOR initiator;
    private final AccountInfo initiatorUser;

    public BackupSystemStartedEvent(List<BackupRepository> targets, String processUuid, AbstractRequest.INITIATOR initiator,
                                    AccountInfo initiatorUser) {
        // The list is copied, so later changes to the caller's list do not change the event. Null
        // becomes an empty list, so getTargets never returns null and the loop below needs no null
        // check.
        this.targets = targets == null ? new ArrayList<>() : new ArrayList<>(targets);
        this.processUuid = processUuid;
        this.initiator = initiator;
        this.initiatorUser = initiatorUser;
        List<Object> names = new ArrayList<>(this.targets.size());
        for (BackupRepository br : this.targets) {
            names.add(br.getName());
        }
        setL7Title("selfbackup.event.started.title");
        // getInitiatorTitle is inherited from AbstractEvent, and a null initiator is passed to it
        // unchanged.
        setL7Description("selfbackup.event.started.text", join(names, ", "), getInitiatorTitle(initiator));
    }

    public List<BackupRepository> getTargets() {
        return targets;
    }

    public String getProcessUuid() {
        return processUuid;
    }

    public AbstractRequest.INITIATOR getInitiator() {
        return initiator;
    }

    public AccountInfo getInitiatorUser() {
        return initiatorUser;
    }
}
