/*
 * Builds the event reported when fetching the recovery ISO image finishes, keeping status,
 * activity id, host, user and reason. The constructor maps COMPLETED, FAILED and STOPPED to their
 * title and description keys and rejects every other status. For all three outcomes the
 * description is filled with the user and the elapsed time, so host and reason are kept only for
 * the getters.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Non-transient, allowed at INFO, WARNING or ERROR severity.
 */
@EventObject(
        uuid = "9FA3F5A1C289429E9E5903D14528AB74",
        id = "physical.bmr.end.patch.image",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        }
)
public class BmrEndGetIsoEvent extends AbstractEvent {

    //region [Fields]

    private PhysicalConstants.OPERATION_STATUS status;
    private Long activityId;
    private String host;
    private String user;
    private String reason;

    //endregion

    //region [Constructor]

    public BmrEndGetIsoEvent(PhysicalConstants.OPERATION_STATUS status, Long activityId, String host, String user, String reason, Object timespent) {

        this.status = status;
        this.activityId = activityId;
        this.host = host;
        this.user = user;
        this.reason = reason;
        String titleId;
        String bodyId;
        // A null status throws NullPointerException here; an unlisted status throws
        // FeatureNotSupportedException.
        switch (status) {
            case COMPLETED:
                titleId = "physical.event.bmr.end.get.iso.completed.title";
                bodyId = "physical.event.bmr.end.get.iso.completed.text";
                break;
            case FAILED:
                titleId = "physical.event.bmr.end.get.iso.failed.title";
                bodyId = "physical.event.bmr.end.get.iso.failed.text";
                break;
            case STOPPED:
                titleId = "physical.event.bmr.end.get.iso.stopped.title";
                bodyId = "physical.event.bmr.end.get.iso.stopped.text";
                break;
            default:
                throw new FeatureNotSupportedException("unsupported status: " + status);
        }
        setL7Title(titleId);
        // The same two arguments serve every outcome, so all three description templates must take
        // the user first and the time second.
        setL7Description(bodyId, this.user, timespent);
    }

    //endregion

    //region [Public methods]

    //region [get/find]

    public PhysicalConstants.OPERATION_STATUS getStatus() {
        return status;
    }

    public Long getActivityId() {
        return activityId;
    }

    public String getHost() {
        return host;
    }

    public String getUser() {
        return user;
    }

    public String getReason() {
        return reason;
    }

    //endregion

    //endregion
}
