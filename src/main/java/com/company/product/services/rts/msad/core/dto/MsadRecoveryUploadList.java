package com.company.product.services.rts.msad.core.dto;

import com.company.product.services.rts.rts.core.upload.UploadResource;

/**
 * The script files of Active Directory recovery uploaded to the domain controller, read from the
 * classpath: the shared modules and file-recovery scripts from the file recovery folder, the AD
 * scripts from {@link #MSAD_RESOURCE_FOLDER}. The .bat entry points are the ones run.
 */
public enum MsadRecoveryUploadList {

    RTSUTILS_PSM1("rts-utils.psm1", MsadRecoveryUploadList.FILE_RESOURCE_FOLDER, false),
    LOGSERVICE_PSM1("log-service.psm1", MsadRecoveryUploadList.FILE_RESOURCE_FOLDER, false),
    FILE_RECOVERY_SERVICE_PS1("file-recovery-service.ps1", MsadRecoveryUploadList.FILE_RESOURCE_FOLDER, false),
    FILE_RECOVERY_SERVICE_BAT("file-recovery-service.bat", MsadRecoveryUploadList.FILE_RESOURCE_FOLDER, true),
    MSAD_RECOVERY_SERVICE_PS1("msad-recovery-service.ps1", MsadRecoveryUploadList.MSAD_RESOURCE_FOLDER, false),
    MSAD_RECOVERY_SERVICE_BAT("msad-recovery-service.bat", MsadRecoveryUploadList.MSAD_RESOURCE_FOLDER, true),
    MSAD_DIT_RECOVERY_BAT("msad-dit-recovery.bat", MsadRecoveryUploadList.MSAD_RESOURCE_FOLDER, true);

    public static final String FILE_RESOURCE_FOLDER = "scripting/rts/file/";
    public static final String MSAD_RESOURCE_FOLDER = "scripting/rts/msad/";

    private final String name;
    private final String folder;
    private final boolean execute;

    MsadRecoveryUploadList(String name, String folder, boolean execute) {
        this.name = name;
        this.folder = folder;
        this.execute = execute;
    }

    public String getName() {
        return name;
    }

    /**
     * A new resource on each call, so a caller may set its parameters and system path freely.
     */
    public UploadResource getUploadResource() {
        return new UploadResource(name, folder, execute);
    }
}
