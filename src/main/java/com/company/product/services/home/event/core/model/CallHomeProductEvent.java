package com.company.product.services.home.event.core.model;

import com.company.product.api.support.eventBundle.ProductEvent;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A product event the call-home service recorded, with an optional detail text.
 */
@Data
@AllArgsConstructor
public class CallHomeProductEvent implements ProductEvent {

    private String eventType;
    private long timestamp;
    private String detail;
}
