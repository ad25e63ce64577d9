package com.company.product.services.reporting.core.operations;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.dao.GenericResolver;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the operations that build a report: the data access and the branding (logo, product
 * name) every report header shows.
 */
public abstract class AbstractCreateReportOperation {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected BrandingResolver brandingResolver;
}
