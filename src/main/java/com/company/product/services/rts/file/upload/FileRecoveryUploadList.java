package com.company.product.services.rts.file.upload;

import com.company.product.services.rts.rts.core.upload.UploadResource;

/**
 * The script files of file recovery that are uploaded to the machine being recovered to, read from
 * the classpath folder {@link #RESOURCE_FOLDER}. The service scripts (the Windows .bat and the Linux
 * .sh entry points) are the ones run; the others are modules and helpers they load.
 */
public enum FileRecoveryUploadList {

    RTSUTILS_PSM1("rts-utils.psm1", false),
    LOGSERVICE_PSM1("log-service.psm1", false),
    FILE_RECOVERY_SERVICE_PS1("file-recovery-service.ps1", false),
    FILE_RECOVERY_SERVICE_BAT("file-recovery-service.bat", true),
    LIST_FILESYSTEM_PS1("list-filesystem.ps1", false),
    LIST_FILESYSTEM_BAT("list-filesystem.bat", true),
    MOVE_ALL_RTS_SCRIPTING_FILES_BAT("move-all-rts-scripting-files.bat", false),
    JSON_SH("json.sh", false),
    MOUNT_SH("mount.sh", false),
    FILE_RECOVERY_SERVICE_SH("file-recovery-service.sh", true),
    LIST_FILESYSTEM_SH("list-filesystem.sh", true),
    MOVE_ALL_RTS_SCRIPTING_FILES_SH("move-all-rts-scripting-files.sh", false),
    STOP_SIGNAL("stop.signal", false),
    SEND_STOP_SIGNAL_BAT("send-stop-signal.bat", false),
    SEND_STOP_SIGNAL_SH("send-stop-signal.sh", false);

    /**
     * Classpath folder the files are read from.
     */
    public static final String RESOURCE_FOLDER = "scripting/rts/file/";

    private final String name;
    private final boolean execute;

    FileRecoveryUploadList(String name, boolean execute) {
        this.name = name;
        this.execute = execute;
    }

    public String getName() {
        return name;
    }

    /**
     * A new resource on each call, so a caller may set its parameters and system path without
     * touching other uploads of the same file.
     */
    public UploadResource getUploadResource() {
        return new UploadResource(name, RESOURCE_FOLDER, execute);
    }
}
