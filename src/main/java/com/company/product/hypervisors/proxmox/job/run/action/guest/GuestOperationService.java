/*
 * Runs operations inside a Proxmox guest VM through the guest agent: starting programs, writing
 * and reading files, and creating or deleting folders. Each public method reattaches the VM
 * through gr inside a read-only transaction, then reattaches its host to get the API host id. It
 * then opens a ProxmoxService that try-with-resources closes when the call ends. Commands are sent
 * with vmAgentExecuteCommand, which returns a pid, and waitForCommandCompleted polls that pid
 * until the command exits, is stopped or times out. The folder commands are built for a Windows
 * command prompt.
 */
package com.company.product.hypervisors.proxmox.job.run.action.guest;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.libs.proxmox.model.ExecStatus;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.util.logging.Alerter;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("ProxmoxGuestOperationService")
public class GuestOperationService {
    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;
    /**
     * These are pieces of the Windows cmd.exe command lines, passed as separate argv entries. They
     * run cmd.exe /c mkdir <path> or cmd.exe /c rmdir /s /q <path>; the latter deletes the folder
     * and its contents without a prompt.
     */
    private static final String WINDOWS_COMMAND_PROMPT              = "cmd.exe";
    private static final String WINDOWS_COMMAND_PROMPT_ARG1         = "/c";
    private static final String WINDOWS_COMMAND_CREATE_FOLDER       = "mkdir";
    private static final String WINDOWS_COMMAND_DELETE_FOLDER       = "rmdir";
    private static final String WINDOWS_COMMAND_DELETE_FOLDER_ARG1  = "/s";
    private static final String WINDOWS_COMMAND_DELETE_FOLDER_ARG2  = "/q";

    @Transactional (readOnly = true)
    public Integer startProgramInGuest(Identifiable vm, Identifiable credential, String programPath, String arguments, @N StopListener stopListener) throws Exception {
        // The VM is reattached first and only then cast, so a non-VirtualMachine Identifiable
        // fails with ClassCastException.
        vm = gr.reattach(vm);
        return startProgramInGuestInner((VirtualMachine) vm, programPath, arguments, stopListener);
    }

    private Integer startProgramInGuestInner(VirtualMachine vm, String programPath, String arguments, @N StopListener stopListener) throws Exception {
        Integer exitCode = null;
        ProxmoxHost proxmoxHost = gr.reattach(vm.getHost());
        try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, vm)) {
            // Arguments are trimmed and split on runs of whitespace with no quote handling. For
            // example, "  -a   b " gives [-a, b], so commands becomes [programPath, -a, b]; null
            // or blank arguments leave only the program path.
            String [] argv = (arguments == null || arguments.trim().isEmpty()) ? new String[0] : arguments.trim().split("\\s+");
            String [] commands = new String[argv.length + 1];
            commands[0] = programPath;
            System.arraycopy(argv, 0, commands, 1, argv.length);
            String pid = service.vmAgentExecuteCommand(proxmoxHost.getApiHostId(),vm.getVmId().toString(), commands);
            // Returns the guest exit code, or null when the agent gave no pid, the stop listener
            // fired, or the wait ran out.
            exitCode = waitForCommandCompleted(service, proxmoxHost.getApiHostId(), vm.getVmId().toString(), pid, stopListener);
        }
        return exitCode;
    }

    @Transactional(readOnly = true)
    public void uploadFile(Identifiable vm, Identifiable credential, InputStream stream, String pathInGuest) throws Exception {
        VirtualMachine virtualMachine = gr.reattach((VirtualMachine) vm);
        ProxmoxHost proxmoxHost = gr.reattach(virtualMachine.getHost());

        try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, virtualMachine)) {
            // The whole stream is read into memory as raw bytes and then Base64-encoded for the
            // agent write call, e.g. "ab" becomes "YWI=".
            byte[] content = IOUtils.toByteArray(stream);
            // Base64 output is plain ASCII, so decoding it as UTF-8 gives the same characters.
            byte[] encodedItem  = Base64.encodeBase64(content);
            String encodeContent = new String(encodedItem, StandardCharsets.UTF_8);
            service.vmAgentFileWrite(proxmoxHost.getApiHostId(), virtualMachine.getVmId().toString(), pathInGuest, encodeContent);
        }
    }

    @Transactional (readOnly = true)
    public String downloadFile(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        vm = gr.reattach(vm);
        return downloadFileInner((VirtualMachine) vm, pathInGuest);
    }

    private String downloadFileInner(VirtualMachine vm, String pathInGuest) throws Exception {
        ProxmoxHost proxmoxHost = gr.reattach(vm.getHost());

        String content = null;
        try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, vm)) {
            // The guest path is URL-encoded for the read request, e.g. C:\tmp\a b.txt becomes
            // C%3A%5Ctmp%5Ca+b.txt. A null content is returned unchanged.
            content = service.vmAgentFileRead(proxmoxHost.getApiHostId(), vm.getVmId().toString(), URLEncoder.encode(pathInGuest, StandardCharsets.UTF_8.name()));
        }
        return content;
    }

    @Transactional (readOnly = true)
    public int downloadFileToOutputStream(Identifiable vm, Identifiable credential, String pathInGuest, OutputStream stream) throws Exception {
        vm = gr.reattach(vm);
        return downloadFileToOutputStreamInner((VirtualMachine) vm, pathInGuest, stream);
    }

    private int downloadFileToOutputStreamInner(VirtualMachine vm, String pathInGuest, OutputStream outputStream) throws Exception {
        int fileLength = 0;
        ProxmoxHost proxmoxHost = gr.reattach(vm.getHost());
        try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, vm)) {
            String content = service.vmAgentFileRead(proxmoxHost.getApiHostId(), vm.getVmId().toString(), URLEncoder.encode(pathInGuest, StandardCharsets.UTF_8.name()));
            // A null read leaves fileLength at 0, so callers cannot tell a missing result from an
            // empty file.
            if (content != null) {
                InputStream stream = IOUtils.toInputStream(content, StandardCharsets.UTF_8);
                // The count is bytes of the content re-encoded as UTF-8, so a text with non-ASCII
                // characters reports more bytes than characters.
                fileLength = IOUtils.copy(stream, outputStream);
                stream.close();
            }
        }
        return fileLength;
    }

    @Transactional (readOnly = true)
    public void deleteFolder(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        VirtualMachine virtualMachine = gr.reattach((VirtualMachine) vm);
        ProxmoxHost proxmoxHost = gr.reattach(virtualMachine.getHost());
        try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, virtualMachine)) {
            String [] commands = {WINDOWS_COMMAND_PROMPT, WINDOWS_COMMAND_PROMPT_ARG1,
                                WINDOWS_COMMAND_DELETE_FOLDER, WINDOWS_COMMAND_DELETE_FOLDER_ARG1,
                                WINDOWS_COMMAND_DELETE_FOLDER_ARG2, pathInGuest};
            String pid = service.vmAgentExecuteCommand(proxmoxHost.getApiHostId(), virtualMachine.getVmId().toString(), commands);
            // With a null stop listener, only exit or the time limit ends the wait. The exit code
            // is discarded, so a failed rmdir raises nothing here.
            waitForCommandCompleted(service, proxmoxHost.getApiHostId(), virtualMachine.getVmId().toString(), pid, null);

        }
    }

    @Transactional (readOnly = true)
    public void createFolder(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        VirtualMachine virtualMachine = gr.reattach((VirtualMachine) vm);
        ProxmoxHost proxmoxHost = gr.reattach(virtualMachine.getHost());
        try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, virtualMachine)) {
            String [] commands = {WINDOWS_COMMAND_PROMPT, WINDOWS_COMMAND_PROMPT_ARG1, WINDOWS_COMMAND_CREATE_FOLDER, pathInGuest};
            String pid = service.vmAgentExecuteCommand(proxmoxHost.getApiHostId(), virtualMachine.getVmId().toString(), commands);
            // Same wait as deleteFolder; a nonzero mkdir exit code is not reported.
            waitForCommandCompleted(service, proxmoxHost.getApiHostId(), virtualMachine.getVmId().toString(), pid, null);
        }

    }

    @Transactional (readOnly = true)
    public void downloadFile(Identifiable vm, Identifiable credential, String pathInGuest, OutputStream stream) throws Exception {
        vm = gr.reattach(vm);
        downloadFileInner((VirtualMachine) vm, pathInGuest, stream);
    }

    /**
     * Same read as downloadFileInner above, but it copies the content to outputStream as UTF-8
     * bytes and returns nothing; a null read writes nothing.
     */
    private void downloadFileInner(VirtualMachine vm, String pathInGuest, OutputStream outputStream) throws Exception {
        ProxmoxHost proxmoxHost = gr.reattach(vm.getHost());

        try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, vm)) {
            String content = service.vmAgentFileRead(proxmoxHost.getApiHostId(), vm.getVmId().toString(), URLEncoder.encode(pathInGuest, StandardCharsets.UTF_8.name()));
            if (content != null) {
                InputStream stream = IOUtils.toInputStream(content, StandardCharsets.UTF_8);
                IOUtils.copy(stream, outputStream);
                stream.close();
            }
        }
    }

    // Polls the guest agent every 5 seconds until the command exits, is stopped, or 4 hours pass
    private Integer waitForCommandCompleted(ProxmoxService service, String nodeId, String vmId, String pid, StopListener stopListener) throws Exception {
        // Sleeping before each check means even a fast command takes at least 5 seconds. Because
        // the limit test uses <=, a poll at 14,400,000 ms still loops once more, so the last check
        // is at 14,405,000 ms, 2,881 polls in all.
        Integer exitCode = null;
        if (pid != null) {
            int timeSpent = 0;
            do {
                Thread.sleep(5000);
                timeSpent += 5000;
                ExecStatus execStatus = service.vmAgentCheckExecutionStatus(nodeId, vmId, pid);
                // Exited equal to 1 marks completion. Only then is the agent's exit code taken,
                // and a non-null code ends the loop.
                if(execStatus.getExited() == 1) {
                    exitCode = execStatus.getExitcode();
                }
            } while ((timeSpent <= 4*60*60*1000) && !(stopListener != null && stopListener.isStopped()) && exitCode == null);
            return exitCode;
        }
        else return exitCode;
    }
}
