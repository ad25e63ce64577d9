package com.company.product.api.services.support;

import com.company.product.api.services.support.dto.SupportBundleDto;

/**
 * The console's support bundles: generated in the background, sent to the support server, and their state.
 */
public interface SupportManagement {

    /**
     * Starts generating a bundle (logs, database, system information); returns its id.
     */
    Long generate(String description) throws SupportManagementException;

    void send(Long id) throws SupportManagementException;

    /**
     * The newest bundle, or null when there is none.
     */
    SupportBundleDto getLastSupportBundle() throws SupportManagementException;
}
