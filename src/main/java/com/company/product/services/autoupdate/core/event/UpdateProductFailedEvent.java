/*
 * Persistent event raised when a product update fails, carrying the failure reason and the elapsed
 * seconds. Its description shows the seconds through prettySeconds along with the reason.
 * onUpdateProductFailed reads getFailureReason to fill in the failure email.
 */
package com.company.product.services.autoupdate.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.RenderingUtils;

@EventObject(uuid = "A8417B7731804CB7BC8E3686A80743D2", id = "autoupdate.update.product.failed", isTransient = false, supportedSeverities = {
    PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class UpdateProductFailedEvent extends AbstractEvent {

    /*
     * Fields
     */
    private String failureReason;
    // A primitive int, so it defaults to 0; the constructor always sets it.
    private int secondsSpent;

    /*
     * Constructors
     */
    /**
     * Creates a new event to inform that the product update failed.
     *
     * @param reason the failure reason
     * @param secondsSpent the seconds spent on the update
     */
    public UpdateProductFailedEvent(final String reason, int secondsSpent) {
        super();
        this.failureReason = reason;
        this.secondsSpent = secondsSpent;
        setL7Title("autoupdate.event.update.product.failed.title");
        // The raw seconds are stored in the field, while only the description receives the
        // prettySeconds form.
        setL7Description("autoupdate.event.update.product.failed.text", RenderingUtils.prettySeconds(secondsSpent), reason);
    }

    public String getFailureReason() {
        return failureReason;
    }

    public int getSecondsSpent() {
        return secondsSpent;
    }
}
