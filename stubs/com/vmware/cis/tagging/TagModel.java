// Stand-in for the VMware vSphere Automation SDK (vAPI runtime / CIS bindings) used by the program; no
// registry serves it. Calls are answered by the in-memory vSphere stand-in (tags from its inventory file).
package com.vmware.cis.tagging;

/** A tag: its id (urn), name, description and category. */
public class TagModel {

    private String id;
    private String name;
    private String description;
    private String categoryId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }
}
