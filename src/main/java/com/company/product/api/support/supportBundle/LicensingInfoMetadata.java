package com.company.product.api.support.supportBundle;

/**
 * The licensing part of a support bundle.
 */
public final class LicensingInfoMetadata {

    private LicensingInfoMetadata() {
    }

    /**
     * The bundle entry holding the licensing support data of the tenants.
     */
    public static final String TARGET_FILE = SupportBundleConstants.FOLDER_STATE + "/licensing.txt";
}
