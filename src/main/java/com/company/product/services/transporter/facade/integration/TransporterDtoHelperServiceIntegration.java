package com.company.product.services.transporter.facade.integration;

import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Turns a transporter into what the console shows of it. A hypervisor part may add its own deployment section.
 */
public interface TransporterDtoHelperServiceIntegration {

    TransporterHostDto toDto(TransporterHost th) throws Exception;
}
