package com.company.product.services.event.core.interfaces;

/**
 * Anything the EventService can fire. Its class carries the EventObject annotation.
 */
public interface BasicEvent {

	/**
	 * The event in English, for the logs.
	 */
	String toEnglishString();
}
