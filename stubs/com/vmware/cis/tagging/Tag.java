// Stand-in for the VMware vSphere Automation SDK (vAPI runtime / CIS bindings) used by the program; no
// registry serves it. Calls are answered by the in-memory vSphere stand-in (tags from its inventory file).
package com.vmware.cis.tagging;

import com.vmware.cis.Session;
import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.Unauthenticated;
import com.vmware.vim25.mo.VsphereInventory;

import java.util.ArrayList;
import java.util.List;

/**
 * The tagging service: lists tags and reads one. Tags are the "Tag" objects of the in-memory
 * inventory (morId is the tag id, attribute "category", "description").
 */
public interface Tag extends Service {

    List<String> list();

    TagModel get(String tagId);

    /** The stub answering for the in-memory vCenter. */
    final class Stub implements Tag {
        private final String host;
        private final StubConfiguration config;

        public Stub(String host, StubConfiguration config) {
            this.host = host;
            this.config = config;
        }

        private void check() {
            if (!Session.Stub.isValid(config)) {
                throw new Unauthenticated();
            }
        }

        @Override
        public List<String> list() {
            check();
            List<String> result = new ArrayList<>();
            for (VsphereInventory.EntityRecord tag : VsphereInventory.host(host).ofType("Tag")) {
                result.add(tag.morId);
            }
            return result;
        }

        @Override
        public TagModel get(String tagId) {
            check();
            VsphereInventory.EntityRecord tag = VsphereInventory.entity(host, tagId);
            if (tag == null || !"Tag".equals(tag.type)) {
                throw new NotFound();
            }
            TagModel model = new TagModel();
            model.setId(tag.morId);
            model.setName(tag.name);
            model.setDescription(tag.attribute("description", ""));
            model.setCategoryId(tag.attribute("category", null));
            return model;
        }
    }
}
