/*
 * Exposes a description string for objects that carry one.
 */
package com.company.product.services.inventory.interfaces;

public interface HasDescription {
    String getDescription();
}
