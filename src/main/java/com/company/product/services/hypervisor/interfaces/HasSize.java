package com.company.product.services.hypervisor.interfaces;

/**
 * An item whose size is known: its capacity and its allocated space, in KB. An item that does not
 * track one of them reports CommonConstants.NO_DATA for it.
 */
public interface HasSize {

    Long getCapacityKb();

    Long getAllocatedKb();
}
