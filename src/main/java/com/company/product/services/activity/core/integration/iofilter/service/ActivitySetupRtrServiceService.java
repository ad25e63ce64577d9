package com.company.product.services.activity.core.integration.iofilter.service;

import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.integration.iofilter.model.ActivitySetupRtrService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.util.logging.Alerter;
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
}
