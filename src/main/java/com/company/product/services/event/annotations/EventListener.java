package com.company.product.services.event.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method (private ones too) with one parameter, the event type it listens to. The
 * EventService calls it for every fired event of that type or a subtype, once the owning object
 * was registered with addListenersForInstance.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventListener {
}
