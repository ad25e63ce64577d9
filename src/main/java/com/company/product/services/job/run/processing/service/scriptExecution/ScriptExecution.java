package com.company.product.services.job.run.processing.service.scriptExecution;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs programs and moves files inside the guest OS of a VM (pre/post job scripts, log truncation,
 * re-IP). Implementations reach the guest through the hypervisor's guest operations, an agent or
 * a transporter. init must be called first.
 */
public interface ScriptExecution {

    void init(Identifiable vm, JobObjectRunContext jobObjectRunContext) throws Exception;

    String getTempPathInGuest(Identifiable vm, Identifiable credential, @N StopListener stopListener) throws Exception;

    /**
     * @return the exit code of the program, or null when it is unknown
     */
    Integer startProgramInGuest(Identifiable vm, Identifiable credential, String programPath, String arguments, @N StopListener stopListener) throws Exception;

    String[] readEnvironmentVariableInGuest(Identifiable vm, Identifiable credential, String[] names, @N StopListener stopListener) throws Exception;

    void createFolder(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception;

    void createEmptyFile(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception;

    void deleteFolder(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception;

    void uploadFile(Identifiable vm, Identifiable credential, String content, String pathInGuest) throws Exception;

    void uploadFile(Identifiable vm, Identifiable credential, InputStream stream, String pathInGuest) throws Exception;

    /**
     * @return the content of the file
     */
    String downloadFile(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception;

    /**
     * @return the number of bytes written to the stream
     */
    int downloadFileToStream(Identifiable vm, Identifiable credential, String pathInGuest, OutputStream outputStream) throws Exception;

    /**
     * Turns a failure of a guest operation into the matching alarm and rethrows it.
     */
    void processException(Identifiable vm, Exception e, String actionName) throws Exception;
}
