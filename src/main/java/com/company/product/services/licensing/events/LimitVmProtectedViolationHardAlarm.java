/*
 * Defines a unique notification event that is marked not dismissible and whose description names
 * the affected jobs: the constructor turns the given job list into links and passes them as the
 * text's one parameter.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.job.management.core.model.Job;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Jobs exceed the protected VM limit of the licence and are disabled.
 */
@EventObject(
        uuid = "CFA9F317486F4F9EB737C728AE64A142",
        id = "lic.protected.vm.limit",
        unique = true,
        dismissible = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class LimitVmProtectedViolationHardAlarm extends AbstractEvent {

    public LimitVmProtectedViolationHardAlarm(List<Job> jobs) {
        setL7Title("notification.lic.protected.vm.limit.title");
        setL7Description("notification.lic.protected.vm.limit.text", jobLinks(jobs));
    }

    // Maps each job through the inherited toItemLink and joins the results with comma and space;
    // an empty list yields an empty string.
    private String jobLinks(List<Job> jobs) {
        return jobs.stream().map(this::toItemLink).collect(Collectors.joining(", "));
    }
}
