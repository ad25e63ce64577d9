package com.company.product.services.agent.volatiles;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.services.util.volatiles.integration.AbstractVolatileObjectInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A request a job left running on a transporter (e.g. an open session): the transporter and the request to cancel
 * when the job does not end it itself.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public class PendingTransporterRequestVolatileObjectInfo extends AbstractVolatileObjectInfo {

    private TransporterHostInfo transporterHostInfo;
    private String request;
}
