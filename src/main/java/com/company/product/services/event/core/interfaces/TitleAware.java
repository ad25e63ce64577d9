package com.company.product.services.event.core.interfaces;

/**
 * An event with a title, rendered in the current language and in English.
 */
public interface TitleAware {

	String getTitle();

	String getEnglishTitle();
}
