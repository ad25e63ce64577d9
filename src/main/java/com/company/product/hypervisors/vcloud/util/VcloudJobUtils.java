package com.company.product.hypervisors.vcloud.util;

import com.company.product.dto.Pair;
import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.SourceObject;

import java.util.Collection;

/**
 * Helpers of Cloud Director jobs: what kind of item a job object protects, judged by its
 * inventory VID.
 */
public final class VcloudJobUtils {

    private VcloudJobUtils() {
    }

    /** Whether the VID names a Cloud Director vApp. */
    public static boolean isVapp(@N String vid) {
        return isType(vid, VcloudConstants.TYPE.VCLOUD_VAPP);
    }

    /** Whether the VID names a Cloud Director VM. */
    public static boolean isVm(@N String vid) {
        return isType(vid, VcloudConstants.TYPE.VCLOUD_VM);
    }

    private static boolean isType(@N String vid, VcloudConstants.TYPE type) {
        Pair<String, Long> parts = vid == null ? null : InventoryTypeService.fromVid(vid);
        return parts != null && type.getTypeName().equals(parts.getOne());
    }

    /** True when every job object protects a VM (an empty list counts as all). */
    public static boolean areAllSourceObjectsVm(Collection<? extends SourceObject> sourceObjects) {
        for (SourceObject sourceObject : sourceObjects) {
            if (!isVm(sourceObject.getSourceVid())) {
                return false;
            }
        }
        return true;
    }

    /** True when every job object protects a vApp (an empty list counts as all). */
    public static boolean areAllSourceObjectsVapp(Collection<? extends SourceObject> sourceObjects) {
        for (SourceObject sourceObject : sourceObjects) {
            if (!isVapp(sourceObject.getSourceVid())) {
                return false;
            }
        }
        return true;
    }

    /** True when no job object belongs to a container job object (e.g. a VM inside a vApp object). */
    public static boolean areNoChildJobObjects(Collection<? extends SourceObject> sourceObjects) {
        for (SourceObject sourceObject : sourceObjects) {
            if (sourceObject instanceof ChildJobObject) {
                return false;
            }
        }
        return true;
    }
}
