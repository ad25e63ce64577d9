/*
 * Parses the key=value text printed by a Linux host-info script into a CollectHostInfoResponse,
 * and turns the raw output of file-level commands into a FileLevelResponseDto. For host info, each
 * line has any sudo password prompt stripped and is split at its first '='. The line is then
 * dispatched by key. Composite values are split on " @@@ " into sub key=value pairs, which
 * per-type helpers read into CPUs, disks, volumes, NICs and video adapters. PV lines are held
 * aside until all lines are read. They are then attached to logical volumes that got no physical
 * volume from LVM lines, and the memory total is normalized last. For file-level info, the
 * request's command selects whether the output is read as a folder listing, a folder check or a
 * mount point lookup.
 */
package com.company.product.hypervisors.physical.util;

import com.company.product.api.hypervisors.physical.discovery.dto.FileLevelItemDto;
import com.company.product.api.hypervisors.physical.discovery.dto.FileLevelResponseDto;
import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoRequest;
import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoResponse;
import com.company.product.api.plugin.features.transporter.call.CollectHostInfoResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class PhysicalLinuxUtils {

    public static final String COLLECT_HOST_INFO_SCRIPT_FILE = "scripting/collecthostinfo.sh";
    public static final String COLLECT_HOST_INFO_SCRIPT_FILE_NAME = "collecthostinfo.sh";

    /**
     * Only the first '=' splits a line, so a value may itself contain '='. For example,
     * "DISK=ID=/dev/sda @@@ SIZE=10" has key DISK and value "ID=/dev/sda @@@ SIZE=10".
     */
    private static final String KEY_VALUE_DELIMITER = "=";
    /**
     * Used as a regex by String.split, but it holds no special characters, so it matches
     * literally, including the spaces around the at signs.
     */
    private static final String SUB_INFO_DELIMITER = " @@@ ";

    /**
     * CPU model names longer than this are cut to their first 255 characters.
     */
    private static final int MAX_CPU_MODEL_LENGTH = 255;

    /**
     * Null or empty output gives a response that carries only the message. Otherwise the response
     * starts with the LINUX type and is filled line by line. Lines without '=' are skipped, and
     * keys not named in the switch have no effect.
     */
    public static CollectHostInfoResponse parseHostInfoResponse(String scriptOutput) {
        if (scriptOutput == null || scriptOutput.isEmpty()) {
            return new CollectHostInfoResponse("Empty script output");
        }

        CollectHostInfoResponse hostInfoResponse = new CollectHostInfoResponse()
                .setOsType(CollectHostInfoResponse.OS_TYPE.LINUX);

        // Handles both LF and CRLF line endings.
        String[] lines = scriptOutput.split("\\r?\\n");

        // PV entries are never added to the response directly; they only feed the physical-volume
        // pass after the loop.
        List<CollectHostInfoResponse.Volume> pvs = new ArrayList<>();
        for (String line : lines) {

            // The prompt must be removed before the '=' check, since it can precede the key on the
            // same line.
            line = trimSudoPasswordText(line);
            if (!isValidKeyValue(line)) {
                continue;
            }

            String key = extractKey(line);
            String value = extractValue(line);

            switch (key) {
                case "OS_NAME":
                    // A value that starts with a quote has its first and last characters dropped,
                    // so "\"Foo 1\"" becomes Foo 1.
                    if (value.startsWith("\"")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    hostInfoResponse.setOsName(value);
                    break;
                case "OS_VERSION":
                    if (value.startsWith("\"")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    hostInfoResponse.setOsVersion(value);
                    break;
                case "HOST_NAME":
                    hostInfoResponse.setHostName(value);
                    break;
                case "BIOS_TYPE":
                    hostInfoResponse.setBiosType(getBiosType(value));
                    break;
                case "BIOS_ID":
                    hostInfoResponse.setBiosId(value);
                    break;
                case "CPU":
                    hostInfoResponse.getCpus().add(parseCpuInfo(value));
                    break;
                case "MEMORY":
                    // MEMORY lines add up rather than overwrite, so lines of 4096 and 4096 give a
                    // total of 8192.
                    long memory = Long.parseLong(value);
                    hostInfoResponse.setMemorySize(hostInfoResponse.getMemorySize() + memory);
                    break;
                case "MEMORY_TYPE":
                    hostInfoResponse.setMemoryType(value);
                    break;
                case "DISK":
                    CollectHostInfoResponse.Disk disk = parseDisk(value);
                    // A disk is null when its PARTITION_TYPE is empty, and UNKNOWN when its driver
                    // type is neither 0 nor 2; both cases are dropped.
                    if (disk != null && !CollectHostInfoResponse.Disk.TYPE.UNKNOWN.equals(disk.getType())) {
                        hostInfoResponse.getDisks().add(disk);
                    }
                    break;
                case "VOLUME":
                    CollectHostInfoResponse.Volume volume = parseVolumeInfo(value);
                    // A volume is null for an empty DISK_ID or an extended partition type. It is
                    // UNKNOWN for an empty driver type or one other than 0, 2 or 9.
                    if (volume != null && !CollectHostInfoResponse.Volume.TYPE.UNKNOWN.equals(volume.getType())) {
                        // Filter out loop devices (e.g., /dev/loop0)
                        if (!volume.getName().startsWith("/dev/loop")) {
                            hostInfoResponse.getVolumes().add(volume);
                        }
                    }
                    break;
                case "PV":
                    CollectHostInfoResponse.Volume pv = parsePhysicalVolume(value);
                    // parsePhysicalVolume never returns null, so no check is made here.
                    pvs.add(pv);
                    break;
                // An LVM line whose UUID matches a volume added earlier merges into that volume
                // rather than adding a new one. Its single physical volume name is added if it is
                // not yet present. Repeated lines for one logical volume on several physical
                // volumes therefore build up one entry, but only volumes parsed before this line
                // are searched.
                case "LVM":
                    CollectHostInfoResponse.Volume lvm = parseLvmInfo(value);
                    boolean parsed = false;
                    for (CollectHostInfoResponse.Volume parsedVolume : hostInfoResponse.getVolumes()) {
                        // A null UUID never matches, so such LVM entries are always appended as
                        // new volumes.
                        if (lvm.getUuid() != null && lvm.getUuid().equals(parsedVolume.getUuid())) {
                            if (lvm.getPhysicalVolumes().size() == 1 &&
                                    !parsedVolume.getPhysicalVolumes().contains(lvm.getPhysicalVolumes().get(0))) {

                                parsedVolume.addPhysicalVolume(lvm.getPhysicalVolumes().get(0));
                            }
                            parsed = true;
                        }
                    }

                    if (!parsed) {
                        hostInfoResponse.getVolumes().add(lvm);
                    }

                    break;
                case "NIC":
                    CollectHostInfoResponse.Nic nic = parseNicInfo(value);
                    // NICs without a MAC are dropped; parseNicInfo also uses the MAC as the NIC's
                    // UUID.
                    if (nic.getMac() != null && !nic.getMac().isEmpty()) {
                        hostInfoResponse.getNics().add(nic);
                    }
                    break;
                case "VIDEO_ADAPTER":
                    CollectHostInfoResponse.VideoAdapter videoAdapter = parseVideoAdapter(value);
                    hostInfoResponse.getVideoAdapters().add(videoAdapter);
                    break;

            }
        }

        // Loop through the volumes and update PhysicalVolumes based on pvs
        for (CollectHostInfoResponse.Volume volume : hostInfoResponse.getVolumes()) {
            // Only logical volumes that got no physical volume from LVM lines are filled here. A
            // PV matches when its path, taken from LOGICAL_VOLUME, contains the volume's path. Its
            // name, from the PV's PATH, is then added once.
            if (volume.getType().equals(CollectHostInfoResponse.Volume.TYPE.LOGICAL) && volume.getPhysicalVolumes().size() == 0) {
                for (CollectHostInfoResponse.Volume pv : pvs) {
                    if (pv.getPath().contains(volume.getPath()) && !volume.getPhysicalVolumes().contains(pv.getName())) {
                        volume.addPhysicalVolume(pv.getName());
                    }
                }
            }
        }

        // Small totals are scaled up by 1024
        if (hostInfoResponse.getMemorySize() <= 128) {
            // For example, a total of 16 becomes 16384; totals above 128 are left as they are.
            hostInfoResponse.setMemorySize(hostInfoResponse.getMemorySize() * 1024);
        }

        // Round the memory size up to a multiple of 4
        if (hostInfoResponse.getMemorySize() % 4 > 0) {
            long memSize = hostInfoResponse.getMemorySize();
            // For example, 8190 steps to 8191 and then to 8192.
            while (memSize % 4 != 0) {
                memSize += 1;
            }
            hostInfoResponse.setMemorySize(memSize);
        }

        return hostInfoResponse;
    }

    /**
     * Each leading "[sudo] password...:" prompt is cut at its first colon, dropping that colon and
     * the character after it. The loop handles prompts that repeat on one line, so "[sudo]
     * password for x: HOST_NAME=h" becomes "HOST_NAME=h".
     */
    private static String trimSudoPasswordText(String responseText) {
        while (responseText.startsWith("[sudo] password")) {
            responseText = responseText.substring(responseText.indexOf(":") + 2);
        }

        return responseText;
    }

    private static boolean isValidKeyValue(String keyValue) {
        return keyValue != null && keyValue.contains(KEY_VALUE_DELIMITER);
    }

    /**
     * Returns the text before the first '=', trimmed; the caller has already made sure an '=' is
     * present.
     */
    private static String extractKey(String keyValue) {
        return keyValue.substring(0, keyValue.indexOf(KEY_VALUE_DELIMITER)).trim();
    }

    /**
     * Returns everything after the first '=', trimmed, so the value may still hold further '='
     * signs and sub-items.
     */
    private static String extractValue(String keyValue) {
        return keyValue.substring(keyValue.indexOf(KEY_VALUE_DELIMITER) + 1).trim();
    }

    /**
     * Only "bios", in any case, gives BIOS; every other value, including an empty one, gives UEFI.
     */
    private static CollectHostInfoResponse.BIOS_TYPE getBiosType(String value) {
        if (value.equalsIgnoreCase("bios")) {
            return CollectHostInfoResponse.BIOS_TYPE.BIOS;
        } else {
            return CollectHostInfoResponse.BIOS_TYPE.UEFI;
        }
    }

    /**
     * Sub-keys other than UUID, CORES and MODEL are ignored, and a sub-key that is absent leaves
     * its field at the default.
     */
    private static CollectHostInfoResponse.Cpu parseCpuInfo(String data) {
        CollectHostInfoResponse.Cpu cpu = new CollectHostInfoResponse.Cpu();

        String[] subInfoArray = extractSubInfo(data);
        for (String subInfo : subInfoArray) {
            String key = extractKey(subInfo);
            String value = extractValue(subInfo);

            switch (key) {
                case "UUID":
                    cpu.setUuid(value);
                    break;
                case "CORES":
                    cpu.setCoreCount(Integer.parseInt(value));
                    break;
                case "MODEL":
                    cpu.setName(value.length() > MAX_CPU_MODEL_LENGTH ? value.substring(0, MAX_CPU_MODEL_LENGTH) : value);
                    break;
            }
        }

        return cpu;
    }

    /**
     * Callers pass each piece to extractKey, so every piece is expected to contain '='.
     */
    private static String[] extractSubInfo(String data) {
        return data.split(SUB_INFO_DELIMITER);
    }

    /**
     * Returns null as soon as PARTITION_TYPE is empty, discarding any fields already parsed. Apart
     * from that, the order of sub-keys does not matter.
     */
    private static CollectHostInfoResponse.Disk parseDisk(String data) {
        CollectHostInfoResponse.Disk disk = new CollectHostInfoResponse.Disk();

        String[] subInfoArray = extractSubInfo(data);
        for (String subInfo : subInfoArray) {
            String key = extractKey(subInfo);
            String value = extractValue(subInfo);

            switch (key) {
                case "ID":
                    disk.setName(value);
                    // The name keeps the device path, while the id replaces each '/' with '_', so
                    // /dev/sda gives _dev_sda. DISK_ID in volumes gets the same conversion, which
                    // lets the boot check reverse it.
                    disk.setId(value.replaceAll("/", "_"));
                    break;
                case "SIZE":
                    disk.setSize(Long.valueOf(value));
                    break;
                case "DRIVER_TYPE":
                    int driverType = Integer.parseInt(value);
                    disk.setType(getDiskType(driverType));
                    break;
                case "PARTITION_TYPE":
                    if (value.isEmpty()) {
                        return null;
                    }
                    disk.setBootRecordType(getPartitionType(value));
                    break;
                case "DISK_CONTROLLER_TYPE":
                    disk.setControllerType(getDiskControllerType(value));
                    break;
                case "IS_NAKIVO_ISCSI":
                    // True only when the value is TRUE in any case; any other value gives false.
                    disk.setNakivoManaged("TRUE".equalsIgnoreCase(value));
                    break;
                case "NAME":
                    // NAME is accepted but ignored; the disk name comes from ID.
                    break;
            }
        }

        return disk;
    }

    /**
     * Ids 0 and 2 give BASIC; any other id gives UNKNOWN, and the caller drops such disks.
     */
    private static CollectHostInfoResponse.Disk.TYPE getDiskType(int driverType) {
        if (driverType == 0 || driverType == 2) {
            return CollectHostInfoResponse.Disk.TYPE.BASIC;
        } else {
            return CollectHostInfoResponse.Disk.TYPE.UNKNOWN;
        }
    }

    /**
     * Builds a partition volume from one VOLUME value. It returns null early for an empty DISK_ID
     * or an extended partition type.
     */
    private static CollectHostInfoResponse.Volume parseVolumeInfo(String data) {
        CollectHostInfoResponse.Volume volume = new CollectHostInfoResponse.Volume();

        String[] subInfoArray = extractSubInfo(data);
        for (String subInfo : subInfoArray) {
            String key = extractKey(subInfo);
            String value = extractValue(subInfo);

            switch (key) {
                case "VOLUME_ID":
                    volume.setPath(value);
                    break;
                case "NAME":
                    volume.setName(value);
                    break;
                case "SIZE":
                    volume.setSize(Long.valueOf(value));
                    break;
                case "DRIVER_TYPE":
                    if (value == null || value.isEmpty()) {
                        // An empty driver type marks the volume UNKNOWN and leaves its type name
                        // unset.
                        volume.setType(CollectHostInfoResponse.Volume.TYPE.UNKNOWN);
                        break;
                    }
                    int driverType = Integer.parseInt(value);
                    volume.setTypeName(getDriverTypeName(driverType));
                    volume.setType(getVolumeType(driverType));
                    break;
                case "DISK_ID":
                    if (value.isEmpty()) {
                        return null;
                    }
                    volume.setDiskId(value.replaceAll("/", "_"));
                    break;
                case "PARTITION_TYPE":
                    // Extended partitions are skipped
                    if ("0x0f".equalsIgnoreCase(value) || "0x5".equalsIgnoreCase(value)) {
                        return null;
                    }
                    break;
                case "PARTITION_UUID":
                    volume.setUuid(value);
                    break;
                case "DISK_IDENTIFIER":
                    if (value.startsWith("0x")) {
                        value = value.substring(2);
                    }
                    volume.setDiskIdentifier(value);
                    break;
                case "BOOT_VOLUME_NUMBER":
                    // Whether the current partition is the boot partition
                    if (value == null || volume.getDiskId() == null || volume.getPath() == null) {
                        volume.setBoot(false);
                        break;
                    }

                    // The boot number is appended to the disk path, rebuilt from the disk id,
                    // either directly or after a 'p'. So _dev_sda with 1 gives /dev/sda1, and
                    // _dev_nvme0n1 with 2 gives /dev/nvme0n1p2. Any parse failure counts as not
                    // boot. VOLUME_ID and DISK_ID must come earlier in the line; otherwise the
                    // check above sets false.
                    try {
                        int volNum = Integer.parseInt(value);
                        String diskPath = volume.getDiskId().replaceAll("_", "/");
                        if (volume.getPath().equals(diskPath + volNum) || volume.getPath().equals(diskPath + "p" + volNum)) {
                            volume.setBoot(true);
                        } else {
                            volume.setBoot(false);
                        }
                    } catch (Exception ex) {
                        volume.setBoot(false);
                    }
                    break;
                case "UUID":
                    break;
            }
        }

        // Without a partition UUID, one is built from the disk identifier and the last number in
        // the path. For example, identifier 1a2b and path /dev/sda1 give 1a2b-01.
        if (volume.getUuid() == null || volume.getUuid().isEmpty()) {
            // The lazy first group and the trailing \D*$ make group 2 the last run of digits in
            // the path. So /dev/nvme0n1p12 yields 12, which gives identifier-12 with no zero
            // padding.
            String pattern = "(.*?)(\\d+)(\\D*)$";
            Pattern r = Pattern.compile(pattern);
            Matcher m = r.matcher(volume.getPath());
            if (m.find()) {
                String partitionNo = m.group(2);
                if (partitionNo.length() == 1) {
                    volume.setUuid(volume.getDiskIdentifier() + "-0" + partitionNo);
                } else {
                    volume.setUuid(volume.getDiskIdentifier() + "-" + partitionNo);
                }
            }
        }

        return volume;
    }

    /**
     * Ids 0 and 2 give PHYSICAL and 9 gives LOGICAL, matching the names "No root directory",
     * "Local hard disk" and "LVM" from getDriverTypeName; every other id gives UNKNOWN.
     */
    private static CollectHostInfoResponse.Volume.TYPE getVolumeType(Integer driverType) {
        if (driverType == 0 || driverType == 2) {
            return CollectHostInfoResponse.Volume.TYPE.PHYSICAL;
        } else if (driverType == 9) {
            return CollectHostInfoResponse.Volume.TYPE.LOGICAL;
        } else {
            return CollectHostInfoResponse.Volume.TYPE.UNKNOWN;
        }
    }

    /**
     * The PV's name comes from PATH, and its path from LOGICAL_VOLUME is what the matching pass in
     * parseHostInfoResponse compares with logical volume paths.
     */
    private static CollectHostInfoResponse.Volume parsePhysicalVolume(String data) {
        CollectHostInfoResponse.Volume volume = new CollectHostInfoResponse.Volume()
                .setType(CollectHostInfoResponse.Volume.TYPE.PHYSICAL);

        String[] subInfoArray = extractSubInfo(data);
        for (String subInfo : subInfoArray) {
            String key = extractKey(subInfo);
            String value = extractValue(subInfo);

            switch (key) {
                case "UUID":
                    volume.setUuid(value);
                    break;
                case "PATH":
                    volume.setName(value);
                    break;
                case "SIZE":
                    // The raw size is multiplied by 512, so 2048 gives 1048576.
                    volume.setSize(Long.parseLong(value) * 512);
                    break;
                case "LOGICAL_VOLUME":
                    volume.setPath(value);
                    break;
                case "VG_NAME":
                    break;
            }
        }

        return volume;
    }

    /**
     * PATH sets both path and name, and each VOLUME sub-key adds one physical volume name. Sizes
     * are scaled by 512 as for PVs.
     */
    private static CollectHostInfoResponse.Volume parseLvmInfo(String data) {
        CollectHostInfoResponse.Volume volume = new CollectHostInfoResponse.Volume()
                .setType(CollectHostInfoResponse.Volume.TYPE.LOGICAL);

        String[] subInfoArray = extractSubInfo(data);
        for (String subInfo : subInfoArray) {
            String key = extractKey(subInfo);
            String value = extractValue(subInfo);

            switch (key) {
                case "UUID":
                    volume.setUuid(value);
                    break;
                case "PATH":
                    volume.setPath(value);
                    volume.setName(value);
                    break;
                case "SIZE":
                    volume.setSize(Long.parseLong(value) * 512);
                    break;
                case "VOLUME":
                    volume.addPhysicalVolume(value);
                    break;
                case "FILE_SYSTEM":
                    volume.setFileSystem(value);
                    break;
                case "FILE_SYSTEM_VERSION":
                    volume.setFileSystemVersion(value);
                    break;
            }
        }

        // When a version is present and the file system is vfat, the version replaces it, so
        // FILE_SYSTEM=vfat with FILE_SYSTEM_VERSION=FAT32 gives FAT32. The vfat check runs only
        // after the version check passes.
        if (volume.getFileSystemVersion() != null &&
                !volume.getFileSystemVersion().isEmpty() &&
                volume.getFileSystem().equalsIgnoreCase("vfat")) {
            volume.setFileSystem(volume.getFileSystemVersion());
        }

        return volume;
    }

    private static CollectHostInfoResponse.Nic parseNicInfo(String data) {
        CollectHostInfoResponse.Nic nic = new CollectHostInfoResponse.Nic();

        String[] subInfoArray = extractSubInfo(data);
        for (String subInfo : subInfoArray) {
            String key = extractKey(subInfo);
            String value = extractValue(subInfo);

            switch (key) {
                case "MAC":
                    nic.setMac(value);
                    // The MAC doubles as the UUID, so two NICs with the same MAC share one UUID.
                    nic.setUuid(value);
                    break;
                case "IP":
                    nic.setIp(value);
                    break;
                case "NAME":
                    nic.setName(value);
                    break;
            }
        }

        return nic;
    }

    private static CollectHostInfoResponse.VideoAdapter parseVideoAdapter(String data) {
        CollectHostInfoResponse.VideoAdapter videoAdapter = new CollectHostInfoResponse.VideoAdapter();

        String[] subInfoArray = extractSubInfo(data);
        for (String subInfo : subInfoArray) {
            String key = extractKey(subInfo);
            String value = extractValue(subInfo);

            switch (key) {
                case "VENDOR":
                    videoAdapter.setVendor(value);
                    break;
                case "SIZE":
                    // An empty or non-numeric size gives 0. isNumeric accepts digits only, so "-1"
                    // and "1.5" both become 0 instead of reaching parseLong.
                    videoAdapter.setMemorySize(value.isEmpty() || !StringUtils.isNumeric(value) ? 0L : Long.parseLong(value));
                    break;
                case "MODEL":
                    videoAdapter.setModel(value);
                    break;
            }
        }

        return videoAdapter;
    }

    /**
     * Table names are matched in any case. GPT_SYNC_MBR is treated as GPT, and any unlisted name
     * gives "Unknown".
     */
    private static String getPartitionType(String partitionTable) {
        switch (partitionTable.toUpperCase()) {
            case "MSDOS":
                return "MBR";

            case "GPT":
            case "GPT_SYNC_MBR":
                return "GPT";

            case "LOOP":
                return "Raw disk access";

            default:
                return "Unknown";
        }
    }

    /**
     * Bus names are matched in any case and grouped into controller families; for example, AHCI
     * counts as SATA and ATA counts as IDE.
     */
    private static CollectHostInfoResponse.Disk.CONTROLLER_TYPE getDiskControllerType(String type) {
        switch (type.toUpperCase()) {
            case "NVME":
                return CollectHostInfoResponse.Disk.CONTROLLER_TYPE.NVME;

            case "PVSCSI":
                return CollectHostInfoResponse.Disk.CONTROLLER_TYPE.PVSCSI;

            case "SAS":
            case "SPI":
            case "SCSI":
            case "ISCSI":
                return CollectHostInfoResponse.Disk.CONTROLLER_TYPE.SCSI;

            case "ATA":
            case "IDE":
                return CollectHostInfoResponse.Disk.CONTROLLER_TYPE.IDE;

            case "SATA":
            case "AHCI":
                return CollectHostInfoResponse.Disk.CONTROLLER_TYPE.SATA;

            default:
                return CollectHostInfoResponse.Disk.CONTROLLER_TYPE.UNKNOWN;
        }
    }

    private static String getDriverTypeName(int typeId) {
        switch (typeId) {
            case 0:
                return "No root directory";
            case 1:
                return "Removable drive";
            case 2:
                return "Local hard disk";
            case 3:
                return "Network disk";
            case 4:
                return "Compact disk";
            case 5:
                return "RAM disk";

            case 9:
                return "LVM";

            default:
                return "Unknown";
        }
    }

    /**
     * The command in the request selects how the raw output is read, and the request's target
     * folder turns absolute paths into names. Any other command sets only an error message.
     */
    public static FileLevelResponseDto parseFileLevelInfoResponse(CollectFileLevelInfoResponse response,
                                                                  CollectFileLevelInfoRequest request) {

        FileLevelResponseDto dto = new FileLevelResponseDto();
        String scriptOutput = response.getRawDataResult();
        String path = request.getTargetFolder();

        switch (request.getCommand()) {

            case LIST_FOLDER:
                if (scriptOutput == null || scriptOutput.isEmpty()) {

                    dto.setErrorMessage(Lang.get("physical.filelevel.error.null.script.output.found.exception"))
                            .setExist(false);
                    break;

                } else {

                    // Output that starts with "ls:" is reported as a wrong path rather than
                    // parsed.
                    if (scriptOutput.startsWith("ls:")) {
                        dto.setErrorMessage(Lang.get("physical.filelevel.linux.wrong.path.exception"))
                                .setExist(false);
                        break;
                    }
                }

                String[] lines = scriptOutput.split("\\r?\\n");

                List<FileLevelItemDto> folders = new ArrayList<>();
                // Starts at index 1, so the first line is never listed. Each other line is
                // "<seconds> <absolute path>", and lines whose first field is not all digits are
                // skipped.
                for (int i = 1; i < lines.length; i++) {

                    String line = lines[i].replaceAll("(\\r|\\n)", "");

                    FileLevelItemDto folder = new FileLevelItemDto();
                    String time = line.substring(0, line.indexOf(" "));
                    if (time.matches("[0-9]+")) {
                        String absolutePath = line.substring(line.indexOf(" ") + 1);
                        // Removes the target folder plus '/', or only the folder when it is root,
                        // so path /home and line "42 /home/docs" give docs.
                        String name = absolutePath.replace(path + (path.equals("/") ? "" : "/"), "");
                        folder.setFolderName(name);

                        // The first field is in seconds, and DateTime expects milliseconds.
                        DateTime dateTime = new DateTime(Long.parseLong(time) * 1000);
                        folder.setModifiedDate(RenderingUtils.prettyDate(dateTime, LocaleUtils.getTimestampFormat11()));
                        folder.setModifiedTime(dateTime.toString(LocaleUtils.getShortTimeFormat()));

                        folders.add(folder);
                    }
                }

                dto.setItems(folders)
                        .setExist(true);
                break;

            case CHECK_FOLDER:
                if (scriptOutput == null || scriptOutput.isEmpty()) {
                    dto.setErrorMessage(Lang.get("physical.filelevel.error.null.script.output.found.exception"))
                            .setExist(false);
                } else if (scriptOutput.startsWith("df:")) {
                    dto.setErrorMessage(Lang.get("physical.filelevel.linux.wrong.path.exception"))
                            .setExist(false);
                } else {
                    dto.setExist(true);
                }
                break;

            case GET_MOUNTED_ON:
                // The mount point is accepted only when the output is a single line, the response
                // reports that the path exists, and the output carries no df or logical-volume
                // error. A trailing newline still counts as one line, because split drops trailing
                // empty strings. Any failure sets the error and an empty mount point.
                if (scriptOutput == null ||
                        scriptOutput.isEmpty() ||
                        !response.getIsExist() ||
                        scriptOutput.startsWith("df:") ||
                        scriptOutput.contains("Invalid path for Logical Volume") ||
                        scriptOutput.split("\\r?\\n").length > 1
                ) {
                    dto.setErrorMessage(Lang.get("physical.filelevel.linux.wrong.path.volume.exception"))
                            .setMountedOn("");
                } else {
                    dto.setMountedOn(scriptOutput.trim());
                }
                break;

            default:
                // Only the error message is set; exist, items and mounted-on are left at their
                // defaults.
                dto.setErrorMessage(Lang.get("physical.filelevel.wrong.command.exception"));
                break;
        }

        return dto;
    }
}
