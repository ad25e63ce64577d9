package com.company.product.services.event.core.interfaces;

/**
 * An event about inventory items, named by their vids.
 */
public interface RelatedEntityAware {

	String[] getRelatedVids();

	void setRelatedVids(String... relatedVids);
}
