package com.company.product.services.hypervisor.interfaces;

import org.joda.time.DateTime;

/**
 * An item that knows when it was created.
 */
public interface HasCreateDate {

    DateTime getCreated();
}
