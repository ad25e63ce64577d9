/*
 * Defines a transient event that carries a single flag saying whether a local transporter exists.
 * It supports only info and warning severities and has no localized title or text. Its English
 * form is the same as its toString output.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.BasicEvent;

/**
 * Transient event telling whether a local transporter exists.
 */
@EventObject(
	  uuid = "8A9E9EF13FAE842E013FAE842E830000",
	  id = "transporter.defaults.ok",
	  isTransient = true,
	  supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING}
)
public class TransporterServiceDefaultsSatisfiedEvent implements BasicEvent {

	// Set only by the constructor, since there is no setter.
	private boolean localTransporterExists;

	public TransporterServiceDefaultsSatisfiedEvent(boolean localTransporterExists) {

		this.localTransporterExists = localTransporterExists;
	}

	public boolean isLocalTransporterExists() {

		return this.localTransporterExists;
	}

	@Override
	public String toString() {
		return "TransporterServiceDefaultsSatisfiedEvent{localTransporterExists=" + localTransporterExists + "}";
	}

	// Gives the same text as toString, so changing toString also changes this output.
	public String toEnglishString() {
		return this.toString();
	}
}
