/*
 * Runs programs and moves files inside a VMware guest through the vSphere guest operations API,
 * logging in with the guest account from a stored credential. Each public method first turns the
 * VM into a managed object id, connection details and guest login via
 * getGuestOperationExecutionInfo. It then opens its own ServiceInstance in try-with-resources, so
 * the session closes when the call ends. The private Inner methods take an already open
 * ServiceInstance, which lets startProgramInGuestAndGetOutput create a temp file, run the program
 * and read its output in one session. File bodies travel over HTTP to a transfer URL the server
 * hands out, after getPath fills in the host.
 */
package com.company.product.hypervisors.shared.vmware.guest;

import com.company.product.hypervisors.shared.vmware.guest.call.GuestProgramExecutionResponse;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenterHostInfo;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.Utils;
import com.vmware.vim25.FileTransferInformation;
import com.vmware.vim25.GuestFileAttributes;
import com.vmware.vim25.GuestProcessInfo;
import com.vmware.vim25.GuestProgramSpec;
import com.vmware.vim25.NamePasswordAuthentication;
import com.vmware.vim25.mo.GuestFileManager;
import com.vmware.vim25.mo.GuestOperationsManager;
import com.vmware.vim25.mo.GuestProcessManager;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.rmi.RemoteException;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The shown fields are only injected beans and constants, so calls share no state; each call
 * builds its own GuestOperationExecutionInfo and connection.
 */
@Component
public class GuestOperationService {

    /**
     * Resolver whose read callback reattaches the VM entity before its host details are read.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Receives errors that are logged but not rethrown: a failed temp file delete, or a folder
     * that already existed.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    /**
     * Compared with the simple class name of a failure's root cause, so createFolder can tell an
     * existing directory from other errors.
     */
    private static final String FILE_ALREADY_EXISTS = "FileAlreadyExists";
    private static final String APPLICATION_OCTET_STREAM = "application/octet-stream";
    /**
     * Host placeholder that getPath looks for in transfer URLs.
     */
    private static final String TARGET_HOST_TOKEN = "*";

    /**
     * Blocks until the guest process exits, is stopped, or runs past the time limit, and returns
     * its exit code; the code can be null when the process was terminated before one was seen.
     */
    public Integer startProgramInGuest(Identifiable vm, Identifiable credential, String programPath, String arguments, @N StopListener stopListener) throws Exception {

        GuestOperationExecutionInfo gei = getGuestOperationExecutionInfo((VirtualMachine)vm, (Credential) credential);
        try (ServiceInstance si = VmwareUtils.createServiceInstance(gei.getHostInfo())) {
            return startProgramInGuestInner(si, gei, programPath, arguments, stopListener);
        }
    }

    private Integer startProgramInGuestInner(ServiceInstance serviceInstance, GuestOperationExecutionInfo gei, String programPath, String arguments,  @N StopListener stopListener) throws Exception {

        com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(gei.getMorId(), serviceInstance);

        GuestOperationsManager gom = serviceInstance.getGuestOperationsManager();
        GuestProcessManager gpm = gom.getProcessManager(vmwareVm);
        GuestProgramSpec spec = new GuestProgramSpec();
        spec.setProgramPath(programPath);
        spec.setArguments(arguments);
        // The returned pid identifies the process both for polling and for termination.
        long pid = gpm.startProgramInGuest(gei.getNpa(), spec);
        Integer exitCode;

        // The loop sleeps before each check, so even a quick program takes at least 5 seconds. The
        // limit is crossed on the 2881st poll, when timeSpent reaches 14,405,000 ms.
        int timeSpent = 0;
        do {
            Thread.sleep(5000);
            timeSpent+=5000;
            exitCode = getExitCode(gpm, gei.getNpa(), pid);
            // terminate after 4 hours or when stopped
            if (timeSpent>14400000 || (stopListener!=null && stopListener.isStopped())) {
                // After terminating, the loop breaks instead of waiting for an exit code, so the
                // value from the last poll is returned; it is null if the process was still
                // running then.
                gpm.terminateProcessInGuest(gei.getNpa(), pid);
                break;
            }
        } while (exitCode == null);
        return exitCode;
    }

    /**
     * Redirects the program's output and errors into a guest temp file, runs the program, and
     * returns the exit code together with the file's text. The finally block deletes the temp file
     * whether or not the run succeeded.
     */
    public GuestProgramExecutionResponse startProgramInGuestAndGetOutput(Identifiable vm,
                                                                         Identifiable credential,
                                                                         String programPath,
                                                                         String arguments,
                                                                         @N ProgressListener pl) throws Exception {

        GuestOperationExecutionInfo gei = getGuestOperationExecutionInfo((VirtualMachine)vm, (Credential) credential);
        try (ServiceInstance si = VmwareUtils.createServiceInstance(gei.getHostInfo())) {
            String tempFilePath = createTempFile(si, gei);
            try {
                // The redirection is appended to the argument string, so output reaches the temp
                // file only when the launched program interprets these redirections, as a shell
                // does; for example, arguments "-l" become "-l > <temp path> 2>&1".
                arguments += " > " + tempFilePath + " 2>&1";
                // pl is passed where a StopListener is expected, so stopping it also ends the wait
                // and terminates the guest process.
                Integer exitCode = startProgramInGuestInner(si, gei, programPath, arguments, pl);
                // The output is read even when the run was terminated, returning whatever had been
                // written to the file by then.
                String output = downloadFileInner(si, gei, tempFilePath);
                return new GuestProgramExecutionResponse().setExitCode(exitCode).setOutput(output);
            } finally {
                try {
                    // A fresh VM reference and file manager are built here because the ones made
                    // inside the inner methods are not in scope.
                    si.getGuestOperationsManager().getFileManager(VmwareUtils.createVm(gei.getMorId(), si)).deleteFileInGuest(gei.getNpa(), tempFilePath);
                } catch (Exception e) {
                    // a temp file left behind does not fail the program's run
                    alerter.error(e);
                }
            }
        }
    }

    /**
     * Asks the guest to create a new empty temporary file and returns its guest path; both callers
     * use it on the session they already hold.
     */
    private String createTempFile(ServiceInstance serviceInstance, GuestOperationExecutionInfo gei) throws RemoteException {
        com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(gei.getMorId(), serviceInstance);
        GuestOperationsManager gom = serviceInstance.getGuestOperationsManager();
        GuestFileManager gfm = gom.getFileManager(vmwareVm);
        return gfm.createTemporaryFileInGuest(gei.getNpa(), "", "", "");
    }

    /**
     * Every failure, including errors and runtime exceptions, is wrapped in an Exception with a
     * localized message naming path. That path is null if the failure came before the transfer was
     * initiated, and the transfer URL after it.
     */
    public void uploadFile(Identifiable vm, Identifiable credential, InputStream stream, String pathInGuest) throws Exception {

        GuestOperationExecutionInfo gei = getGuestOperationExecutionInfo((VirtualMachine)vm, (Credential) credential);
        String path = null;
        try (ServiceInstance si = VmwareUtils.createServiceInstance(gei.getHostInfo())) {
            com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(gei.getMorId(), si);
            GuestOperationsManager gom = si.getGuestOperationsManager();
            GuestFileManager gfm = gom.getFileManager(vmwareVm);
            // The stream is read fully into memory; its length gives the size that is declared to
            // the guest and sent as Content-Length.
            // The transfer is started with overwrite set to true, so an existing file at
            // pathInGuest is replaced.
            byte[] data = IOUtils.toByteArray(stream);
            long size = data.length;
            // The returned value is the upload URL, not the guest path; it serves as the PUT
            // target and as the path in error messages.
            path = gfm.initiateFileTransferToGuest(gei.getNpa(), pathInGuest, new GuestFileAttributes(), size, true);
            path = getPath(si, path);
            HttpURLConnection connection;
            connection = (HttpURLConnection) (new URL(path)).openConnection();
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", APPLICATION_OCTET_STREAM);
            connection.setRequestProperty("Content-Length", Long.toString(size));
            OutputStream outputStream = connection.getOutputStream();
            StreamUtils.copyStream(new ByteArrayInputStream(data), outputStream);
            // Reading the response code makes the connection finish sending the body and wait for
            // the server's reply before disconnecting. A code outside 2xx fails the upload.
            int responseCode = connection.getResponseCode();
            connection.disconnect();
            if (responseCode / 100 != 2) {
                throw new java.io.IOException("HTTP " + responseCode);
            }

        } catch (Throwable t) {
            throw new Exception(Lang.get("vmware.guest.operations.failed.upload", new Object[]{path, t.getMessage()}), t);
        }
    }

    /**
     * Returns the whole guest file as one String, so it suits files small enough to hold in
     * memory.
     */
    public String downloadFile(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        GuestOperationExecutionInfo gei = getGuestOperationExecutionInfo((VirtualMachine)vm, (Credential) credential);
        try (ServiceInstance si = VmwareUtils.createServiceInstance(gei.getHostInfo())) {
            return downloadFileInner(si, gei, pathInGuest);
        }
    }

    /**
     * Asks the guest for a download URL, resolves its host with getPath, and reads the whole
     * response body as the result.
     */
    private String downloadFileInner(ServiceInstance serviceInstance, GuestOperationExecutionInfo gei,String pathInGuest) throws Exception {

        com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(gei.getMorId(), serviceInstance);
        GuestOperationsManager gom = serviceInstance.getGuestOperationsManager();
        GuestFileManager gfm = gom.getFileManager(vmwareVm);
        FileTransferInformation fti = gfm.initiateFileTransferFromGuest(gei.getNpa(), pathInGuest);
        String path = fti.getUrl();
        path = getPath(serviceInstance, path);

        URL url = new URL(path);
        try (InputStream stream = url.openStream()) {
            return StreamUtils.readStream(stream);
        }
    }

    /**
     * Returns the number of bytes copied as counted by IOUtils.copy, which gives -1 when the count
     * exceeds Integer.MAX_VALUE.
     */
    public int downloadFileToOutputStream(Identifiable vm, Identifiable credential, String pathInGuest, OutputStream stream) throws Exception {
        GuestOperationExecutionInfo gei = getGuestOperationExecutionInfo((VirtualMachine)vm, (Credential) credential);
        try (ServiceInstance si = VmwareUtils.createServiceInstance(gei.getHostInfo())) {
            return downloadFileToOutputStreamInner(si, gei, pathInGuest, stream);
        }
    }

    private int downloadFileToOutputStreamInner(ServiceInstance serviceInstance, GuestOperationExecutionInfo gei,String pathInGuest, OutputStream outputStream) throws Exception {
        com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(gei.getMorId(), serviceInstance);
        GuestOperationsManager gom = serviceInstance.getGuestOperationsManager();
        GuestFileManager gfm = gom.getFileManager(vmwareVm);
        FileTransferInformation fti = gfm.initiateFileTransferFromGuest(gei.getNpa(), pathInGuest);
        String path = fti.getUrl();
        path = getPath(serviceInstance, path);

        URL url = new URL(path);
        try (InputStream stream = url.openStream()) {
            return IOUtils.copy(stream, outputStream);
        }
    }


    /**
     * Deletes the directory recursively, contents included.
     */
    public void deleteFolder(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
       GuestOperationExecutionInfo gei = getGuestOperationExecutionInfo((VirtualMachine)vm, (Credential) credential);
        try (ServiceInstance si = VmwareUtils.createServiceInstance(gei.getHostInfo())) {
            com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(gei.getMorId(), si);
            GuestOperationsManager gom = si.getGuestOperationsManager();
            GuestFileManager gfm = gom.getFileManager(vmwareVm);
            gfm.deleteDirectoryInGuest(gei.getNpa(), pathInGuest, true);
        }
    }

    /**
     * Makes the directory along with any missing parents. If it already exists, the error is
     * logged, the old directory and all its contents are deleted, and an empty one is made in its
     * place. Any other remote error is rethrown.
     */
    public void createFolder(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        GuestOperationExecutionInfo gei = getGuestOperationExecutionInfo((VirtualMachine)vm, (Credential) credential);
        try (ServiceInstance si = VmwareUtils.createServiceInstance(gei.getHostInfo())) {
            com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(gei.getMorId(), si);
            GuestOperationsManager gom = si.getGuestOperationsManager();
            GuestFileManager gfm = gom.getFileManager(vmwareVm);
            try {
                gfm.makeDirectoryInGuest(gei.getNpa(), pathInGuest, true);
            } catch (RemoteException e) {
                //Folder already exists
                if (FILE_ALREADY_EXISTS.equals(Utils.getRootCause(e).getClass().getSimpleName())) {
                    alerter.error(e);
                    // deleteFolder resolves the VM again and opens a second connection, while the
                    // outer one stays open for the retry below.
                    deleteFolder(vm, credential, pathInGuest);
                    gfm.makeDirectoryInGuest(gei.getNpa(), pathInGuest, true);
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * Streams the guest file into the caller's stream without returning a byte count.
     */
    public void downloadFile(Identifiable vm, Identifiable credential, String pathInGuest, OutputStream stream) throws Exception {
        GuestOperationExecutionInfo gei = getGuestOperationExecutionInfo((VirtualMachine)vm, (Credential) credential);
        try (ServiceInstance si = VmwareUtils.createServiceInstance(gei.getHostInfo())) {
            downloadFileInner(si, gei, pathInGuest, stream);
        }
    }

    /**
     * Returns the guest values for the given variable names, read under the guest credential.
     */
    public String[] readEnvironmentVariableInGuest(Identifiable vm, Identifiable credential, String[] names) throws Exception {
       GuestOperationExecutionInfo gei = getGuestOperationExecutionInfo((VirtualMachine)vm, (Credential) credential);
        try (ServiceInstance si = VmwareUtils.createServiceInstance(gei.getHostInfo())) {
            com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(gei.getMorId(), si);
            GuestOperationsManager gom = si.getGuestOperationsManager();
            GuestProcessManager gpm = gom.getProcessManager(vmwareVm);
            return gpm.readEnvironmentVariableInGuest(gei.getNpa(), names);
        }
    }

    /**
     * Creates an empty file at pathInGuest by making a temp file and moving it there. Overwrite is
     * false, so the move fails if pathInGuest already exists.
     */
    public void createEmptyFile(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        GuestOperationExecutionInfo gei = getGuestOperationExecutionInfo((VirtualMachine)vm, (Credential) credential);
        try (ServiceInstance si = VmwareUtils.createServiceInstance(gei.getHostInfo())) {
            String tempFilePath = createTempFile(si, gei);
            com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(gei.getMorId(), si);
            GuestOperationsManager gom = si.getGuestOperationsManager();
            GuestFileManager gfm = gom.getFileManager(vmwareVm);
            gfm.moveFileInGuest(gei.getNpa(), tempFilePath, pathInGuest, false);
        }
    }

    /**
     * Lists only the process with this pid. The wait loop treats null as still running, whether it
     * comes from an empty list or from a process that has no exit code yet.
     */
    private Integer getExitCode(GuestProcessManager gpm, NamePasswordAuthentication npa, long pid) throws Exception {
        GuestProcessInfo[] processes = gpm.listProcessesInGuest(npa, new long[]{pid});
        return (processes != null && processes.length > 0) ? processes[0].getExitCode() : null;
    }

    /**
     * Reads the VM and its host details inside gr.read after reattaching the VM. It fills a result
     * object because the lambda cannot assign this method's local variables. VMware VMs supply
     * their host info directly, vCloud VMs are mapped to their vCenter's host, port and login, and
     * any other VM type gets FeatureNotSupportedException.
     */
    private GuestOperationExecutionInfo getGuestOperationExecutionInfo(VirtualMachine vm, Credential credential) throws Exception {
        GuestOperationExecutionInfo result = new GuestOperationExecutionInfo();
        gr.read(()-> {
            VirtualMachine localVm = gr.reattach(vm);
            String morId = null;
            VmwareHostInfo hostInfo = null;

            if (localVm instanceof com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine) {
                hostInfo = VmwareUtils.toHostInfo(gr, (com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine)localVm);
                morId = ((com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine)localVm).getMorId();
            } else if (localVm instanceof com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine) {
                VirtualCenterHostInfo vcloudHostInfo = VcloudUtils.toVcenterHostInfo(gr, (com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine) localVm);
                morId = ((com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine)localVm).getMorId();
                hostInfo = new VmwareHostInfo(vcloudHostInfo.getHost(), vcloudHostInfo.getPort(), vcloudHostInfo.getUsername(), vcloudHostInfo.getPassword(), false, null);
            } else {
                throw new FeatureNotSupportedException();
            }

            // The guest login comes from the credential; the host login is used only for the
            // vSphere connection.
            NamePasswordAuthentication npa = new NamePasswordAuthentication();
            npa.setUsername(credential.getUsername());
            npa.setPassword(credential.getPassword());

            result.setMorId(morId).setHostInfo(hostInfo).setNpa(npa);
        });

        return result;
    }

    /**
     * Same transfer as the String variant, but copies the body into the caller's stream instead of
     * returning it.
     */
    private void downloadFileInner(ServiceInstance serviceInstance, GuestOperationExecutionInfo gei,String pathInGuest, OutputStream outputStream) throws Exception {
        com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(gei.getMorId(), serviceInstance);
        GuestOperationsManager gom = serviceInstance.getGuestOperationsManager();
        GuestFileManager gfm = gom.getFileManager(vmwareVm);
        FileTransferInformation fti = gfm.initiateFileTransferFromGuest(gei.getNpa(), pathInGuest);
        String path = fti.getUrl();
        path = getPath(serviceInstance, path);

        URL url = new URL(path);
        try (InputStream stream = url.openStream()) {
            StreamUtils.copyStream(stream, outputStream);
        }
    }

    // replaces the target host placeholder in a transfer URL with the server's address
    private String getPath(ServiceInstance serviceInstance, String path) {
        // Only a URL containing the placeholder is changed: each '*' is replaced by the IP of the
        // connected server, and any other URL is returned as is.
        if (path.contains(TARGET_HOST_TOKEN)) path = path.replace(TARGET_HOST_TOKEN, serviceInstance.getServerConnection().getIp());
        return path;
    }

}
