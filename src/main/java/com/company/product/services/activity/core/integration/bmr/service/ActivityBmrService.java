package com.company.product.services.activity.core.integration.bmr.service;

import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.util.logging.Alerter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Activities of bare-metal recovery (BMR): links each BMR activity to the operation that runs it
 * (getting the boot ISO, creating bootable media). Operations live in this server's memory, so the
 * link is kept in memory as well.
 */
@Service
public class ActivityBmrService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    private final Map<Long, String> operationUuids = new ConcurrentHashMap<>();

    /**
     * Records the operation now running the BMR activity; fails when there is no such BMR
     * activity.
     */
    public void updateActivityBmrOperationUuid(Long activityId, String operationUuid) throws ActivityServiceException {
        if (activityId == null || operationUuid == null) {
            throw new ActivityServiceException("No activity or operation to link");
        }
        Activity[] activity = new Activity[1];
        try {
            gr.read(() -> activity[0] = gr.get(Activity.class, activityId));
        } catch (Exception e) {
            throw new ActivityServiceException(e);
        }
        if (activity[0] == null || activity[0].getType() != Activity.TYPE.BMR) {
            throw new ActivityServiceException("No BMR activity " + activityId);
        }
        String previous = operationUuids.put(activityId, operationUuid);
        alerter.info("BMR activity " + activityId + " runs in operation " + operationUuid + (previous == null ? "" : " (was " + previous + ")"));
    }
}
