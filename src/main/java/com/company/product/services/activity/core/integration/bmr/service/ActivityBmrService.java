package com.company.product.services.activity.core.integration.bmr.service;

import com.company.product.hypervisors.physical.bmr.core.events.BmrEndGetIsoEvent;
import com.company.product.hypervisors.physical.bmr.core.events.BmrStartGetIsoEvent;
import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.bmr.model.ActivityBmr;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.DatetimeUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Activities of bare-metal recovery (BMR): getting the recovery ISO starts a BMR activity (the start
 * event gets its id), the operation running it is linked to it, and the end event closes it.
 */
@Service
public class ActivityBmrService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private ActivityService activityService;

    @Autowired
    private OperationService operationService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @PostConstruct
    private void init() {
        alerter.addListenersForInstance(this);
    }

    /**
     * Creates the RUNNING activity of the ISO download of the signed-in user and attaches it to the event.
     */
    @EventListener
    private void onBmrStartGetIsoEvent(BmrStartGetIsoEvent event) throws ActivityServiceException {
        try {
            Long activityId = activityService.createNew(Lang.get("physical.event.bmr.start.get.iso.title"), Activity.TYPE.BMR,
                    Activity.STATUS.RUNNING, DatetimeUtils.getCurrentDatetime(), new ActivityBmr(), Activity.INITIATOR.USER, null);
            event.setActivityId(activityId);
        } catch (ActivityServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Ends the activity with the download's status (COMPLETED, FAILED or STOPPED) and failure reason.
     */
    @EventListener
    private void onBmrEndGetIsoEvent(BmrEndGetIsoEvent event) throws ActivityServiceException {
        if (event.getActivityId() != null && event.getStatus() != null) {
            activityService.update(event.getActivityId(), DtoHelperService.convertTo(Activity.STATUS.class, event.getStatus()),
                    event.getReason(), DatetimeUtils.getCurrentDatetime());
        }
    }

    /**
     * Records the operation now running the BMR activity; fails when there is no such BMR activity.
     */
    public void updateActivityBmrOperationUuid(Long activityId, String operationUuid) throws ActivityServiceException {
        if (activityId == null || operationUuid == null) {
            throw new ActivityServiceException("No activity or operation to link");
        }
        ActivityBmr activityBmr = getByActivityId(activityId);
        if (activityBmr == null) {
            throw new ActivityServiceException("No BMR activity " + activityId);
        }
        try {
            gr.save(activityBmr.setOperationUuid(operationUuid));
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * A BMR operation is run from its own page, not again from its activity.
     */
    public void start(Long activityId) throws ActivityServiceException {
        throw new ActivityServiceException(new FeatureNotSupportedException("A bare-metal recovery activity cannot be started again"));
    }

    /**
     * Stops the operation running the activity; its end event then closes the activity as STOPPED.
     */
    public void stop(Long activityId, ActivityConstants.STOP_REASON reason, Object reasonDescription) throws ActivityServiceException {
        Operation operation = getOperation(getByActivityId(activityId));
        if (operation != null) {
            operation.stop(reasonDescription);
        }
    }

    /**
     * Removes the BMR record and, through its cascade, the activity.
     */
    public void remove(Long activityId) throws ActivityServiceException {
        try {
            gr.removeByAttribute(ActivityBmr.class, Restriction.withAlias("activity"), "activity.id", activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    public Long createNew(final Activity activity, final ActivityBmr activityBmr) throws ActivityServiceException {
        try {
            activityBmr.setActivity(activity);
            return gr.save(activityBmr).getId();
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * The progress of the running operation; 100 once the activity has ended.
     */
    public int getProgress(Activity activity) throws ActivityServiceException {
        if (!Activity.STATUS.RUNNING_STATUS.contains(activity.getStatus())) {
            return 100;
        }
        Operation operation = getOperation(getByActivityId(activity.getId()));
        return operation == null ? 0 : operation.getProgressListener().getCurrentProgress();
    }

    public ActivitySpecificInfoDto getSpecificInfo(Activity activity) throws ActivityServiceException {
        ActivityBmr activityBmr = getByActivityId(activity.getId());
        return new ActivitySpecificInfoDto()
                .setSpecificType(Activity.TYPE.BMR.name())
                .setSpecificUuid(activityBmr == null ? null : activityBmr.getOperationUuid())
                .setProgress(getProgress(activity));
    }

    public ActivityBmr getByActivityId(Long activityId) throws ActivityServiceException {
        try {
            return gr.getSingleByAttribute(ActivityBmr.class, Restriction.withAlias("activity"), "activity.id", activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * After an unclean stop: an activity without its BMR record is removed, a RUNNING one fails.
     */
    public void cleanCrashedRunningActivity(Activity activity) throws ActivityServiceException {
        try {
            if (getByActivityId(activity.getId()) == null) {
                gr.remove(activity);
            } else if (activity.getStatus() == Activity.STATUS.RUNNING) {
                activityService.update(activity.getId(), Activity.STATUS.FAILED,
                        Lang.get("activity.is.failed.by.director.stopped.ungracefully"), DatetimeUtils.getCurrentDatetime());
            }
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    private Operation getOperation(ActivityBmr activityBmr) {
        return activityBmr == null || activityBmr.getOperationUuid() == null ? null : operationService.get(activityBmr.getOperationUuid());
    }
}
