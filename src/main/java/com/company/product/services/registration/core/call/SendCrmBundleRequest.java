package com.company.product.services.registration.core.call;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A CRM bundle file to send.
 */
@Data
@AllArgsConstructor
public class SendCrmBundleRequest {

    private File bundleFile;
}
