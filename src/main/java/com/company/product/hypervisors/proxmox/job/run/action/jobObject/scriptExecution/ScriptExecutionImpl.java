/*
 * Runs scripts and moves files inside a Proxmox guest for the script execution step. It passes
 * each call on to the guest operation service bean qualified "ProxmoxGuestOperationService" and
 * adds no logic of its own, except that script text is turned into a stream before upload. Program
 * start, upload, download and folder calls all take the VM and credential identifiers and send
 * them on unchanged, so any guest access rules belong to that service. The injected service is the
 * only state the methods use.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject.scriptExecution;

import com.company.product.hypervisors.proxmox.job.run.action.guest.GuestOperationService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.service.scriptExecution.ScriptExecution;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("ProxmoxScriptExecution")
public class ScriptExecutionImpl implements ScriptExecution {

    @Autowired
    @Qualifier("ProxmoxGuestOperationService")
    private GuestOperationService guestOperationService;
    private static final String TEMP_VARIABLE = "TEMP";

    @Override
    public void init(Identifiable vm, JobObjectRunContext context) throws Exception {
    }

    @Override
	public Integer startProgramInGuest(Identifiable vm, Identifiable credential, String command, String arguments, @N StopListener stopListener) throws Exception {
		// The exit value or null comes straight from the service, and the optional stop listener
		// is passed along so the service can react to a stop request.
		return guestOperationService.startProgramInGuest(vm, credential, command, arguments, stopListener);
	}

    @Override
	public void uploadFile(Identifiable vm, Identifiable credential, InputStream inputStream, String fileNameInGuest) throws Exception {
		// The caller still owns the stream and must close it; this method does not.
		guestOperationService.uploadFile(vm, credential, inputStream, fileNameInGuest);
	}

	@Override
	public void uploadFile(Identifiable vm, Identifiable credential, String windowsScript, String fileNameInGuest) throws Exception {
        // The script text is encoded as UTF-8 bytes in memory, and try-with-resources closes that
        // stream after the upload, even when the upload throws. A null script throws
        // NullPointerException before any guest call.
        try (InputStream is = new ByteArrayInputStream(windowsScript.getBytes(StandardCharsets.UTF_8))) {
			guestOperationService.uploadFile(vm, credential, is, fileNameInGuest);
		}
	}

	@Override
	public String downloadFile(Identifiable vm, Identifiable credential, String fileNameInGuest) throws Exception {
		// Returns the file content in the form the service produces.
		return guestOperationService.downloadFile(vm, credential, fileNameInGuest);
	}

	@Override
	public int downloadFileToStream(Identifiable vm, Identifiable credential, String fileNameInGuest, OutputStream outputStream) throws Exception {
		// The returned int is whatever the service reports for the copy, and the caller's output
		// stream is left open.
		return guestOperationService.downloadFileToOutputStream(vm, credential, fileNameInGuest, outputStream);
	}

	@Override
	public void deleteFolder(Identifiable vm, Identifiable credential, String folderPathInGuest) throws Exception {
		// Removal semantics, such as whether contents go too, are the service's.
		guestOperationService.deleteFolder(vm, credential, folderPathInGuest);
	}

	@Override
	public void createFolder(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
		// Passes the guest path on as given, with no normalisation.
		guestOperationService.createFolder(vm, credential, pathInGuest);
	}

	@Override
	public void createEmptyFile(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
	}

    @Override
    public void processException(Identifiable vm, Exception ex, String idButNotCreatedFilename) throws Exception {
    }

    @Override
    public String[] readEnvironmentVariableInGuest(Identifiable vm, Identifiable credential, String[] variables, @N StopListener stopListener) throws Exception {
        return null;
    }

    @Override
    public String getTempPathInGuest(Identifiable vm, Identifiable credential, @N StopListener stopListener) throws Exception {
        return null;
    }
}
