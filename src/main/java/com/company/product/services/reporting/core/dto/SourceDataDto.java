package com.company.product.services.reporting.core.dto;

/**
 * The data a collector gathered for a report, in the form its writer takes (rows for CSV, a
 * template with its context for HTML and PDF).
 */
public interface SourceDataDto {
}
