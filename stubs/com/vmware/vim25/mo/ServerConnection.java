// Stand-in for the VMware vSphere SDK (vim25 managed object layer, vijava-style fork) used by the program;
// no registry serves it. A plain in-memory stand-in of a vSphere host: objects live in VsphereInventory.
package com.vmware.vim25.mo;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A session with a vSphere host: the host it points at and the service instance that opened it.
 */
public class ServerConnection {

    private final String host;
    private final Integer port;
    private ServiceInstance serviceInstance;
    private final com.vmware.vim25.VimPortType vimService =
            new com.vmware.vim25.VimPortType(new com.vmware.vim25.ws.WSClient(
                    "vmware_soap_session=\"" + java.util.UUID.randomUUID() + "\"; Path=/; HttpOnly"));

    public ServerConnection(String host, Integer port) {
        this.host = host;
        this.port = port;
    }

    public String getIp() {
        return host;
    }

    public Integer getPort() {
        return port;
    }

    public ServiceInstance getServiceInstance() {
        return serviceInstance;
    }

    void setServiceInstance(ServiceInstance serviceInstance) {
        this.serviceInstance = serviceInstance;
    }

    public com.vmware.vim25.VimPortType getVimService() {
        return vimService;
    }

    /** The SDK endpoint, e.g. https://vc.example:443/sdk. */
    public String getUrl() {
        return "https://" + host + ":" + (port == null ? 443 : port) + "/sdk";
    }

    /**
     * Downloads a datastore file given by its folder URL (".../folder/PATH?dcPath=DC&dsName=DS")
     * into the target file.
     */
    public void download(String fileUrl, File target) throws IOException {
        String path = fileUrl.substring(fileUrl.indexOf("/folder/") + "/folder/".length());
        String query = "";
        int q = path.indexOf('?');
        if (q >= 0) {
            query = path.substring(q + 1);
            path = path.substring(0, q);
        }
        path = URLDecoder.decode(path, StandardCharsets.UTF_8);
        String dsName = null;
        for (String param : query.split("&")) {
            if (param.startsWith("dsName=")) {
                dsName = URLDecoder.decode(param.substring("dsName=".length()), StandardCharsets.UTF_8);
            }
        }
        byte[] content = VsphereInventory.host(host).datastoreFiles.get("[" + dsName + "] " + path);
        if (content == null) {
            throw new IOException("File not found on the host: [" + dsName + "] " + path);
        }
        Files.write(target.toPath(), content);
    }
}
