/*
 * Implements ScriptExecution for VMware guests by forwarding each guest operation to
 * GuestOperationService. These operations are running a program, uploading and downloading files,
 * creating or deleting folders and files, and reading environment variables. Failures go to the
 * VmwareErrorProcessor bean. init does nothing. Only startProgramInGuest passes its stop listener
 * on to the service. getTempPathInGuest builds on readEnvironmentVariableInGuest to turn the
 * guest's TEMP variable into a path.
 */
package com.company.product.hypervisors.shared.vmware.scriptExecution;

import com.company.product.hypervisors.shared.vmware.guest.GuestOperationService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.service.scriptExecution.ScriptExecution;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("VmwareScriptExecution")
public class ScriptExecutionImpl implements ScriptExecution {

    /**
     * ErrorProcessor is prototype-scoped, but it is injected once here, so this bean keeps a
     * single instance for its whole lifetime.
     */
    @Autowired
    private ErrorProcessor errorProcessor;

    @Autowired
    private GuestOperationService guestOperationService;

    /**
     * Name of the guest environment variable that getTempPathInGuest reads.
     */
    private static final String TEMP_VARIABLE = "TEMP";



    @Override
    public void init(Identifiable vm, JobObjectRunContext jobObjectRunContext) throws Exception {
    }

    @Override
    public Integer startProgramInGuest(Identifiable vm, Identifiable credential, String programPath, String arguments,
                                       @N StopListener stopListener) throws Exception {
       return guestOperationService.startProgramInGuest(vm, credential, programPath, arguments, stopListener);
    }

    @Override
    public void uploadFile(Identifiable vm, Identifiable credential, InputStream stream, String pathInGuest)
               throws Exception {
        guestOperationService.uploadFile(vm, credential, stream, pathInGuest);
    }


    @Override
    public void uploadFile(Identifiable vm, Identifiable credential, String content, String pathInGuest)
               throws Exception {
        // Encodes the text as UTF-8 bytes. Try-with-resources closes the stream whether the upload
        // returns or throws.
        try (InputStream stream = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8))) {
            guestOperationService.uploadFile(vm, credential, stream, pathInGuest);
        }
    }

    @Override
    public String downloadFile(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        return guestOperationService.downloadFile(vm, credential, pathInGuest);
    }

    @Override
    public int downloadFileToStream(Identifiable vm, Identifiable credential, String pathInGuest,
                                    OutputStream outputStream) throws Exception {
        return guestOperationService.downloadFileToOutputStream(vm, credential, pathInGuest, outputStream);
    }

    @Override
    public void deleteFolder(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        guestOperationService.deleteFolder(vm, credential, pathInGuest);

    }

    @Override
    public void createFolder(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        guestOperationService.createFolder(vm, credential, pathInGuest);
    }

    @Override
    public void createEmptyFile(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        guestOperationService.createEmptyFile(vm, credential, pathInGuest);
    }

    @Override
    public void processException(Identifiable vm, Exception e, String actionName) throws Exception {
        // The cast expects the Identifiable to be a hypervisor VirtualMachine. Any other type
        // fails with ClassCastException before the error processor runs.
        errorProcessor.processException(e, (VirtualMachine) vm, actionName);

    }

    @Override
    public String[] readEnvironmentVariableInGuest(Identifiable vm, Identifiable credential, String[] names, @N StopListener stopListener) throws Exception
    {
        // The stop listener is not forwarded to the service here.
        return guestOperationService.readEnvironmentVariableInGuest(vm, credential, names);
    }

    @Override
    public String getTempPathInGuest(Identifiable vm, Identifiable credential, @N StopListener stopListener) throws Exception {
        // đọc biến môi trường %TEMP% trong guest
        String[] names = new String[] { TEMP_VARIABLE};
        String[] variables = readEnvironmentVariableInGuest(vm, credential, names, stopListener);

        // Each entry is read in name=value form, and the text after the first '=' is returned, so
        // "TEMP=C:\Temp" gives "C:\Temp". An entry with no '=' is returned whole, because indexOf
        // gives -1 and substring then starts at 0. An empty array gives null.
        return variables.length > 0 ? variables[0].substring(variables[0].indexOf("=")+1) : null;

    }
}
