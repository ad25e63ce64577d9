// Stand-in for the VMware vSphere Storage Policy (SPBM) SDK data object of the same name (no registry
// serves it). A plain bean filled in by the in-memory storage-policy stand-in.
package com.vmware.pbm;

import java.util.ArrayList;
import java.util.List;

/** A list of values of any type */
public class ArrayOfAnyType {

    private List<Object> anyType = new ArrayList<>();

    public List<Object> getAnyType() {
        return anyType;
    }

    public void setAnyType(List<Object> anyType) {
        this.anyType = anyType;
    }
}
