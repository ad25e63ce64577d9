/*
 * Folder and file names inside a support bundle; entry paths join a folder, a slash and a name, as
 * LicensingInfoMetadata does with FOLDER_STATE.
 */
package com.company.product.api.support.supportBundle;

/**
 * Folder and file names inside a support bundle.
 */
public final class SupportBundleConstants {

    /**
     * Private, so the class only holds constants and is never instantiated.
     */
    private SupportBundleConstants() {
    }

    /**
     * Top-level folders of the bundle.
     */
    public static final String FOLDER_ATTACHMENTS = "attachments";
    public static final String FOLDER_EVENTS = "events";
    public static final String FOLDER_STATE = "state";
    public static final String FOLDER_DATABASES = "databases";

    /**
     * Entry file names; the folder each goes into is chosen where they are used.
     */
    public static final String FILE_EVENT_INFO = "events.txt";
    public static final String FILE_TASK_EXECUTOR_INFO = "task-executor.txt";
    public static final String FILE_SYSTEM_INFO = "system-info.txt";
    public static final String FILE_THREAD_DUMP = "thread-dump.txt";
    public static final String FILE_API_CLIENT_INFO = "api-clients.txt";
    public static final String FILE_DB_ERROR = "database-error.txt";
}
