package com.company.product.services.hypervisor.core.call;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Power a machine on or off (or suspend it). {@code graceful}: shut the guest OS down instead of
 * cutting the power.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@Accessors(chain = true)
public class ChangeVmPowerStateRequest {

    private VirtualMachine virtualMachine;
    private VmSummaryProvider.POWER_STATE powerState;
    private boolean graceful;
}
