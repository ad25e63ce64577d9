package com.company.product.services.hypervisor.core.call;

import com.company.product.services.hypervisor.core.dto.HostInfo;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The hosts of a hypervisor type, summarised for support bundles and usage reports.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@Accessors(chain = true)
public class CollectSupportInformationForHostsResponse {

    private List<HostInfo> hostInfoList = new ArrayList<>();
}
