package com.company.product.services.licensing.core.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * What the licensing subsystem adds to a support bundle: the licensing state, the licence
 * information and the usage held by the licensed units management.
 */
@Data
@AllArgsConstructor
public class SupportData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String state;
    private String licenseInfo;
    private com.company.product.services.licensing.allocation.model.SupportData lumSupportData;
    private com.company.product.services.licensing.jobStatus.model.SupportData jobStatusSupportData;
}
