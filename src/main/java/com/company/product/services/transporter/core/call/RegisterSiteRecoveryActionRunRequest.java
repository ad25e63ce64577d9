/*
 * Same as the job run request plus a site recovery action; the generated constructor takes job,
 * action and descriptions in that order, all final.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.transporter.core.dto.RequestDescription;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class RegisterSiteRecoveryActionRunRequest {
    private final Job job;
    private final SiteRecoveryAction siteRecoveryAction;
    /**
     * The list reference is stored as passed in.
     */
    private final List<RequestDescription> requestDescriptions;
}
