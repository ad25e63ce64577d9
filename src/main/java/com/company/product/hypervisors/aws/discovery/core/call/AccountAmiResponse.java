/*
 * Response that carries back the Ami row saved by accounting, not the object that was discovered.
 */
package com.company.product.hypervisors.aws.discovery.core.call;

import com.company.product.hypervisors.aws.discovery.core.model.Ami;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The stored AMI after accounting.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AccountAmiResponse {

    /**
     * The value returned by the save, as set by accountAmi.
     */
    private Ami ami;
}
