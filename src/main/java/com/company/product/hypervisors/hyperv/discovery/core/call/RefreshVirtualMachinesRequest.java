/*
 * Bundles the virtual machines to refresh with a stop listener into one request, with a getter and
 * a setter for each field.
 */
package com.company.product.hypervisors.hyperv.discovery.core.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AbstractRequest;

import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * With chain = true each setter returns this; the generated constructor takes the collection, then
 * the listener, in field order.
 */
@Getter
@AllArgsConstructor
@Setter
@Accessors(chain = true)
public class RefreshVirtualMachinesRequest extends AbstractRequest {

    private Collection<VirtualMachine> virtualMachines;
    private StopListener stopListener;
}
