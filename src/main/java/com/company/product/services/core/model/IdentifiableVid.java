package com.company.product.services.core.model;

/**
 * An identifiable item that also knows its inventory vid (type name and id, see
 * InventoryTypeService.toVid).
 */
public interface IdentifiableVid extends Identifiable {

	String getVid();
}
