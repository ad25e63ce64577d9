package com.company.product.services.event.core.interfaces;

/**
 * An event with a description, rendered in the current language and in English.
 */
public interface DescriptionAware {

	String getDescription();

	String getEnglishDescription();
}
