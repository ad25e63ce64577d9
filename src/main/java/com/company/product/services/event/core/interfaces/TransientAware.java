package com.company.product.services.event.core.interfaces;

/**
 * An event that decides per instance whether it is transient (dispatched but not stored). A null
 * answer leaves the decision to the class's EventObject annotation.
 */
public interface TransientAware {

	Boolean getTransient();
}
