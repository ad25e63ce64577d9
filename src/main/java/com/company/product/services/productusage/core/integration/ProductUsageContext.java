package com.company.product.services.productusage.core.integration;

/**
 * What a product usage integration carries from one job to the next while the jobs of a bundle
 * are counted (e.g. the hosts already counted). The integration of a platform extends it with its
 * own state; an integration without state passes none (null).
 */
public class ProductUsageContext {
}
