// Stand-in for the VMware vSphere Automation SDK (vAPI runtime / CIS bindings) used by the program; no
// registry serves it. Calls are answered by the in-memory vSphere stand-in (tags from its inventory file).
package com.vmware.vapi.cis.authn;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.protocol.HttpConfiguration;
import com.vmware.vapi.protocol.ProtocolConnection;

import java.net.URI;

/** Opens connections to a vAPI endpoint. */
public class ProtocolFactory {

    /**
     * @param url the endpoint, e.g. https://vc.example/api
     */
    public ProtocolConnection getHttpConnection(String url, Object trustStore, HttpConfiguration config) {
        String host = URI.create(url).getHost();
        return new ProtocolConnection(new ApiProvider(host));
    }
}
