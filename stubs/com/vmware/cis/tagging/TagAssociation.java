// Stand-in for the VMware vSphere Automation SDK (vAPI runtime / CIS bindings) used by the program; no
// registry serves it. Calls are answered by the in-memory vSphere stand-in (tags from its inventory file).
package com.vmware.cis.tagging;

import com.vmware.cis.Session;
import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.std.DynamicID;
import com.vmware.vapi.std.errors.Unauthenticated;
import com.vmware.vim25.mo.VsphereInventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Which tags are attached to an object: the "Tag" objects of the in-memory inventory whose
 * attribute "attached" (comma separated ids) names it.
 */
public interface TagAssociation extends Service {

    List<String> listAttachedTags(DynamicID objectId);

    /** The stub answering for the in-memory vCenter. */
    final class Stub implements TagAssociation {
        private final String host;
        private final StubConfiguration config;

        public Stub(String host, StubConfiguration config) {
            this.host = host;
            this.config = config;
        }

        @Override
        public List<String> listAttachedTags(DynamicID objectId) {
            if (!Session.Stub.isValid(config)) {
                throw new Unauthenticated();
            }
            List<String> result = new ArrayList<>();
            for (VsphereInventory.EntityRecord tag : VsphereInventory.host(host).ofType("Tag")) {
                if (Arrays.asList(tag.attribute("attached", "").split(",")).contains(objectId.getId())) {
                    result.add(tag.morId);
                }
            }
            return result;
        }
    }
}
