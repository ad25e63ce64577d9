/*
 * Builds and records bare-metal recovery notifications for plugin requests. createEvent first maps
 * a generic plugin error id to a recovery id with convertEventId, then, running under the
 * request's account, builds the matching event from the request's BmrEventParameters and wraps it
 * with a fixed ERROR severity. post records each posted event that is not empty as the last event
 * of the RecoveryInfo held in ephemeral data under "BMR" and the session uuid, so that object must
 * already be stored before events are posted. Transporter-based events choose the source or target
 * transporter from a role hint.
 */
package com.company.product.hypervisors.physical.bmr.core.integration;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError10;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError11;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError12;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError13;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError14;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError15;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError16;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError17;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError3;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError4;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError7;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError8;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError9;
import com.company.product.hypervisors.physical.bmr.core.listeners.BmrEventParameters;
import com.company.product.hypervisors.physical.bmr.core.model.RecoveryInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.run.processing.action.jobObject.events.EventEmpty;
import com.company.product.services.plugin.core.integration.AbstractPluginEventIntegration;
import com.company.product.services.plugin.core.integration.PluginEventHolderImpl;
import com.company.product.services.plugin.core.integration.call.CreateEventRequest;
import com.company.product.services.plugin.core.integration.call.PostEventRequest;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BmrPluginEventIntegration extends AbstractPluginEventIntegration {

    /**
     * Holds the per-session RecoveryInfo objects that post updates.
     */
    @Autowired
    private EphemeralDataService ephemeralDataService;

    //region [Public methods]

    //region [post/create]

    @Override
    public void post(PostEventRequest request) {

        Alerter alerter = request.getAlerter();
        PluginEventHolder eventHolder = request.getHolder();

        // A missing holder is reported and ignored instead of failing the post.
        if (eventHolder == null) {
            alerter.l7error("services.plugin.invalid.event.posted");
            return;
        }

        AbstractEvent event = (AbstractEvent) eventHolder.getInstance();

        // Empty placeholder events are not recorded, so they never replace a real last event.
        if (!EventEmpty.class.equals(event.getClass())) {

            // The cast requires the request to carry BmrEventParameters; any other parameter type
            // fails with ClassCastException.
            BmrEventParameters eventParameters = (BmrEventParameters) request.getEventParameters();

            // Looked up by the fixed "BMR" key plus the session uuid, and dereferenced at once, so
            // a RecoveryInfo must exist for the session before posting.
            RecoveryInfo recoveryInfo = (RecoveryInfo) ephemeralDataService.get("BMR", eventParameters.getSessionUuid());

            recoveryInfo.setLastEvent(event);
        }
    }

    @Override
    public PluginEventHolder createEvent(final CreateEventRequest request) {

        // A one-element array lets the lambda below store its result, since a lambda can only
        // capture effectively final locals.
        final PluginEventHolder[] holder = {null};
        NotificationService.ID id = convertEventId(request.getId());

        // Builds the event inside the given account context; if the holder is still null
        // afterwards, the failure is reported with the request's text.
        runAsService.runAsNoException(() -> gr.readInNew(() -> holder[0] = createEventWithParams(id, request.getHints(), request.getException(),
                        (BmrEventParameters) request.getEventParameters(), request.getPluginEventListener())),
                request.getAccountInfo());

        if (holder[0] == null) {
            request.getAlerter().l7error("services.plugin.invalid.event.created", request.toString());
        }
        return holder[0];
    }

    @Override
    protected NotificationService.ID convertEventId(NotificationService.ID id) {
        // Maps generic plugin error ids to BMR ids, and the numbers do not line up: error1 becomes
        // bmr3, error40 becomes bmr8, error130 becomes bmr14. Empty stays empty, and any other id
        // not listed falls back to bmr12.
        switch (id) {
            case error1:
                return NotificationService.ID.bmr3;
            case error2:
                return NotificationService.ID.bmr4;
            case error7:
                return NotificationService.ID.bmr7;
            case error40:
                return NotificationService.ID.bmr8;
            case error98:
                return NotificationService.ID.bmr9;
            case error10:
                return NotificationService.ID.bmr10;
            case error12:
                return NotificationService.ID.bmr11;
            case error16:
                return NotificationService.ID.bmr12;
            case error17:
                return NotificationService.ID.bmr13;
            case error130:
                return NotificationService.ID.bmr14;
            case error6:
                return NotificationService.ID.bmr15;
            case error11:
                return NotificationService.ID.bmr16;
            case error13:
                return NotificationService.ID.bmr17;
            case empty:
                return NotificationService.ID.empty;
            default:
                return NotificationService.ID.bmr12;
        }
    }

    //endregion

    //region [Private methods]

    private PluginEventHolder createEventWithParams(NotificationService.ID id, Hint[] h, @N Exception e, BmrEventParameters parameters, PluginEventListener listener) {

        AbstractEvent event = null;
        // Every event built here carries ERROR severity, whatever the id.
        NotificationService.SEVERITY severity = NotificationService.SEVERITY.ERROR;

        String sourceVid = parameters.getSourceVid();
        String targetVid = parameters.getTargetName();
        String repVid = parameters.getSourceStorageVid();
        EventConstants.ACTIVITY activity = parameters.getJobActivity();
        // One job descriptor is computed up front from the activity, hypervisor type and source id
        // and shared by every case that needs it.
        JobTypeDescriptor descriptor = eventRenderingService.describe(activity, parameters.getHvType(), sourceVid);

        // Each id that convertEventId can return has a case below, so ids reaching the default
        // come only from outside that mapping.
        switch (id) {
            case empty:
                event = new EventEmpty();
                break;
            case bmr3:
                // Repository-based errors (bmr3, 4, 7, 8, 9, 15) resolve the repository from the
                // source id, the storage id and the hints.
                event = new BmrEventError3(getItem(sourceVid), getRepository(null, sourceVid, repVid, null, h), descriptor);
                 break;
            case bmr4:
                event = new BmrEventError4(getItem(sourceVid), getRepository(null, sourceVid, repVid, null, h), descriptor);
                 break;
            case bmr7:
                event = new BmrEventError7(getItem(sourceVid), getRepository(null, sourceVid, repVid, null, h), descriptor);
                 break;
            case bmr8:
                event = new BmrEventError8(getItem(sourceVid), getRepository(null, sourceVid, repVid, null, h), descriptor);
                 break;
            case bmr9:
                event = new BmrEventError9(getItem(sourceVid), getRepository(null, sourceVid, repVid, null, h), descriptor);
                 break;
            case bmr10:
                // Transporter-based errors (bmr10, 11, 12, 16, 17) take the name of the
                // transporter chosen by the role hint; bmr10 and bmr16 also name the target.
                event = new BmrEventError10(getItem(sourceVid), getTransporter(parameters, h).getName(), targetVid, descriptor);
                 break;
            case bmr11:
                event = new BmrEventError11(getItem(sourceVid), getTransporter(parameters, h).getName(),descriptor);
                 break;
            case bmr12:
                event = new BmrEventError12(getItem(sourceVid), getTransporter(parameters, h).getName(),descriptor);
                 break;
                 case bmr13:
                event = new BmrEventError13(getItem(sourceVid), descriptor);
                 break;
            case bmr14:
                // bmr14 uses only the target name, the descriptor and a fixed false flag, with no
                // source item.
                event = new BmrEventError14(targetVid, false, descriptor);
                break;
            case bmr15:
                 event = new BmrEventError15(getItem(sourceVid), getRepository(null, sourceVid, repVid, null, h), descriptor);
                break;

            case bmr16:
                event = new BmrEventError16(getItem(sourceVid), getTransporter(parameters, h).getName(), targetVid, descriptor);
                break;

            case bmr17:
                event = new BmrEventError17(getItem(sourceVid), getTransporter(parameters, h).getName(), descriptor);
                break;
            default:
                throw new FeatureNotSupportedException("unknown event ID " + id);
        }
        // A non-null event is wrapped with the original id, the ERROR severity and the request's
        // listener.
        return event == null
                ? null
                : new PluginEventHolderImpl(id, severity, event, listener);
    }

    /**
     * Picks the transporter the error is about from the request parameters, based on the first
     * hint whose class is exactly RoleHint.
     */
    private TransporterHostInfo getTransporter(BmrEventParameters parameters, Hint[] h) {
        Hint key = null;
        for (Hint hint : h) {
            // The exact class comparison means subclasses of RoleHint are skipped; only the first
            // matching hint counts.
            if (hint.getClass().equals(RoleHint.class)) {
                key = hint;
                break;
            }
        }

        // without a role hint the target transporter is used
        if (key == null) {
            key = RoleHint.target();
        }

        NotificationService.JOB_ROLE role = ((RoleHint) key).getRole();
        TransporterHostInfo info;
        // Only SOURCE and TARGET are accepted; any other role throws instead of returning a null
        // transporter.
        switch (role) {
            case SOURCE:
                info = parameters.getSourceTransporterInfo();
                break;
            case TARGET:
                info = parameters.getTargetTransporterInfo();
                break;
            default:
                throw new FeatureNotSupportedException("unknown direction " + role);
        }

        return info;
    }

    //endregion

    //endregion
}
