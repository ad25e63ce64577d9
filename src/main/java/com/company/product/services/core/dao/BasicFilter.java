package com.company.product.services.core.dao;

/**
 * A field a list may be filtered or sorted on (implemented by the per-entity filter enums): the
 * entity field it maps to and how a filter value in text form becomes the field's type.
 */
public interface BasicFilter {

	String getField();

	Object castValue(String value) throws NoSuchFieldException;

	/**
	 * The field inside the field's value that is meant (e.g. a property of an association), or null
	 * when the field itself is meant.
	 */
	default String getSubField() {
		return null;
	}
}
