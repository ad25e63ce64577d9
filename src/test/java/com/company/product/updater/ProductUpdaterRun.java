package com.company.product.updater;

import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.util.logging.core.LoggingServiceImpl;

/**
 * Test helper: the database part of the start, in Bootstrap's order, in the working directory as data folder.
 */
public final class ProductUpdaterRun {

    public static void main(String[] args) {
        LoggingServiceImpl.setup();
        UserdataSettingsServiceImpl.setup();
        new ProductUpdater().checkAndUpdate();
        System.exit(0);
    }
}
