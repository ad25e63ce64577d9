/*
 * Builds the notification event raised when a bare-metal recovery run ends, keeping its ids,
 * backup name, target host, status and status text for later reads. The constructor turns the
 * final status into localized title and description keys. Only COMPLETED, FAILED and STOPPED are
 * accepted, and any other status makes construction fail. The user and elapsed time feed only the
 * rendered text and are not kept on the event.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Marked non-transient and allowed at INFO, WARNING or ERROR severity; the severity itself is not
 * chosen in this class.
 */
@EventObject(
        uuid = "9FA3F5A1C289429E9E5903D14528AB84",
        id = "physical.bmr.completed",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        }
)
public class BmrCompletedEvent extends AbstractEvent {

    private String operationUuid;
    private String sessionUuid;
    private String backupName;
    private String targetHost;
    private String statusDesc;
    private PhysicalConstants.OPERATION_STATUS status;


    // user and timeSpent go only into the description arguments; all other arguments are stored in
    // fields and exposed through the getters below.
    public BmrCompletedEvent(
            String operationUuid,
            String sessionUuid,
            String backupName,
            String targetHost,
            String statusDesc,
            String user,
            Object timeSpent,
            PhysicalConstants.OPERATION_STATUS status,
            AbstractRequest.INITIATOR initiator) {


        this.operationUuid = operationUuid;
        this.sessionUuid = sessionUuid;
        this.backupName = backupName;
        this.targetHost = targetHost;
        this.status = status;
        this.statusDesc = statusDesc;

        // Switching on a null status throws NullPointerException before any text is set, since
        // Java switches on enums dereference the value.
        switch (status) {
            case COMPLETED:
                setL7Title("physical.bmr.completed.title");
                // Only the completed text takes the user, so its template has four arguments:
                // backup name, target host, user, time spent. The failed and stopped texts take
                // three.
                setL7Description("physical.bmr.completed.text", backupName, targetHost, user, timeSpent);
                break;
            case FAILED:
                setL7Title("physical.bmr.failed.title");
                setL7Description("physical.bmr.failed.text", backupName, targetHost, timeSpent);
                break;
            case STOPPED:
                setL7Title("physical.bmr.stopped.title");
                setL7Description("physical.bmr.stopped.text", backupName, targetHost, timeSpent);
                break;
            // Any status beyond the three handled ones, for example an in-progress value, is
            // rejected rather than producing an event with no title.
            default:
                throw new FeatureNotSupportedException("unsupported status: " + status);
        }
    }

    public String getOperationUuid() {
        return operationUuid;
    }

    public String getSessionUuid() {
        return sessionUuid;
    }

    public String getBackupName() {
        return backupName;
    }

    public String getTargetHost() {
        return targetHost;
    }

    public String getStatusDesc() {
        return statusDesc;
    }

    public PhysicalConstants.OPERATION_STATUS getStatus() {
        return status;
    }

}
