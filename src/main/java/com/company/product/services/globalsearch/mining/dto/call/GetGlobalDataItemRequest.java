/*
 * Search request carrying categories, search text, a UI data filter and job types; the job miner
 * binds those types to :jobTypes, and an empty list matches no jobs.
 */
package com.company.product.services.globalsearch.mining.dto.call;

import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.ui.api.filter.DataFilter;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * GetGlobalDataItemRequest
 */
@Getter
@Setter
@Accessors(chain = true)
public class GetGlobalDataItemRequest {

    private List<GlobalSearchConstants.CATEGORY> categories;

    private String searchText;

    private DataFilter filter;

    private List<Job.TYPE> jobTypes;
}
