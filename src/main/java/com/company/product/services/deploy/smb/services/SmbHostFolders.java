package com.company.product.services.deploy.smb.services;

import com.company.product.emulation.plugin.universal.transporter.TransporterServiceEmulator;

import java.io.File;

/**
 * Stand-in for Windows machines reached over SMB: each machine is a folder of this machine, the same folder the
 * transporter emulator uses for that host, with its shares below "smb" (smb://host/C$/Temp/a.txt is
 * {host folder}/smb/C$/Temp/a.txt) and its registered services below "smb/.services". A host whose folder holds the
 * emulator's offline marker is unreachable.
 */
final class SmbHostFolders {

    static final String SMB_FOLDER = "smb";
    static final String SERVICES_FOLDER = ".services";

    private SmbHostFolders() {
    }

    static File hostFolder(String host) {
        return TransporterServiceEmulator.getTransporterEmulatorFolder(host);
    }

    static boolean isReachable(String host) {
        return !new File(hostFolder(host), TransporterServiceEmulator.OFFLINE_FILE).exists();
    }

    /**
     * The local file of an smb://host/share/path path.
     */
    static File toFile(String smbPath) throws SmbDeploymentServiceException {
        if (smbPath == null || !smbPath.toLowerCase().startsWith("smb://")) {
            throw new SmbDeploymentServiceException("not an SMB path: " + smbPath);
        }
        String rest = smbPath.substring("smb://".length()).replace('\\', '/');
        int slash = rest.indexOf('/');
        String host = slash < 0 ? rest : rest.substring(0, slash);
        String path = slash < 0 ? "" : rest.substring(slash + 1);
        if (!isReachable(host)) {
            throw new SmbDeploymentServiceException("host " + host + " cannot be reached");
        }
        File file = new File(new File(hostFolder(host), SMB_FOLDER), path);
        try {
            if (!file.getCanonicalPath().startsWith(new File(hostFolder(host), SMB_FOLDER).getCanonicalPath())) {
                throw new SmbDeploymentServiceException("path leaves the share: " + smbPath);
            }
        } catch (java.io.IOException e) {
            throw new SmbDeploymentServiceException(e);
        }
        return file;
    }

    static File servicesFolder(String host) {
        return new File(new File(hostFolder(host), SMB_FOLDER), SERVICES_FOLDER);
    }
}
