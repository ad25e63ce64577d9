package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.api.hypervisors.physical.bmr.dto.GetIsoRequestDto;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;

/**
 * Non-transient event that reports the start of getting the bare-metal recovery ISO. The activity
 * that tracks the download is attached to it when the event is raised; the end event refers to
 * that activity and to the start time.
 */
@EventObject(
        uuid = "5C0C3A52B7E04F0F8D1E2B0B7E6A4C11",
        id = "physical.bmr.start.patch.image",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO
        }
)
public class BmrStartGetIsoEvent extends AbstractEvent {

    private final String user;
    private final String host;
    private final GetIsoRequestDto request;
    private final DateTime dateTime;
    private String operationUuid;
    private Long activityId;

    public BmrStartGetIsoEvent(String user, String host, GetIsoRequestDto request, String operationUuid) {
        this.user = user;
        this.host = host;
        this.request = request;
        this.operationUuid = operationUuid;
        this.dateTime = DatetimeUtils.getCurrentDatetime();
        setL7Title("physical.event.bmr.start.get.iso.title");
        setL7Description("physical.event.bmr.start.get.iso.text", user, host);
    }

    public String getUser() {
        return user;
    }

    public String getHost() {
        return host;
    }

    public GetIsoRequestDto getRequest() {
        return request;
    }

    /** When the download was asked for. */
    public DateTime getDateTime() {
        return dateTime;
    }

    public String getOperationUuid() {
        return operationUuid;
    }

    public void setOperationUuid(String operationUuid) {
        this.operationUuid = operationUuid;
    }

    /** The activity tracking the download; null until one is attached. */
    public Long getActivityId() {
        return activityId;
    }

    public void setActivityId(Long activityId) {
        this.activityId = activityId;
    }
}
