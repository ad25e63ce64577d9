/*
 * Turns the text printed by Windows collection scripts into response objects.
 * parseHostInfoResponse splits the output into KEY=value lines and hands each key to a setter or
 * to a per-device parser (CPU, memory, disk, volume, NIC, video adapter). Each of these parsers
 * splits its value on " @@@ " into KEY=value sub-items with the shared extractKey and extractValue
 * helpers, and maps numeric or text codes to names through lookup switches. Disk and volume
 * parsers return null to reject an entry, and the caller logs that entry instead of adding it.
 * BmrGetFlashDrivesFromPromptOutput builds a drive map, and parseFileLevelInfoResponse builds a
 * FileLevelResponseDto for the request's command.
 */
package com.company.product.hypervisors.physical.util;

import com.company.product.api.hypervisors.physical.discovery.dto.FileLevelItemDto;
import com.company.product.api.hypervisors.physical.discovery.dto.FileLevelResponseDto;
import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoRequest;
import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoResponse;
import com.company.product.api.plugin.features.transporter.call.CollectHostInfoResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.SimpleLogger;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;

public class PhysicalWindowUtils {

    /**
     * Only the first occurrence splits key from value, so a value may itself contain "=", which is
     * how whole KEY=value sub-item lists travel inside one row.
     */
    private static final String KEY_VALUE_DELIMITER = "=";
    /**
     * Compared against the lowercased partition type, so it must stay lowercase for the match in
     * getDiskType to work.
     */
    private static final String DYNAMIC_PARTITION_NAME = "logical disk manager";
    /**
     * Passed to String.split as a regex; none of its characters are special there, so it splits on
     * the literal text with its surrounding spaces.
     */
    private static final String SUB_INFO_DELIMITER = " @@@ ";

    /**
     * A value is accepted only if it has the form scsi:[a:b:c:d] with four integer fields, and
     * port, target and lun are not all zero. Any failure, including null or non-numeric fields,
     * gives false.
     */
    protected static boolean isValidScsiValue(String value) {
        if (value == null) {
            return false;
        }
        value = value.trim();
        if (!value.startsWith("scsi:[")) {
            return false;
        }
        // Example: "scsi:[1:0:2:3]" loses its brackets to become "scsi:1:0:2:3". Dropping the
        // first five characters leaves "1:0:2:3", which splits into four parts.
        String[] parts = value
                .replaceAll("\\[", "")
                .replaceAll("]", "")
                .substring(5)
                .split(":");
        if (parts.length != 4) {
            return false;
        }

        try {
            int port = Integer.parseInt(parts[0]);
            // parts[1] is never parsed, so it may be any text. "scsi:[0:7:0:0]" is therefore
            // rejected because the other three fields are all zero.
            int target = Integer.parseInt(parts[2]);
            int lun = Integer.parseInt(parts[3]);
            return port != 0 || target != 0 || lun != 0;
        } catch (NumberFormatException ignore) {
            return false;
        }
    }

    /**
     * Each MEMORY row describes one module. SIZE is added to the running total rather than
     * replacing it, so several rows accumulate, while TYPE is overwritten by the last row that has
     * one.
     */
    private static void parseMemoryInfo(String data, CollectHostInfoResponse response) {
        String[] subInfoArray = extractSubInfo(data);
        for (String subInfo : subInfoArray) {
            String key = extractKey(subInfo);
            String value = extractValue(subInfo);
            // Sub-items with an empty value are skipped. A non-empty SIZE or TYPE must be numeric,
            // otherwise the parse exception propagates out of parseHostInfoResponse.
            if (!value.isEmpty()) {
                switch (key) {
                    case "SIZE":
                        // Each module's bytes are converted to MiB before adding, with integer
                        // division: 8589934592 / 1048576 = 8192, and anything below 1 MiB adds 0.
                        response.setMemorySize(response.getMemorySize() + Long.parseLong(value) / 1048576);
                        break;
                    case "TYPE":
                        response.setMemoryType(getRamType(Integer.parseInt(value)));
                        break;
                }
            }
        }
    }

    /**
     * Codes 23 and anything not listed map to "Unknown".
     */
    private static String getRamType(int typeId) {
        switch (typeId) {
            case 1:
                return "Other";
            case 2:
                return "DRAM";
            case 3:
                return "Synchronous DRAM";
            case 4:
                return "Cache DRAM";
            case 5:
                return "EDO";
            case 6:
                return "EDRAM";
            case 7:
                return "VRAM";
            case 8:
                return "SRAM";
            case 9:
                return "RAM";
            case 10:
                return "ROM";
            case 11:
                return "Flash";
            case 12:
                return "EEPROM";
            case 13:
                return "FEPROM";
            case 14:
                return "EPROM";
            case 15:
                return "CDRAM";
            case 16:
                return "3DRAM";
            case 17:
                return "SDRAM";
            case 18:
                return "SGRAM";
            case 19:
                return "RDRAM";
            case 20:
                return "DDR";
            case 21:
                return "DDR2";
            case 22:
                return "DDR2 FB-DIMM";
            case 24:
                return "DDR3";
            case 25:
                return "FBD2";
            default:
                return "Unknown";
        }
    }

    /**
     * Rows without "=" are ignored, as are keys not in the switch. For scalar keys such as
     * OS_NAME, the last occurrence wins. CPU, DISK, VOLUME, NIC and VIDEO_ADAPTER append one entry
     * per row, and MEMORY adds to a running total.
     */
    public static CollectHostInfoResponse parseHostInfoResponse(String scriptOutput, SimpleLogger loggerWarn) {
        if (scriptOutput == null || scriptOutput.isEmpty()) { // in case of scenario of scriptOutput.equals("")
            return new CollectHostInfoResponse("Empty script output");
        }
        CollectHostInfoResponse hostInfoResponse = new CollectHostInfoResponse()
                .setOsType(CollectHostInfoResponse.OS_TYPE.WINDOWS);
        final String KEY_COLLECTION_ERROR = "COLLECTION_ERROR";
        final String KEY_OS_NAME = "OS_NAME";
        final String KEY_OS_VERSION = "OS_VERSION";
        final String KEY_OS_DISPLAY_VERSION = "OS_DISPLAY_VERSION";
        final String KEY_HOST_NAME = "HOST_NAME";
        final String KEY_BIOS_ID = "BIOS_ID";
        final String KEY_BIOS_TYPE = "BIOS_TYPE";
        final String KEY_MEMORY = "MEMORY";
        final String KEY_CPU = "CPU";
        final String KEY_DISK = "DISK";
        final String KEY_VOLUME = "VOLUME";
        final String KEY_NIC = "NIC";
        final String KEY_VIDEO_ADAPTER = "VIDEO_ADAPTER";

        // Accepts both LF and CRLF line endings. For the row "CPU=CPU_DEVICE_ID=CPU0 @@@ CORES=4",
        // the key is "CPU" and the value is "CPU_DEVICE_ID=CPU0 @@@ CORES=4", which parseCpuInfo
        // then splits further.
        String[] rows = scriptOutput.split("\\r?\\n");
        for (String row : rows) {
            if (isValidKeyValue(row)) {
                String key = extractKey(row);
                String value = extractValue(row);

                switch (key) {
                    case KEY_COLLECTION_ERROR:
                        hostInfoResponse.setErrorMessage(getCollectionErrorReason(value));
                        break;

                    case KEY_OS_NAME:
                        hostInfoResponse.setOsName(value);
                        break;

                    case KEY_OS_VERSION:
                        hostInfoResponse.setOsVersion(value);
                        break;

                    case KEY_OS_DISPLAY_VERSION:
                        hostInfoResponse.setOsDisplayVersion(value);
                        break;

                    case KEY_HOST_NAME:
                        hostInfoResponse.setHostName(value);
                        break;

                    case KEY_BIOS_ID:
                        hostInfoResponse.setBiosId(value);
                        break;

                    case KEY_BIOS_TYPE:
                        hostInfoResponse.setBiosType(getBiosType(value));
                        break;

                    case KEY_CPU:
                        hostInfoResponse.getCpus().add(parseCpuInfo(value));
                        break;

                    case KEY_MEMORY:
                        parseMemoryInfo(value, hostInfoResponse);
                        break;

                    case KEY_DISK:
                        CollectHostInfoResponse.Disk disk = parseDisk(value);
                        // A null disk means its SIZE was empty or zero. The raw value goes into
                        // the localized warning so the rejected entry can be identified.
                        if (disk == null) {
                            String warnMessage = Lang.get("physical.services.discovery.invalid.disk", value);
                            loggerWarn.log(warnMessage);
                        } else {
                            hostInfoResponse.getDisks().add(disk);
                        }
                        break;

                    case KEY_VOLUME:
                        CollectHostInfoResponse.Volume volume = parseVolumeInfo(value);
                        // A null volume means its DEVICE_ID or DRIVER_TYPE was empty.
                        if (volume == null) {
                            String warnMessage = Lang.get("physical.services.discovery.invalid.volume", value);
                            loggerWarn.log(warnMessage);
                        } else {
                            hostInfoResponse.getVolumes().add(volume);
                        }
                        break;

                    case KEY_NIC:
                        hostInfoResponse.getNics().add(parseNicInfo(value));
                        break;

                    case KEY_VIDEO_ADAPTER:
                        hostInfoResponse.getVideoAdapters().add(parseVideoAdapterInfo(value));
                        break;
                }
            }
        }
        return hostInfoResponse;
    }

    /**
     * Only the presence of "=" is checked, so a row like "=x" passes with an empty key and falls
     * through the switch unmatched.
     */
    private static boolean isValidKeyValue(String keyValue) {
        return keyValue != null && keyValue.contains(KEY_VALUE_DELIMITER);
    }

    /**
     * The one known code gets its own localized message. Every other code is inserted into a
     * generic message so the raw code is not lost.
     */
    private static String getCollectionErrorReason(String code) {
        if ("HELPER_TYPES_LANGUAGE_MODE".equals(code)) {
            return Lang.get("physical.services.discovery.collection.error.helper.types.language.mode");
        } else {
            return (Lang.get("physical.services.discovery.collection.error.other", code));
        }
    }

    /**
     * Precondition: the text contains "=". Otherwise indexOf returns -1 and substring(0, -1)
     * throws, so each sub-item inside a row must also carry "=".
     */
    private static String extractKey(String keyValue) {
        return keyValue.substring(0, keyValue.indexOf(KEY_VALUE_DELIMITER)).trim();
    }

    /**
     * Everything after the first "=" is kept, so "IP=a=b" yields "a=b". A row ending in "=" yields
     * an empty string.
     */
    private static String extractValue(String keyValue) {
        return keyValue.substring(keyValue.indexOf(KEY_VALUE_DELIMITER) + 1, keyValue.length()).trim();
    }

    private static String[] extractSubInfo(String data) {
        return data.split(SUB_INFO_DELIMITER);
    }

    /**
     * Only "bios", in any letter case, gives BIOS. Every other value, including an empty one, is
     * reported as UEFI.
     */
    private static CollectHostInfoResponse.BIOS_TYPE getBiosType(String value) {
        if (value.equalsIgnoreCase("bios")) {
            return CollectHostInfoResponse.BIOS_TYPE.BIOS;
        }
        return CollectHostInfoResponse.BIOS_TYPE.UEFI;
    }

    /**
     * ARCHITECTURE must be numeric, because an empty value throws. CORES tolerates an empty value
     * and reports 0 cores.
     */
    private static CollectHostInfoResponse.Cpu parseCpuInfo(String data) {
        CollectHostInfoResponse.Cpu cpu = new CollectHostInfoResponse.Cpu();
        String[] subInfoArray = extractSubInfo(data);

        for (String subInfo : subInfoArray) {
            String key = extractKey(subInfo);
            String value = extractValue(subInfo);

            switch (key) {
                case "CPU_DEVICE_ID":
                    cpu.setDeviceId(value);
                    break;
                case "ARCHITECTURE":
                    cpu.setArchitecture(getProcessorArchitecture(Integer.parseInt(value)));
                    break;
                case "CORES":
                    cpu.setCoreCount(value.isEmpty() ? 0 : Integer.parseInt(value));
                    break;
                case "MODEL":
                    cpu.setName(value);
                    break;
                case "PROCESSOR_ID":
                    cpu.setProcessorId(value);
                    break;
            }
        }
        // The identifier is built after the loop so sub-item order does not matter. For example,
        // CPU_DEVICE_ID=CPU0 and PROCESSOR_ID=ABC give "CPU0-ABC".
        cpu.setUuid(cpu.getDeviceId() + "-" + cpu.getProcessorId());
        return cpu;
    }

    /**
     * Sub-items are applied in the order they appear, and both NAME and a valid SCSI_VALUE set the
     * id. Whichever comes later decides the final id, so SCSI_VALUE must follow NAME for the SCSI
     * address to win.
     */
    protected static CollectHostInfoResponse.Disk parseDisk(String data) {
        CollectHostInfoResponse.Disk disk = new CollectHostInfoResponse.Disk();
        String[] subInfoArray = extractSubInfo(data);

        for (String subInfo : subInfoArray) {
            String key = extractKey(subInfo);
            String value = extractValue(subInfo);

            switch (key) {
                case "NAME":
                    disk.setName(value);
                    disk.setId(value);
                    break;
                case "SIZE":
                    // An empty or zero size rejects the whole disk immediately, even if later
                    // sub-items would have been valid. A non-numeric size throws instead.
                    if (value.isEmpty() || Long.parseLong(value) == 0) {
                        return null;
                    } else {
                        disk.setSize(Long.valueOf(value));
                    }
                    break;
                case "DISK_STATUS":
                    disk.setStatus(value);
                    break;
                case "DISK_CONTROLLER_TYPE":
                    disk.setControllerType(getDiskControllerType(value));
                    break;
                case "PARTITION_TYPE":
                    // The one partition-type string drives two fields: boot record type (GPT or
                    // MBR) and basic versus dynamic disk type.
                    disk.setBootRecordType(getBootRecordType(value));
                    disk.setType(getDiskType(value));
                    break;
                case "IS_CSV_DISK":
                    disk.setCsv(value.equalsIgnoreCase("TRUE"));
                    break;
                case "IS_CLUSTER_DISK":
                    disk.setCluster(value.equalsIgnoreCase("TRUE"));
                    break;
                case "SCSI_VALUE":
                    if (isValidScsiValue(value)) {
                        // An invalid or all-zero SCSI address leaves the id already taken from
                        // NAME in place.
                        disk.setId(value);
                    }
                    break;
                case "IS_NAKIVO_ISCSI":
                    disk.setNakivoManaged("TRUE".equalsIgnoreCase(value));
                    break;
            }
        }
        return disk;
    }

    /**
     * Any value not containing "gpt" in any case, including an empty one, falls back to MBR.
     */
    private static String getBootRecordType(String partitionType) {
        if (partitionType.toLowerCase().contains("gpt")) {
            return "GPT";
        } else {
            return "MBR";
        }
    }

    private static CollectHostInfoResponse.Disk.TYPE getDiskType(String partitionType) {
        if (partitionType.toLowerCase().contains(DYNAMIC_PARTITION_NAME)) {
            return CollectHostInfoResponse.Disk.TYPE.DYNAMIC;
        }
        return CollectHostInfoResponse.Disk.TYPE.BASIC;
    }

    /**
     * Code 0 and anything above 6 map to "Unknown".
     */
    private static String getDriverTypeName(int typeId) {
        switch (typeId) {
            case 1:
                return "No root directory";
            case 2:
                return "Removable drive";
            case 3:
                return "Local hard disk";
            case 4:
                return "Network disk";
            case 5:
                return "Compact disk";
            case 6:
                return "RAM disk";
            default:
                return "Unknown";
        }
    }

    /**
     * Only five codes are named; any other number, including 1 to 4, gives "Unknown".
     */
    private static String getProcessorArchitecture(int typeId) {
        switch (typeId) {
            case 0:
                return "x86";
            case 5:
                return "ARM";
            case 6:
                return "Intel Itanium-based";
            case 9:
                return "x64 (AMD or Intel)";
            case 12:
                return "ARM64";
            default:
                return "Unknown";
        }
    }

    /**
     * DISK_NAME and a valid SCSI_VALUE both write diskId, so the later one in the row wins,
     * mirroring the id handling in parseDisk.
     */
    protected static CollectHostInfoResponse.Volume parseVolumeInfo(String data) {
        CollectHostInfoResponse.Volume volume = new CollectHostInfoResponse.Volume();
        String[] subInfoArray = extractSubInfo(data);
        for (String subInfo : subInfoArray) {
            String key = extractKey(subInfo);
            String value = extractValue(subInfo);

            switch (key) {
                case "DEVICE_ID":
                    if (value.isEmpty()) {
                        return null;
                    }
                    // Example: "\\?\Volume{ab-12}\" gives uuid "ab-12" and path
                    // "\\?\Volume{ab-12}", keeping the closing brace. A value without "}" makes
                    // the substring calls throw.
                    volume.setUuid(value.substring(value.indexOf("{") + 1, value.indexOf("}")));
                    volume.setPath(value.substring(0, value.indexOf("}") + 1));
                    break;
                case "SIZE":
                    volume.setSize(value.isEmpty() ? 0 : Long.parseLong(value));
                    break;
                case "DRIVER_TYPE":
                    if (value.isEmpty()) {
                        return null;
                    }
                    // Every accepted volume is marked PHYSICAL whatever its code. The code only
                    // selects the display name, and it must be numeric.
                    volume.setType(CollectHostInfoResponse.Volume.TYPE.PHYSICAL);
                    volume.setTypeName(getDriverTypeName(Integer.parseInt(value)));
                    break;
                case "FILE_SYSTEM":
                    volume.setFileSystem(value);
                    break;
                case "DISK_NAME":
                    volume.setDiskId(value);
                    break;
                case "DRIVE_LETTER":
                    volume.setDriveLetter(value);
                    break;
                case "VOLUME_LABEL":
                    volume.setName(value);
                    break;
                case "VOLUME_LAYOUT":
                    volume.setLayout(value);
                    break;
                case "VOLUME_STATUS":
                    volume.setStatus(value);
                    break;
                case "IS_BOOT":
                    volume.setBoot(value.equalsIgnoreCase("TRUE"));
                    break;
                case "SCSI_VALUE":
                    if (isValidScsiValue(value)) {
                        // Trimmed again here even though extractValue already trimmed the value.
                        volume.setDiskId(value.trim());
                    }
                    break;
            }
        }
        return volume;
    }

    /**
     * The MAC address doubles as the NIC's uuid, so two rows with the same MAC produce entries
     * with equal uuids.
     */
    private static CollectHostInfoResponse.Nic parseNicInfo(String data) {
        CollectHostInfoResponse.Nic nic = new CollectHostInfoResponse.Nic();
        String[] subInfoArray = extractSubInfo(data);

        for (String subInfo : subInfoArray) {
            String key = extractKey(subInfo);
            String value = extractValue(subInfo);

            switch (key) {
                case "MAC":
                    nic.setMac(value);
                    nic.setUuid(value);
                    break;
                case "IP":
                    String ipV4 = value.equals("") ? value : value.split(" ")[0];
                    nic.setIp(ipV4);
                    break;
                case "NAME":
                    nic.setName(value);
                    break;
            }
        }
        return nic;
    }

    private static CollectHostInfoResponse.VideoAdapter parseVideoAdapterInfo(String data) {
        CollectHostInfoResponse.VideoAdapter videoAdapter = new CollectHostInfoResponse.VideoAdapter();
        String[] subInfoArray = extractSubInfo(data);

        for (String subInfo : subInfoArray) {
            String key = extractKey(subInfo);
            String value = extractValue(subInfo);

            switch (key) {
                case "DEVICE_ID":
                    videoAdapter.setDeviceId(value);
                    break;
                case "NAME":
                    videoAdapter.setVendor(value);
                    break;
                case "SIZE":
                    // Bytes are converted to MiB with integer division: 1073741824 / 1024 / 1024 =
                    // 1024. An empty value reports 0.
                    videoAdapter.setMemorySize(value.isEmpty() ? 0 : Long.parseLong(value) / 1024 / 1024);
                    break;
                case "MODEL":
                    // MODEL carries a numeric code, and an empty or non-numeric value throws. The
                    // name stored in model is the mapped architecture name, while NAME goes to
                    // vendor.
                    videoAdapter.setModel(getVideoArchitectureTypeName(Integer.parseInt(value)));
                    break;
            }
        }
        return videoAdapter;
    }

    /**
     * Codes 13 to 159 and anything above 160 fall to the default "Non", while code 2 explicitly
     * maps to "Unknown".
     */
    private static String getVideoArchitectureTypeName(int typeId) {
        switch (typeId) {
            case 1:
                return "Other";
            case 2:
                return "Unknown";
            case 3:
                return "CGA";
            case 4:
                return "EGA";
            case 5:
                return "VGA";
            case 6:
                return "SVGA";
            case 7:
                return "MDA";
            case 8:
                return "HGC";
            case 9:
                return "MCGA";
            case 10:
                return "8514A";
            case 11:
                return "XGA";
            case 12:
                return "Linear Frame Buffer";
            case 160:
                return "PC-98";
            default:
                return "Non";
        }
    }

    private static CollectHostInfoResponse.Disk.CONTROLLER_TYPE getDiskControllerType(String type) {
        // The match is exact and case-sensitive. Three SCSI-family bus names share one result, and
        // any unlisted name gives UNKNOWN.
        switch (type) {
            case "BusTypeScsi":
            case "BusTypeSas":
            case "BusTypeiScsi":
                return CollectHostInfoResponse.Disk.CONTROLLER_TYPE.SCSI;

            case "BusTypeSata":
                return CollectHostInfoResponse.Disk.CONTROLLER_TYPE.SATA;

            case "BusTypeAta":
            case "BusTypeAtapi":
                return CollectHostInfoResponse.Disk.CONTROLLER_TYPE.IDE;

            case "BusTypeMax":
                return CollectHostInfoResponse.Disk.CONTROLLER_TYPE.NVME;

            default:
                return CollectHostInfoResponse.Disk.CONTROLLER_TYPE.UNKNOWN;
        }
    }

    /**
     * Expects non-null output. A line with no ":" gives an empty device id and the whole line as
     * size, and a repeated device id keeps only its last size.
     */
    public static HashMap<String, String> BmrGetFlashDrivesFromPromptOutput(String scriptOutput) {
        HashMap<String, String> outputs = new HashMap<>();
        // Splitting on each CR or LF separately turns CRLF endings into extra empty lines, which
        // the empty-line check below then skips.
        String[] scriptOutputs = scriptOutput.toString().split("\\r|\\n");
        for (String output : scriptOutputs) {
            // Header lines containing "DeviceID", separator lines containing "--" and blank lines
            // are skipped, so only data rows reach the parsing below.
            if (!output.contains("DeviceID") && (!output.equals("")) && (!output.contains("--"))) {
                String deviceInfo = output.replace("\\r", "").replace(" ", "");
                // With spaces removed, "E:   15728640" becomes "E:15728640". The colon stays with
                // the id, giving key "E:" and value "15728640".
                String deviceId = deviceInfo.substring(0, deviceInfo.indexOf(":") + 1);
                String deviceSize = deviceInfo.substring(deviceInfo.indexOf(":") + 1);
                outputs.put(deviceId, deviceSize);
            }
        }
        return outputs;
    }

    /**
     * The error message and exist flag are set per command. For LIST_FOLDER the item list is
     * filled only when parsing reaches the end of the case. Any other command only gets an error
     * message, and its exist flag is left unset.
     */
    public static FileLevelResponseDto parseFileLevelInfoResponse(CollectFileLevelInfoResponse response,
                                                                  CollectFileLevelInfoRequest request) {
        String path = request.getTargetFolder(); // Get path to target folder
        String scriptOutput = response.getRawDataResult();
        FileLevelResponseDto dto = new FileLevelResponseDto();

        switch (request.getCommand()) {
            case LIST_FOLDER:
                if (scriptOutput == null) {
                    dto.setErrorMessage(Lang.get("physical.filelevel.error.null.script.output.found.exception")).setExist(false);
                    break;
                } else if (scriptOutput.contains("UnauthorizedAccess")) {
                    dto.setErrorMessage(Lang.get("physical.filelevel.windows.error.folder.permission.access.exception")).setExist(true);
                } else if (scriptOutput.contains("ItemNotFound") || scriptOutput.contains("ObjectNotFound")) {
                    dto.setErrorMessage(Lang.get("physical.filelevel.windows.error.file.not.found.exception")).setExist(false);
                    break;
                }
                String[] rawLines = scriptOutput.split("\\r?\\n");
                List<String> lines = new ArrayList<>();
                for (String line : rawLines) {   // Strip line breaks and characters in the U+FEFF..U+FFFF range
                    String newLine = line.replaceAll("(\\r|\\n)", "").replaceAll("[\uFEFF-\uFFFF]", "");
                    lines.add(newLine);
                }
                List<FileLevelItemDto> folders = new ArrayList<>();
                if (path == null) { // Root folder goes through here
                    for (String line : lines) {
                        // The limit of 32 caps the number of pieces. Example: "C: 3 System Disk"
                        // gives ["C:", "3", "System", "Disk"], a local disk with id "C:".
                        String[] parts = line.split(" +", 32);
                        if (parts.length > 2 && parts[1].equals("3")) { // parts[1] = driver type ; 3 = local disk
                            FileLevelItemDto folder = new FileLevelItemDto();
                            // Removing the id and then the type token from the front keeps the
                            // label's inner spaces: "C: 3 System Disk" leaves "System Disk". Both
                            // removals go through replaceFirst, so the tokens are treated as regex
                            // patterns.
                            line = line.replaceFirst(parts[0], "").trim();
                            String diskName = line.replaceFirst(parts[1], "").trim();
                            // A drive without a label gets the localized default disk name.
                            if (diskName.length() == 0 || parts[2].length() == 0) {
                                folder.setFolderName(Lang.get("physical.filelevel.windows.default.disk.name"));
                            } else {
                                folder.setFolderName(diskName);
                            }

                            folder.setDriveId(parts[0]);   // Need drive id
                            folders.add(folder);
                        }
                    }
                } else {
                    // Else go through here : Create the list folders information in an array
                    for (int i = 0; i < lines.size(); i = i + 3) {
                        if (lines.get(i).startsWith("d")) { // File Directory  : 0=type ; 1=date_in_second ; 2=name
                            FileLevelItemDto folder = new FileLevelItemDto();
                            String folderName = lines.get(i + 2);
                            folder.setFolderName(folderName.trim());
                            // Seconds are scaled to milliseconds for DateTime, so a time value of
                            // 60 becomes 60000 ms.
                            DateTime dateTime = new DateTime(Long.parseLong(lines.get(i + 1)) * 1000);

                            // The date and time are stored as separate strings, each formatted
                            // with the locale format returned by LocaleUtils.
                            folder.setModifiedDate(RenderingUtils.prettyDate(dateTime, LocaleUtils.getTimestampFormat11()));
                            folder.setModifiedTime(dateTime.toString(LocaleUtils.getShortTimeFormat()));
                            folders.add(folder);
                        }
                    }
                }
                // Only entries judged to be folders are returned; other entries in the listing are
                // dropped without error.
                dto.setItems(folders).setExist(true);
                break;

            case CHECK_FOLDER:
                if (scriptOutput == null) {
                    dto.setErrorMessage(Lang.get("physical.filelevel.error.null.script.output.found.exception")).setExist(false);
                    break;
                }
                // Any occurrence of "true" in any letter case counts as existing, so output that
                // is empty or lacks that word reports false.
                dto.setExist(scriptOutput.toLowerCase().contains("true"));
                break;

            default:
                // The exist flag is left untouched for unknown commands.
                dto.setErrorMessage(Lang.get("physical.filelevel.wrong.command.exception"));
                break;
        }
        return dto;
    }
}
