package com.company.product.services.hypervisor.interfaces;

/**
 * A machine that may be a template (an image machines are created from) rather than a machine of
 * its own. Machines are not templates unless they say so.
 */
public interface VmTemplateAware {

    default boolean isVmTemplate() {
        return false;
    }
}
