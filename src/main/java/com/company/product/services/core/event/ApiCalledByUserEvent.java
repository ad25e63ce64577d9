/*
 * Marker event registered under id api.called.by.user as transient and silent. It carries no
 * fields of its own.
 */
package com.company.product.services.core.event;

import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.BasicEvent;

/**
 * Generated in case of API request by user.
 */
@EventObject(
        uuid = "UDK98LEO49F78E82017DKIOR8CI90328",
        id = "api.called.by.user",
        isTransient = true,
        isSilent = true
)
public class ApiCalledByUserEvent implements BasicEvent {

    /**
     * The class does not override toString(), so this returns Object's default class-name-and-hash
     * form.
     */
    public String toEnglishString() {
        return this.toString();
    }
}
