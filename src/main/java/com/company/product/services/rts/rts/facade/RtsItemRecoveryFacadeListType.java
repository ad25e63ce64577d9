package com.company.product.services.rts.rts.facade;

/**
 * What a listing of a virtual mount session is for: the file system of the mounted disks, the
 * application databases found on them, or not known to the caller (the listing then follows the
 * request's list mode alone).
 */
public enum RtsItemRecoveryFacadeListType {
    FILE_SYSTEM,
    APPLICATION,
    UNKNOWN_LIST_TYPE
}
