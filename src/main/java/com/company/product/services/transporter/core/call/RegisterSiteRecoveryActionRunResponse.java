/*
 * Holds the load results from registering a site recovery action run, fixed at construction.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.transporter.core.dto.LoadResult;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class RegisterSiteRecoveryActionRunResponse {
    private final List<LoadResult> list;
}
