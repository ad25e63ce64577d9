package com.company.product.services.home.server.call;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A file to upload to one of the maker's servers. The vid names the item the upload belongs to, so
 * the upload can be aborted.
 */
@Data
@AllArgsConstructor
public class SendToUpdateServerRequest {

    /**
     * Which server takes the file (the address comes from the product update information).
     */
    public enum ENDPOINT_TYPE {
        SUPPORT_BUNDLE,
        CRM_BUNDLE,
        EVENT_BUNDLE,
        PRODUCT_USAGE_BUNDLE
    }

    private String vid;
    private File file;
    private ENDPOINT_TYPE endpointType;
}
