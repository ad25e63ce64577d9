package com.company.product.services.core.model;

/**
 * An inventory type: its numeric uuid, its type name and the value the type is stored as.
 */
public interface HasTypeId {

	Long getTypeUuid();

	String getTypeName();

	String getValue();
}
