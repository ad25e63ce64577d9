package com.company.product.libs.vcloud.model;

/** A reference to a Cloud Director object: its href, URN id, type and name */
public class ReferenceType {

    private String href;

    private String id;

    private String type;

    private String name;

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
