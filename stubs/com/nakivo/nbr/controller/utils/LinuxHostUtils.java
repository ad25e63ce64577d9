// Stand-in for the program maker's controller library (com.nakivo.nbr.controller), which no registry serves.
// Minimal own code: only the members the server calls (physical machine discovery of Linux hosts).
package com.nakivo.nbr.controller.utils;

import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoRequest;

/**
 * Shell scripts run on a Linux machine to learn what it is and what it holds.
 */
public final class LinuxHostUtils {

    private LinuxHostUtils() {
    }

    /**
     * A POSIX shell script that prints the machine's facts as KEY=VALUE rows (OS_NAME, OS_VERSION, HOST_NAME,
     * BIOS_TYPE, BIOS_ID, MEMORY in MB), a DISK row for each disk lsblk lists (not empty, RAM, floppy, loop or optical) and
     * a VOLUME row for each of its partitions (the fields of a row separated by " @@@ "). A machine that shows one of
     * the skip indicators (comma separated words looked for in the OS name) is reported with WORKSTATION=true.
     *
     * @param tempFolder     folder the script may write to (null: /tmp)
     * @param skipIndicators comma separated workstation indicators, or null
     */
    public static String getCollectHostInfoScriptText(String tempFolder, String skipIndicators) {
        String folder = tempFolder == null ? "/tmp" : tempFolder;
        StringBuilder script = new StringBuilder()
                .append("#!/bin/sh\n")
                .append("TMP_DIR='").append(folder.replace("'", "")).append("'\n")
                .append("if [ -r /etc/os-release ]; then . /etc/os-release; fi\n")
                .append("echo \"OS_NAME=${NAME:-$(uname -s)}\"\n")
                .append("echo \"OS_VERSION=${VERSION_ID:-$(uname -r)}\"\n")
                .append("echo \"HOST_NAME=$(hostname)\"\n")
                .append("if [ -d /sys/firmware/efi ]; then echo \"BIOS_TYPE=UEFI\"; else echo \"BIOS_TYPE=BIOS\"; fi\n")
                .append("echo \"BIOS_ID=$(cat /sys/class/dmi/id/product_uuid 2>/dev/null)\"\n")
                .append("echo \"MEMORY=$(awk '/MemTotal/ {print int($2 / 1024)}' /proc/meminfo)\"\n")
                .append("for d in $(lsblk -dbnpo NAME,SIZE -e 1,2,7,11 2>/dev/null | awk '$2 > 0 {print $1}'); do\n")
                .append(" echo \"DISK=ID=$d @@@ NAME=${d#/dev/} @@@ SIZE=$(lsblk -bdno SIZE $d) @@@ DRIVER_TYPE=2")
                .append(" @@@ PARTITION_TYPE=$(lsblk -dno PTTYPE $d | grep . || echo unknown) @@@ DISK_CONTROLLER_TYPE=$(lsblk -dno TRAN $d)\"\n")
                .append(" for p in $(lsblk -lnpo NAME,TYPE $d | awk '$2 == \"part\" {print $1}'); do\n")
                .append("  echo \"VOLUME=VOLUME_ID=$p @@@ NAME=$p @@@ SIZE=$(lsblk -bdno SIZE $p) @@@ DRIVER_TYPE=2 @@@ DISK_ID=$d")
                .append(" @@@ PARTITION_UUID=$(lsblk -dno PARTUUID $p)\"\n")
                .append(" done\n")
                .append("done\n");
        if (skipIndicators != null && !skipIndicators.isBlank()) {
            for (String indicator : skipIndicators.split(",")) {
                String word = indicator.trim().replace("'", "");
                if (!word.isEmpty()) {
                    script.append("case \"$NAME\" in *'").append(word).append("'*) echo \"WORKSTATION=true\";; esac\n");
                }
            }
        }
        return script.toString();
    }

    /**
     * The command line that answers a file level request on the machine: the folder's entries (one a line, folders
     * ending with "/"), whether the folder exists, or the mount point it is on.
     */
    public static String getCollectFileLevelInfoScriptByString(String username, String password, CollectFileLevelInfoRequest request) {
        String folder = request.getTargetFolder() == null || request.getTargetFolder().isEmpty() ? "/" : request.getTargetFolder();
        String quoted = "'" + folder.replace("'", "'\"'\"'") + "'";
        switch (request.getCommand()) {
            case CHECK_FOLDER:
                return "test -d " + quoted;
            case GET_MOUNTED_ON:
                return "df -P " + quoted + " | tail -1 | awk '{print $6}'";
            case LIST_FOLDER:
            default:
                return "ls -1Ap " + quoted;
        }
    }
}
