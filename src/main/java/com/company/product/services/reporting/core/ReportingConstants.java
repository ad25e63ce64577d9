package com.company.product.services.reporting.core;

/**
 * Constants of the reports.
 */
public final class ReportingConstants {

    /**
     * The formats a report is produced in. An HTML report is mailed as the message body, the
     * others as attachments.
     */
    public enum OUTPUT_TYPE {
        PDF("pdf"),
        CSV("csv"),
        HTML("html");

        private final String extension;

        OUTPUT_TYPE(String extension) {
            this.extension = extension;
        }

        /**
         * The file name extension of the format, without the dot.
         */
        public String getExtension() {
            return extension;
        }
    }

    private ReportingConstants() {
    }
}
