// Stand-in for the program maker's controller library (com.nakivo.nbr.controller), which no registry serves.
// Minimal own code: only the members the recovery services call.
package com.nakivo.nbr.controller.backup.flr;

/**
 * File-level recovery session of the controller library; here only its shared constants.
 */
public final class BackupFlrSessionImpl {

    /**
     * Folders never searched for application databases: system, temporary and recycle folders.
     */
    public static final String[] DB_SKIP_LIST = {
            "$Recycle.Bin",
            "System Volume Information",
            "Windows",
            "Program Files",
            "Program Files (x86)",
            "ProgramData",
            "Recovery",
            "Temp",
            "pagefile.sys",
            "hiberfil.sys",
            "swapfile.sys"
    };

    private BackupFlrSessionImpl() {
    }
}
