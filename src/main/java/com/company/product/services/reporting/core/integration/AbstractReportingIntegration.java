package com.company.product.services.reporting.core.integration;

/**
 * Base of the reporting integrations.
 */
public abstract class AbstractReportingIntegration implements ReportingIntegration {
}
