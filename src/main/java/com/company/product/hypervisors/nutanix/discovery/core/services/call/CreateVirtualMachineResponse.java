/*
 * Wraps the single swagger client VM configuration DTO from a VM creation call; it is null until
 * setVm is called, and setVm returns this for chaining.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services.call;

import io.swagger.client.model.GetDtoUhuraVmConfigDTO;

public class CreateVirtualMachineResponse {

    private GetDtoUhuraVmConfigDTO vm;

    public GetDtoUhuraVmConfigDTO getVm() {
        return vm;
    }

    public CreateVirtualMachineResponse setVm(GetDtoUhuraVmConfigDTO vm) {
        this.vm = vm;
        return this;
    }

    @Override
    public String toString() {
        return "CreateVirtualMachineResponse{\n" +
                " vm=" + vm + "}";
    }
}
