// Stand-in for the VMware vSphere SDK (vim25 managed object layer, vijava-style fork) used by the program;
// no registry serves it. A plain in-memory stand-in of a vSphere host: objects live in VsphereInventory.
package com.vmware.vim25.mo;

import com.vmware.vim25.FileFault;
import com.vmware.vim25.FileTransferInformation;
import com.vmware.vim25.GuestAuthentication;
import com.vmware.vim25.GuestFileAttributes;

import java.util.Map;

/**
 * Files of the guest of a VM, kept in the VM's record. Transfers go through
 * GuestFileTransferServer, a small local HTTP endpoint.
 */
public class GuestFileManager {

    private final ServerConnection serverConnection;
    private final VirtualMachine vm;

    public GuestFileManager(ServerConnection serverConnection, VirtualMachine vm) {
        this.serverConnection = serverConnection;
        this.vm = vm;
    }

    private Map<String, byte[]> files() {
        return VsphereInventory.vm(serverConnection.getIp(), vm.getMOR().getValue()).guestFiles;
    }

    /**
     * The auth argument is ignored here and in every other method, so any credentials pass, unlike
     * vSphere, which rejects a bad guest login.
     */
    public String createTemporaryFileInGuest(GuestAuthentication auth, String prefix, String suffix, String directoryPath) throws java.rmi.RemoteException {
        String dir = directoryPath == null || directoryPath.isEmpty() ? "/tmp" : directoryPath;
        String path = dir + "/" + (prefix == null ? "" : prefix) + "vmware" + VsphereInventory.host(serverConnection.getIp()).next()
                + (suffix == null ? "" : suffix);
        files().put(path, new byte[0]);
        return path;
    }

    public void makeDirectoryInGuest(GuestAuthentication auth, String directoryPath, boolean createParentDirectories) throws java.rmi.RemoteException {
        // createParentDirectories is ignored and an existing directory is not refused, unlike
        // vSphere, which fails in both cases.
        files().put(directoryPath.endsWith("/") ? directoryPath : directoryPath + "/", new byte[0]);
    }

    public void deleteDirectoryInGuest(GuestAuthentication auth, String directoryPath, boolean recursive) throws java.rmi.RemoteException {
        String prefix = directoryPath.endsWith("/") ? directoryPath : directoryPath + "/";
        // recursive is ignored, so the directory goes with all its contents, where vSphere refuses
        // a non-empty directory unless recursive is set.
        files().keySet().removeIf(key -> key.startsWith(prefix));
    }

    public void deleteFileInGuest(GuestAuthentication auth, String filePath) throws java.rmi.RemoteException {
        files().remove(filePath);
    }

    public void moveFileInGuest(GuestAuthentication auth, String srcFilePath, String dstFilePath, boolean overwrite) throws java.rmi.RemoteException {
        Map<String, byte[]> files = files();
        byte[] content = files.get(srcFilePath);
        if (content == null) {
            FileFault fault = new FileFault();
            fault.setFile(srcFilePath);
            throw fault;
        }
        if (!overwrite && files.containsKey(dstFilePath)) {
            com.vmware.vim25.FileAlreadyExists fault = new com.vmware.vim25.FileAlreadyExists();
            fault.setFile(dstFilePath);
            throw fault;
        }
        files.remove(srcFilePath);
        files.put(dstFilePath, content);
    }

    /**
     * @return the URL to PUT the file's content to
     */
    public String initiateFileTransferToGuest(GuestAuthentication auth, String guestFilePath, GuestFileAttributes fileAttributes,
                                              long fileSize, boolean overwrite) throws java.rmi.RemoteException {
        if (!overwrite && files().containsKey(guestFilePath)) {
            com.vmware.vim25.FileAlreadyExists fault = new com.vmware.vim25.FileAlreadyExists();
            fault.setFile(guestFilePath);
            throw fault;
        }
        return GuestFileTransferServer.url(serverConnection.getIp(), vm.getMOR().getValue(), guestFilePath);
    }

    public FileTransferInformation initiateFileTransferFromGuest(GuestAuthentication auth, String guestFilePath) throws java.rmi.RemoteException {
        byte[] content = files().get(guestFilePath);
        if (content == null) {
            FileFault fault = new FileFault();
            fault.setFile(guestFilePath);
            throw fault;
        }
        FileTransferInformation info = new FileTransferInformation();
        info.setSize(content.length);
        info.setAttributes(new GuestFileAttributes());
        info.setUrl(GuestFileTransferServer.url(serverConnection.getIp(), vm.getMOR().getValue(), guestFilePath));
        return info;
    }
}
