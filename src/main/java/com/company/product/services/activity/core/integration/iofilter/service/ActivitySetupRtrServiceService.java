package com.company.product.services.activity.core.integration.iofilter.service;

import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.iofilter.model.ActivitySetupRtrService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.DatetimeUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Keeps the activity of a real-time replication service setup: its log and its final state.
 */
@Service
public class ActivitySetupRtrServiceService {

    private static final String LINE_SEPARATOR = "\n";

    @Autowired
    private GenericResolver gr;

    @Autowired
    private ActivityService activityService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private OperationService operationService;

    /**
     * Appends a line to the activity's log. A failure is logged, not thrown, so that the setup step
     * being reported goes on.
     */
    public void updateReportLog(Long activitySetupRtrServiceId, String line) {
        if (activitySetupRtrServiceId == null || line == null) {
            return;
        }
        try {
            gr.write(() -> {
                ActivitySetupRtrService activity = gr.get(ActivitySetupRtrService.class, activitySetupRtrServiceId);
                if (activity != null) {
                    String reports = activity.getReports();
                    activity.setReports(reports == null || reports.isEmpty() ? line : reports + LINE_SEPARATOR + line);
                    gr.save(activity);
                }
            });
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * Sets the final state of the activity of the setup operation {@code operationUuid}; nothing
     * happens when there is none.
     */
    public void updateStatus(String operationUuid, Activity.STATUS status, @N String statusDesc) throws ActivityServiceException {
        try {
            ActivitySetupRtrService[] found = new ActivitySetupRtrService[1];
            gr.read(() -> found[0] = gr.getSingleByAttribute(ActivitySetupRtrService.class, null,
                    ActivitySetupRtrService.COLUMN_UUID, operationUuid));
            if (found[0] != null && found[0].getActivity() != null) {
                activityService.update(found[0].getActivity().getId(), status, statusDesc, DatetimeUtils.getCurrentDatetime());
            }
        } catch (ActivityServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ActivityServiceException(e);
        }
    }

    /**
     * A setup is not kept with what it was asked to do, so it cannot be run again from its activity.
     */
    public void start(Long activityId) throws ActivityServiceException {
        throw new ActivityServiceException(new FeatureNotSupportedException("A real-time replication service setup cannot be started again"));
    }

    /**
     * Stops the operation running the setup; the setup then ends as STOPPED. Nothing happens when it
     * no longer runs.
     */
    public void stop(Long activityId, ActivityConstants.STOP_REASON reason, Object reasonDescription) throws ActivityServiceException {
        ActivitySetupRtrService activity = getByActivityId(activityId);
        Operation operation = activity == null ? null : operationService.get(activity.getUuid());
        if (operation != null) {
            operation.stop(reasonDescription);
        }
    }

    /**
     * Removes the setup record and, through its cascade, the activity.
     */
    public void remove(Long activityId) throws ActivityServiceException {
        try {
            gr.removeByAttribute(ActivitySetupRtrService.class, Restriction.withAlias("activity"), "activity.id", activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    public Long createNew(final Activity activity, final ActivitySetupRtrService activitySetupRtrService) throws ActivityServiceException {
        try {
            activitySetupRtrService.setActivity(activity);
            return gr.save(activitySetupRtrService).getId();
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * The progress of the running setup operation; 100 once the activity has ended.
     */
    public int getProgress(Activity activity) throws ActivityServiceException {
        if (!Activity.STATUS.RUNNING_STATUS.contains(activity.getStatus())) {
            return 100;
        }
        ActivitySetupRtrService specific = getByActivityId(activity.getId());
        Operation operation = specific == null ? null : operationService.get(specific.getUuid());
        return operation == null ? 0 : operation.getProgressListener().getCurrentProgress();
    }

    public ActivitySpecificInfoDto getSpecificInfo(Activity activity) throws ActivityServiceException {
        ActivitySetupRtrService specific = getByActivityId(activity.getId());
        return new ActivitySpecificInfoDto()
                .setSpecificType(Activity.TYPE.SETUP_RTR_SERVICE.name())
                .setSpecificUuid(specific == null ? null : specific.getUuid())
                .setProgress(getProgress(activity));
    }

    public ActivitySetupRtrService getByActivityId(Long activityId) throws ActivityServiceException {
        try {
            return gr.getSingleByAttribute(ActivitySetupRtrService.class, Restriction.withAlias("activity"), "activity.id", activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * After an unclean stop: an activity without its setup record is removed, a RUNNING one fails.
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
}
