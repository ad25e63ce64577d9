/*
 * Holds the fixed vocabulary of expert automation: the job outcomes a workflow can trigger on and
 * the named job values handed to workflow actions.
 */
package com.company.product.services.util.expert.automation.core;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

public class ExpertAutomationConstants {

    public enum TRIGGER_CONDITION {
        NONE,
        JOB_FINISHED,
        JOB_SUCCEEDED,
        JOB_STOPPED,
        JOB_FAILED,
    }

    public static final char PARAMETER_PREFIX = '$';

    @Getter
    @RequiredArgsConstructor
    public enum PARAMETER {

        TENANT_UUID("tenantuuid"),
        JOB_ID("jobid"),
        JOB_NAME("jobname"),
        JOB_STATE("jobstate"),
        JOB_DURATION("jobduration"),
        JOB_TRANSFERRED("jobtransferred"),
        JOB_SPEED("jobspeed"),

        ;

        /**
         * Lowercase key of the parameter, exposed through the Lombok getter.
         */
        private final String value;

    }

}
