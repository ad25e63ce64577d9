// Stand-in for the VMware vSphere SDK (vim25 managed object layer, vijava-style fork) used by the program;
// no registry serves it. A plain in-memory stand-in of a vSphere host: objects live in VsphereInventory.
package com.vmware.vim25.mo;

import com.vmware.vim.idle.VimLoginService;
import com.vmware.vim.proxy.ProxyTransporterHostInfo;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.InvalidLogin;

/**
 * The entry point of a session with a vSphere host. The in-memory host accepts any non-empty
 * user name.
 */
public class ServiceInstance implements AutoCloseable {

    private final ServerConnection serverConnection;
    private final ProxyTransporterHostInfo proxy;

    public ServiceInstance(String host, Integer port, String username, String password, boolean ignoreCertificate) {
        this(host, port, username, password, ignoreCertificate, null);
    }

    /**
     * @param proxy the transporter that relays the session to the host, or null for a direct one
     */
    public ServiceInstance(String host, Integer port, String username, String password, boolean ignoreCertificate,
                           ProxyTransporterHostInfo proxy) {
        // only an account of the host's inventory is let in
        if (username == null || password == null || !password.equals(VsphereInventory.host(host).accounts.get(username.toLowerCase()))) {
            InvalidLogin fault = new InvalidLogin();
            throw fault;
        }
        this.serverConnection = new ServerConnection(host, port);
        this.serverConnection.setServiceInstance(this);
        this.proxy = proxy;
        VimLoginService.loggedIn(this);
    }

    public ServerConnection getServerConnection() {
        return serverConnection;
    }

    public ProxyTransporterHostInfo getProxy() {
        return proxy;
    }

    public AboutInfo getAboutInfo() {
        return VsphereInventory.host(serverConnection.getIp()).about;
    }

    /** The root folder of the inventory (the folder without a parent). */
    public Folder getRootFolder() {
        for (VsphereInventory.EntityRecord folder : VsphereInventory.host(serverConnection.getIp()).ofType("Folder")) {
            if (folder.parent == null) {
                return new Folder(serverConnection, new com.vmware.vim25.ManagedObjectReference("Folder", folder.morId));
            }
        }
        return null;
    }

    public IoFilterManager getIoFilterManager() {
        return new IoFilterManager(serverConnection);
    }

    public FileManager getFileManager() {
        return new FileManager(serverConnection);
    }

    public GuestOperationsManager getGuestOperationsManager() {
        return new GuestOperationsManager(serverConnection);
    }

    public LicenseManager getLicenseManager() {
        return new LicenseManager(serverConnection);
    }

    public PerformanceManager getPerformanceManager() {
        return new PerformanceManager(serverConnection);
    }

    @Override
    public void close() {
        VimLoginService.loggedOut(this);
    }
}
