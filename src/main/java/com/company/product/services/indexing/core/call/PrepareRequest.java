package com.company.product.services.indexing.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.run.processing.service.scriptExecution.ScriptExecution;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * Request model for preparing a VM for indexing.
 * Contains virtual machine reference, credentials, listeners,
 * skipped devices, hypervisor type and transporter details.
 */
@Data
@Builder
public class PrepareRequest {

    /** Virtual machine to be indexed */
    private VirtualMachine vm;

    /** Credentials used to access the virtual machine */
    private Identifiable credential;

    /** Listener for stop requests */
    private StopListener stopListener;

    /** Script execution handler during preparation */
    private ScriptExecution scriptExecution;

    /** SCSI device identifiers to skip during indexing */
    private List<String> skippedScsiIdList;

    /** Hypervisor type of the source environment */
    private CommonConstants.HvType hvType;

    /** Transporter host used for data transfer */
    private TransporterHost transporterHost;
}
