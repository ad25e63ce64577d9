/*
 * Builds the event reported when creation of bootable recovery media finishes, keeping status,
 * host, activity id, user and reason. The constructor picks one title key and one description key
 * per final status, plus one subject value for the description. COMPLETED and FAILED name the host
 * and STOPPED names the user; other statuses are rejected. The activity id is the only field that
 * can be changed after construction.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "9FA3F5A1C289429E9E5903D14528AB64",
        id = "physical.bmr.end.create.bootable.media",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        }
)
public class BmrEndCreateBootableMediaEvent extends AbstractEvent {

    //region [Fields]

    private String host;
    // Unlike the other fields this one has a setter, so it can be filled in or replaced after the
    // event is built.
    private Long activityId;
    private PhysicalConstants.OPERATION_STATUS status;
    private String user;
    // Stored and returned by getReason but not passed to the title or description.
    private String reason;

    //endregion

    //region [Constructor]

    public BmrEndCreateBootableMediaEvent(PhysicalConstants.OPERATION_STATUS status, String host, Long activityId, String user, String reason, Object timespent) {

        this.status = status;
        this.host = host;
        this.activityId = activityId;
        this.user = user;
        this.reason = reason;
        String titleId;
        String bodyId;
        // Every branch that does not throw assigns this, so the null start value never reaches
        // setL7Description.
        Object bodyParam = null;

        switch (status) {
            case COMPLETED:
                bodyParam = this.host;
                titleId = "physical.event.bmr.end.create.bootable.media.completed.title";
                bodyId = "physical.event.bmr.end.create.bootable.media.completed.text";
                break;
            case FAILED:
                bodyParam = this.host;
                titleId = "physical.event.bmr.end.create.bootable.media.failed.title";
                bodyId = "physical.event.bmr.end.create.bootable.media.failed.text";
                break;
            case STOPPED:
                // For a stopped run the description names who stopped it rather than the host, so
                // the stopped text template expects a user in its first slot.
                bodyParam = this.user;
                titleId = "physical.event.bmr.end.create.bootable.media.stopped.title";
                bodyId = "physical.event.bmr.end.create.bootable.media.stopped.text";
                break;
            default:
                throw new FeatureNotSupportedException("unsupported status: " + status);
        }
        // Title and description are set once, after the switch, so each status only has to pick
        // its two keys and its subject value.
        setL7Title(titleId);
        // The description always gets exactly two arguments: the subject chosen above, then the
        // elapsed time.
        setL7Description(bodyId, bodyParam, timespent);
    }

    //endregion

    //region [Public methods]

    //region [get/find]

    public String getHost() {
        return host;
    }

    public Long getActivityId() {
        return activityId;
    }

    // Only mutator in the class; it changes the stored id but not the title or description already
    // set.
    public void setActivityId(Long activityId) {
        this.activityId = activityId;
    }

    public PhysicalConstants.OPERATION_STATUS getStatus() {
        return status;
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
