package com.company.product.services.event.core.interfaces;

/**
 * An event tied to items through two numbers (typically an item id and its inventory type uuid),
 * used to find and clear the alarms of an item.
 */
public interface ParameterAware {

	Long getLParam();

	Long getRParam();
}
