/*
 * Pairs a job with the request descriptions to register for one run of it; both are set once by
 * the generated two-argument constructor and are only read afterward.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.transporter.core.dto.RequestDescription;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class RegisterJobRunRequest {
    private final Job job;
    private final List<RequestDescription> requestDescriptions;
}
