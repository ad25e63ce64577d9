package com.company.product.services.tape.core.call;

import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.DescriptionAware;

/**
 * What a tape failure comes to: the alarm to raise (may be null), the alert text shown on the
 * device and the reason text.
 */
public class ErrorInfoResponse {

	private final BasicEvent alarm;

	private final String alert;

	private final String reasonText;

	public ErrorInfoResponse(BasicEvent alarm, String alert, String reasonText) {
		this.alarm = alarm;
		this.alert = alert;
		this.reasonText = reasonText;
	}

	public BasicEvent getAlarm() {
		return alarm;
	}

	public String getAlert() {
		return alert;
	}

	public String getReasonText() {
		return reasonText;
	}

	/**
	 * The description of the alarm, or the alert when there is no alarm to describe the failure.
	 */
	public String getAlarmDescription() {
		if (alarm instanceof DescriptionAware) {
			return ((DescriptionAware) alarm).getDescription();
		}
		return alert;
	}

	@Override
	public String toString() {
		return "ErrorInfoResponse{alarm=" + alarm + ", alert='" + alert + "', reasonText='" + reasonText + "'}";
	}
}
