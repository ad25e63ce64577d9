/*
 * Lombok-generated data holder with a builder, getters, setters, equals, hashCode and toString. It
 * carries the virtual machine, credential, stop listener, script execution and transporter host
 * for one cleanup call.
 */
package com.company.product.services.indexing.core.call;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.run.processing.service.scriptExecution.ScriptExecution;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@Builder
@ToString
public class CleanupRequest
{
    private VirtualMachine vm;
    private Identifiable credential;
    private StopListener stopListener;
    private ScriptExecution scriptExecution;
    private TransporterHost transporterHost;
}
