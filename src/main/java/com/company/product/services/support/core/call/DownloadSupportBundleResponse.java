package com.company.product.services.support.core.call;

import java.io.File;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * The readable file of a support bundle, in the support-data folder.
 */
@Getter
@ToString
@RequiredArgsConstructor
public class DownloadSupportBundleResponse {

    private final File file;
}
