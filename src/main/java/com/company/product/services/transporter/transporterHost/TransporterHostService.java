package com.company.product.services.transporter.transporterHost;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful.STATE;
import com.company.product.services.directconnect.active.event.DirectConnectTransportersEvent;
import com.company.product.services.event.EventConstants;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Small stored changes of a transporter host (state, status, progress, key, type, runtime info), each saved in its
 * own write so that discovery and deployment can report as they go.
 */
@Service
public class TransporterHostService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    /**
     * Runs the change on the stored host and returns the saved host.
     */
    private interface Change {
        void apply(TransporterHost th) throws Exception;
    }

    private TransporterHost change(TransporterHost th, Change change) throws TransporterHostServiceException {
        try {
            return gr.writeAndReturn(new ExecuteAndReturnClosure() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() throws Exception {
                    TransporterHost stored = th.getId() == null ? th : gr.get(TransporterHost.class, th.getId());
                    if (stored == null) {
                        throw new TransporterHostServiceException("transporter " + th.getName() + " no longer exists");
                    }
                    if (stored.getStateInfo() == null) {
                        stored.setStateInfo(StateInfo.createAfterInitialCreationState());
                    }
                    change.apply(stored);
                    stored.setUpdated(DatetimeUtils.getCurrentDatetime());
                    return (T) gr.save(stored);
                }
            });
        } catch (TransporterHostServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    // ------------------------------------------------------------------------------------------------ lookup

    /**
     * The transporter whose runtime info carries the uuid, or null.
     */
    public TransporterHost getByUuid(String uuid) throws TransporterHostServiceException {
        if (StringUtils.isEmpty(uuid)) {
            return null;
        }
        try {
            RuntimeInfo runtimeInfo = gr.getSingleByAttribute(RuntimeInfo.class, null, "uuid", uuid);
            return runtimeInfo == null ? null : gr.getSingleByAttribute(TransporterHost.class, null, "runtimeInfo", runtimeInfo);
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    /**
     * Transporters left in a status that a finished operation would have cleared (e.g. UPDATING after a restart).
     */
    public List<TransporterHost> getInIntermediateStatuses() throws TransporterHostServiceException {
        try {
            List<StateInfo.STATUS> intermediate = StateInfo.STATUS.getIntermediateStates();
            return gr.getAllSortedByName(TransporterHost.class).stream()
                    .filter(th -> th.getStateInfo() != null && intermediate.contains(th.getStateInfo().getStatus()))
                    .collect(Collectors.toList());
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    /**
     * A transporter reported at least its identity and version.
     */
    public boolean isValidRuntimeInfo(RuntimeInfo runtimeInfo) {
        return runtimeInfo != null && StringUtils.isNotEmpty(runtimeInfo.getUuid()) && StringUtils.isNotEmpty(runtimeInfo.getVersion());
    }

    // ------------------------------------------------------------------------------------------------ state

    /**
     * Sets the state and clears the transporter's alarms except those of the preserved event classes. An OK
     * state also drops the alert and ends the pending change (the edited values become the baseline).
     */
    public TransporterHost setState(TransporterHost th, STATE state, Class<?>... preservedAlarms) throws TransporterHostServiceException {
        TransporterHost saved = change(th, stored -> {
            stored.getStateInfo().setState(state).setStatus(StateInfo.STATUS.NONE);
            if (state == STATE.OK) {
                stored.getStateInfo().setAlert(null).setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
                stored.applyEditChanges();
            }
        });
        if (state == STATE.OK) {
            try {
                alerter.clearAlarmsWithPreservedEventsForItem(saved, preservedAlarms == null ? new Class<?>[0] : preservedAlarms);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
        return saved;
    }

    public TransporterHost setStatus(TransporterHost th, StateInfo.STATUS status) throws TransporterHostServiceException {
        return change(th, stored -> stored.getStateInfo().setStatus(status));
    }

    public TransporterHost setChangeStatus(TransporterHost th, StateInfo.CHANGE_STATUS changeStatus) throws TransporterHostServiceException {
        return change(th, stored -> stored.getStateInfo().setChangeStatus(changeStatus));
    }

    /**
     * Progress of the running deployment or discovery, 0-100.
     */
    public TransporterHost setProgress(TransporterHost th, int progress) throws TransporterHostServiceException {
        int bounded = Math.max(0, Math.min(100, progress));
        return change(th, stored -> stored.getStateInfo().setProgress(bounded));
    }

    /**
     * Shows the alert on the transporter (the last failure and why).
     */
    public TransporterHost attachAlert(TransporterHost th, Alert alert) throws TransporterHostServiceException {
        return change(th, stored -> stored.getStateInfo().setAlert(alert));
    }

    public TransporterHost setIsOutOfDate(TransporterHost th, boolean isOutOfDate) throws TransporterHostServiceException {
        return change(th, stored -> stored.setIsOutOfDate(isOutOfDate));
    }

    public TransporterHost changeType(TransporterHost th, TransporterHost.TYPE type) throws TransporterHostServiceException {
        TransporterHost saved = change(th, stored -> stored.setType(type));
        alerter.l7info("services.transporter.type.changed", saved.getName(), type);
        return saved;
    }

    // ----------------------------------------------------------------------------------------------- runtime

    /**
     * Stores a new pre-shared key as the current one (not undone by a rollback of an edit).
     */
    public TransporterHost updateKey(TransporterHost th, String key) throws TransporterHostServiceException {
        TransporterHost saved = change(th, stored -> {
            if (stored.getRuntimeInfo() == null) {
                stored.setRuntimeInfo(new RuntimeInfo());
            }
            stored.getRuntimeInfo().setKey(key).setKeyPrevious(key);
        });
        if (th.getRuntimeInfo() != null) {
            th.getRuntimeInfo().setKey(key).setKeyPrevious(key);
        }
        return saved;
    }

    public TransporterHost updateJournalServiceVersion(TransporterHost th, String journalServiceVersion, boolean journalServiceSupport)
            throws TransporterHostServiceException {
        return change(th, stored -> {
            if (stored.getRuntimeInfo() == null) {
                stored.setRuntimeInfo(new RuntimeInfo());
            }
            stored.getRuntimeInfo().setJournalServiceVersion(journalServiceVersion).setJournalServiceSupport(journalServiceSupport);
        });
    }

    /**
     * Stores what a transporter reported. Null values leave the stored value; capabilities, when given, replace
     * the stored support flags.
     *
     * @param os                   the reported operating system, or null
     * @param directConnectSupport whether the transporter accepts direct connect
     * @param journalServiceVersion the reported journal service version, or null
     * @param capabilities         a runtime info carrying the reported support flags, or null
     */
    public TransporterHost update(TransporterHost th, String uuid, String biosUuid, String version, String fingerprint,
                                  DateTime notBefore, DateTime notAfter, String os, boolean directConnectSupport,
                                  String journalServiceVersion, RuntimeInfo capabilities) throws TransporterHostServiceException {
        return change(th, stored -> {
            RuntimeInfo ri = stored.getRuntimeInfo();
            if (ri == null) {
                ri = new RuntimeInfo();
                stored.setRuntimeInfo(ri);
            }
            if (capabilities != null) {
                ri.updateItem(capabilities);
            }
            if (uuid != null) ri.setUuid(uuid);
            if (biosUuid != null) ri.setBiosUuid(biosUuid);
            if (version != null) ri.setVersion(version);
            if (fingerprint != null) ri.setFingerprint(fingerprint);
            if (notBefore != null) ri.setNotBefore(notBefore);
            if (notAfter != null) ri.setNotAfter(notAfter);
            if (os != null) ri.setOs(os);
            if (journalServiceVersion != null) ri.setJournalServiceVersion(journalServiceVersion);
            ri.setDirectConnectSupport(directConnectSupport || ri.isDirectConnectSupport());
        });
    }

    // ------------------------------------------------------------------------------------------ direct connect

    /**
     * Raises (or clears) the alarm that active direct connect transporters dialled in and wait to be accepted.
     */
    public void checkAndNotifyPendingDirectConnectTransporters() throws TransporterHostServiceException {
        try {
            List<TransporterHost> pending = gr.getMultipleByAttribute(TransporterHost.class, null,
                    "directConnectType", TransporterHost.DIRECT_CONNECT_TYPE.ACTIVE,
                    "directConnectStatus", TransporterHost.DIRECT_CONNECT_STATUS.PENDING);
            alerter.dismissAlarmsWithName(DirectConnectTransportersEvent.class);
            if (!pending.isEmpty()) {
                alerter.alarmWarning(EventConstants.SOURCE.TRANSPORTER, new DirectConnectTransportersEvent(pending.size()));
            }
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }
}
