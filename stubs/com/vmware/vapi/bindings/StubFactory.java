// Stand-in for the VMware vSphere Automation SDK (vAPI runtime / CIS bindings) used by the program; no
// registry serves it. Calls are answered by the in-memory vSphere stand-in (tags from its inventory file).
package com.vmware.vapi.bindings;

import com.vmware.cis.Session;
import com.vmware.cis.tagging.Tag;
import com.vmware.cis.tagging.TagAssociation;
import com.vmware.vapi.core.ApiProvider;

/**
 * Creates the service stubs (Session, Tag, TagAssociation) bound to a provider and security
 * context.
 */
public class StubFactory {

    private final ApiProvider provider;

    public StubFactory(ApiProvider provider) {
        this.provider = provider;
    }

    public <T extends Service> T createStub(Class<T> serviceClass, StubConfiguration config) {
        Object stub;
        if (serviceClass == Session.class) {
            stub = new Session.Stub(provider.getHost(), config);
        } else if (serviceClass == Tag.class) {
            stub = new Tag.Stub(provider.getHost(), config);
        } else if (serviceClass == TagAssociation.class) {
            stub = new TagAssociation.Stub(provider.getHost(), config);
        } else {
            throw new IllegalArgumentException("No stub for " + serviceClass.getName());
        }
        return serviceClass.cast(stub);
    }
}
