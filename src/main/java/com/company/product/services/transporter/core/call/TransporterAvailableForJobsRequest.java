package com.company.product.services.transporter.core.call;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Can the transporter (through its proxy transporter, if any) reach the hosts a job works with?
 */
@Getter
@RequiredArgsConstructor
public class TransporterAvailableForJobsRequest {

    private final TransporterHost transporterHost;
    private final TransporterHost proxyTransporterHost;
    private final List<HostInfo> hosts;
}
