/*
 * Turns the text printed by Oracle RMAN and SQL scripts into model objects: the database state,
 * the database info, backup sets used as savepoints, control-file backups, control-file rows and
 * incarnations. It also pulls readable error reasons out of command output and checks database and
 * OS versions against supported ranges. Every member is a static helper over shared constants,
 * with no mutable state. Backup listings are cut into blocks at each backup summary header. Each
 * block is parsed twice: once for its identity, using either the inline single-piece layout or the
 * tabular multi-piece layout, and once for its SCN. The backup success check reuses savepoint
 * extraction with a fixed zero offset.
 */
package com.company.product.hypervisors.oraclerman.util;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase.STATE;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseGroup;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseSavepoint.BACKUP_TYPE;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseSavepoint.DEVICE_TYPE;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseSavepoint.STATUS;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.rman.call.ExecuteCommandResponse;
import com.company.product.hypervisors.oraclerman.rman.dto.OracleRmanBackupInfo;
import com.company.product.hypervisors.oraclerman.rman.dto.OracleRmanControlFileInfo;
import com.company.product.hypervisors.oraclerman.rman.dto.OracleRmanDatabaseIncarnation;
import com.company.product.hypervisors.oraclerman.rman.dto.OracleRmanDatabaseInfo;
import com.company.product.services.settings.VersionComparator;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class OracleRmanUtils {

    /**
     * Shared group instances: getDatabaseGroup hands out the same object for every Linux item (id
     * 1) and the other object (id 2) for everything else.
     */
    private static final OracleRmanDatabaseGroup LINUX_GROUP = new OracleRmanDatabaseGroup().setId(1L);
    private static final OracleRmanDatabaseGroup WINDOWS_GROUP = new OracleRmanDatabaseGroup().setId(2L);

    private static final String KEY_VALUE_DELIMITER = "=";
    private static final String ARCHIVE_LOG_MODE = "ARCHIVELOG";
    /**
     * isSupportedSavepoint requires a backup tag to start with this prefix, compared
     * case-insensitively, so backups carrying other tags never become savepoints.
     */
    private static final String BACKUP_TAG_PREFIX = "NBR_";

    private static final String DB_KEY = "DB Key";
    private static final String ERROR_ORA_PREFIX = "ORA-";
    private static final String ERROR_RMAN_PREFIX = "RMAN-";
    /**
     * getErrorReason starts reading after the last occurrence of this code, so only errors printed
     * after it are reported.
     */
    private static final String ERROR_RMAN_SPLITTER = "RMAN-00571";
    /**
     * getSpecialErrorReason looks for these prefixes anywhere in the output and takes only the
     * first occurrence of each.
     */
    private static final List<String> ERROR_SPECIAL_PREFIX = CollectionUtils.arl("OSD-04008", "O/S-Error");

    //Backup
    private static final List<String> ERROR_CODES_ARCHIVELOG = CollectionUtils.arl("ORA-16038");

    /**
     * The platform separator is used only to find where an error line ends in extractSingleError;
     * splitting into lines uses LINE_BREAK, which accepts both \n and \r\n.
     */
    private static final String LINE_SEPARATOR = System.lineSeparator();
    private static final String LINE_BREAK = "\\r?\\n";

    /**
     * Header that opens each backup-set block; text before its first occurrence is ignored by both
     * block splitters.
     */
    private static final String BACKUP_INFO_PREFIX = "BS Key  Type LV Size";
    private static final String BACKUP_FINISHED_MARKER = "Finished backup at";
    /**
     * getDateTime needs an offset to parse SCN times, and the success check compares only tags and
     * availability, so a fixed zero offset is enough there.
     */
    private static final String SUCCESS_CHECK_ZONE_OFFSET = "+0000";

    //Version
    private static final String ORACLE_DATABASE_RELEASE_VERSION_PREFIX = "Release";
    /**
     * The release number is the text between "Release" and the following "- "; both support limits
     * are compared on two version parts.
     */
    private static final String ORACLE_DATABASE_RELEASE_VERSION_POSFIX = "- ";
    private static final String ORACLE_MIN_SUPPORTED_VERSION_PREFIX = "11.2";
    private static final String ORACLE_MAX_SUPPORTED_VERSION_PREFIX = "23.26";

    // distribution name -> {minimum version, maximum version}
    private static final Map<String, String[]> LINUX_OS_SUPPORTED = CollectionUtils.map(
            "rhel",         new String[]{"7.4", "10.1"},
            "redhat",       new String[]{"7.4", "10.1"},
            "red hat",      new String[]{"7.4", "10.1"},
            "ol",           new String[]{"7.0", "10.1"},
            "centos",       new String[]{"7.0", "7.9"},
            "centos stream",new String[]{"8.0", "9.0"},
            "sles",         new String[]{"12.0", "15.7"},
            "suse",         new String[]{"12.0", "15.7"}
    );

    public static final String AGENT_FOLDER = "/opt/examplevendor/transporter";

    // Oracle
    // ORA-12154: TNS:could not resolve the connect identifier specified
    private enum ERROR_CODE{
        /**
         * Each constant holds a list of codes; isContainErrorCodes reports a match if any one of
         * them appears in the output, ignoring case.
         */
        INVALID_CREDENTIAL(CollectionUtils.arl("ORA-01017")),
        INSUFFICIENT_PRIVILEGES(CollectionUtils.arl("ORA-01031")),
        COULD_NOT_RESOLVE_SERVICE_NAME(CollectionUtils.arl("ORA-12154"));

        @Getter
        private final List<String> errorCode;

        ERROR_CODE(List<String> errorCode) {
            this.errorCode = errorCode;
        }
    }

    /**
     * Any type other than LINUX, including a null type, gets the Windows group.
     */
    public static OracleRmanDatabaseGroup getDatabaseGroup(OracleRmanDiscoveryItem di) {
        return OracleRmanDiscoveryItem.TYPE.LINUX == di.getType() ? LINUX_GROUP : WINDOWS_GROUP;
    }

    /**
     * Plain concatenation: host "db1" with SID "ORCL" gives "db1_ORCL"; Java string concatenation
     * turns a null part into "null".
     */
    public static String createDatabaseUuid(String host, String databaseSid) {
        return host + "_" + databaseSid;
    }

    /**
     * Only the text after the first "connected to target database" is examined. If that marker is
     * absent, substringAfter yields "" and the state stays UNKNOWN. The checks run in order and
     * the first match wins, so "not started" outranks "not mounted" and "not open", and the DBID
     * test applies only when none of them matched.
     */
    public static STATE extractDatabaseState(String scriptOutput) {
        STATE state = STATE.UNKNOWN;
        if (scriptOutput == null || scriptOutput.isEmpty()) {
            return state;
        }
        String stateLine = StringUtils.substringAfter(scriptOutput, "connected to target database");
        if (StringUtils.containsIgnoreCase(stateLine, "not started")) {
            state = STATE.CLOSED;
        } else if (StringUtils.containsIgnoreCase(stateLine, "not mounted")) {
            state = STATE.STARTED;
        } else if (StringUtils.containsIgnoreCase(stateLine, "not open")) {
            state = STATE.MOUNTED;
        } else if (StringUtils.containsIgnoreCase(stateLine, "DBID=")) {
            state = STATE.OPENED;
        }
        return state;
    }

    /**
     * Reads KEY=VALUE lines, splitting each at its first "=" and trimming both sides. Unknown keys
     * are ignored, a repeated key keeps its last value, and a missing key keeps "" or 0. A
     * non-numeric DB_SIZE makes Long.parseLong throw NumberFormatException. Null or empty output
     * returns an object on which no setter was called.
     */
    public static OracleRmanDatabaseInfo extractDatabaseInfo(String scriptOutput) {
        String name = "";
        String version = "";
        long size = 0;
        String logMode = "";
        String timezone = "";
        OracleRmanDatabaseInfo databaseInfo = new OracleRmanDatabaseInfo();
        if (scriptOutput == null || scriptOutput.isEmpty()) {
            return databaseInfo;
        }
        String[] lines = scriptOutput.split(LINE_BREAK);
        for (String line : lines) {
            if (!isValidKeyValue(line)) {
                continue;
            }
            String key = extractKey(line);
            String value = extractValue(line);
            switch (key) {
                case "DB_SIZE":
                    size = Long.parseLong(value);
                    break;
                case "DB_NAME":
                    name = value;
                    break;
                case "DB_VERSION":
                    version = value;
                    break;
                case "DB_LOG_MODE":
                    logMode = value;
                    break;
                case "TZ":
                    timezone = value;
                    break;
                default:
                    break;
            }
        }
        databaseInfo.setName(name)
                .setVersion(version)
                .setSize(size)
                .setLogMode(logMode)
                .setTimezone(timezone);
        return databaseInfo;
    }

    /**
     * Only adjacent supported blocks that share a tag are merged, because previousSavepoint tracks
     * just the last entry added; the same tag separated by another supported tag produces two
     * entries. Unsupported blocks in between do not break a run. The merged entry keeps the first
     * block's key and piece and takes the highest SCN with its time. For example, blocks NBR_a at
     * SCN 100 and then NBR_a at SCN 120 give one entry with SCN 120.
     */
    public static List<OracleRmanBackupInfo> extractSavepointList(String scriptOutput, String timezone) {
        List<OracleRmanBackupInfo> savepoints = new ArrayList<>();
        if (scriptOutput == null) {
            return savepoints;
        }
        OracleRmanBackupInfo previousSavepoint = null;
        int index = scriptOutput.indexOf(BACKUP_INFO_PREFIX);
        while (index >= 0) {
            // The search starts past the current header so that it finds the next one; each block
            // runs up to the next header or to the end of the output.
            int nextIndex = scriptOutput.indexOf(BACKUP_INFO_PREFIX, index + BACKUP_INFO_PREFIX.length());
            String block = nextIndex < 0 ? scriptOutput.substring(index) : scriptOutput.substring(index, nextIndex);
            OracleRmanBackupInfo savepoint = extractSavepointInfo(block, timezone);
            if (isSupportedSavepoint(savepoint)) {
                if (previousSavepoint != null && previousSavepoint.getName().equals(savepoint.getName())) {
                    // The SCN is only ever raised, never lowered, so block order does not affect
                    // the merged SCN.
                    if (previousSavepoint.getScn() < savepoint.getScn()) {
                        previousSavepoint.setScn(savepoint.getScn())
                                .setScnTime(savepoint.getScnTime());
                    }
                } else {
                    savepoints.add(savepoint);
                    previousSavepoint = savepoint;
                }
            }
            index = nextIndex;
        }
        return savepoints;
    }

    /**
     * Both passes read the same lines: identity first (key, type, status, tag), then the highest
     * data-file SCN.
     */
    private static OracleRmanBackupInfo extractSavepointInfo(String block, String timezone) {
        OracleRmanBackupInfo savepointInfo = new OracleRmanBackupInfo();

        String[] lines = block.split(LINE_BREAK);
        collectBackupSetIdentity(lines, savepointInfo);
        collectMaxDatafileScn(lines, savepointInfo, timezone);

        return savepointInfo;
    }

    /**
     * A line containing "BP Key: " with its colon means the inline layout, where piece details
     * follow their labels on one line. Otherwise the block is read as tables, each with its own
     * header row.
     */
    private static void collectBackupSetIdentity(String[] lines, OracleRmanBackupInfo info) {
        if (containsInlinePieceLine(lines)) {
            collectSinglePieceIdentity(lines, info);
        } else {
            collectMultiPieceIdentity(lines, info);
        }
    }

    private static boolean containsInlinePieceLine(String[] lines) {
        for (String line : lines) {
            if (line.contains("BP Key: ")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Header and separator lines are skipped. The first summary row sets key, type, level, size
     * and device. A "BP Key: " line then sets status, compression and tag, and overwrites the key
     * with the piece key: "1428 Incr 0 ..." followed by "BP Key: 1512 ..." leaves key "1512".
     */
    private static void collectSinglePieceIdentity(String[] lines, OracleRmanBackupInfo info) {
        boolean summaryParsed = false;
        for (String line : lines) {
            if (line.contains(BACKUP_INFO_PREFIX) || line.contains("----")) {
                continue;
            }
            if (!summaryParsed && isBackupSummaryRow(line)) {
                collectBackupInfoLine1(info, line);
                summaryParsed = true;
            } else if (line.contains("BP Key: ")) {
                collectBackupInfoLine2(info, line);
            } else if (line.contains("Piece Name: ")) {
                info.setBackupPiece(StringUtils.substringAfter(line, "Piece Name: "));
            }
        }
    }

    /**
     * A small state machine. A header containing "Compressed" and "Tag" makes the next non-blank
     * line a copy metadata row. A pieces header starts a new copy: copyIndex goes from -1 to 0,
     * then to 1, and so on. Rows before the first pieces header are never collected as pieces.
     * Because the metadata check comes before the summary check, the line after a metadata header
     * is always treated as metadata, even if it looks like a summary row.
     */
    private static void collectMultiPieceIdentity(String[] lines, OracleRmanBackupInfo info) {
        record PieceRow(int copy, String key, String status, String piece) {}

        List<PieceRow> pieceRows = new ArrayList<>();
        boolean summaryParsed = false;
        boolean expectCopyMetaRow = false;
        boolean inPiecesTable = false;
        int copyIndex = -1;

        for (String line : lines) {
            if (line.contains(BACKUP_INFO_PREFIX)) {
                continue;
            }
            if (line.contains("Compressed") && line.contains("Tag")) {
                // header of a copy metadata row
                expectCopyMetaRow = true;
                inPiecesTable = false;
            } else if (line.contains("BP Key") && line.contains("Status") && line.contains("Piece Name")) {
                // header of a pieces table; its rows belong to the next copy
                inPiecesTable = true;
                expectCopyMetaRow = false;
                copyIndex++;
            } else if (line.contains("----")) {
                // separator line
            } else if (expectCopyMetaRow && StringUtils.isNotBlank(line)) {
                collectCopyMetaRow(info, line);
                expectCopyMetaRow = false;
            } else if (!summaryParsed && isBackupSummaryRow(line)) {
                collectBackupInfoLine1(info, line);
                summaryParsed = true;
            } else if (inPiecesTable && isBackupPieceRow(line)) {
                String[] tokens = StringUtils.splitByWholeSeparator(line, " ");
                // Token 0 is kept as the key and token 2 as the status, and token 1 is not read.
                // The piece name is everything from token 3 on, rejoined with single spaces
                // because adjacent separators collapse when splitting. isBackupPieceRow guarantees
                // at least four tokens, so joinFrom finds text here.
                pieceRows.add(new PieceRow(copyIndex, tokens[0], tokens[2], joinFrom(tokens, 3)));
            }
        }

        // Status defaults to UNKNOWN. Copies are tried from index 0 upward, and the first copy
        // that has at least one piece, all of them AVAILABLE, wins: its first row supplies the key
        // (replacing the summary key) and the piece. For example, if copy 0 has a piece with
        // another status and copy 1 is all AVAILABLE, copy 1's first key is used. If no copy
        // qualifies, the summary key stays.
        info.setStatus(STATUS.UNKNOWN);
        for (int copy = 0; copy <= copyIndex; copy++) {
            String firstKey = null;
            String firstPiece = null;
            boolean allAvailable = true;
            boolean hasPiece = false;
            for (PieceRow row : pieceRows) {
                if (row.copy() != copy) {
                    continue;
                }
                if (!hasPiece) {
                    firstKey = row.key();
                    firstPiece = row.piece();
                    hasPiece = true;
                }
                if (!STATUS.AVAILABLE.name().equalsIgnoreCase(row.status())) {
                    allAvailable = false;
                }
            }
            if (hasPiece && allAvailable) {
                info.setStatus(STATUS.AVAILABLE)
                        .setKey(firstKey)
                        .setBackupPiece(firstPiece);
                break;
            }
        }
    }

    /**
     * The last token is taken as the tag name and the one before it as the compression flag, so
     * "... NO NBR_1_2" gives name NBR_1_2, not compressed. Rows with fewer than two tokens are
     * ignored.
     */
    private static void collectCopyMetaRow(OracleRmanBackupInfo info, String line) {
        String[] tokens = StringUtils.splitByWholeSeparator(line, " ");
        if (tokens.length < 2) {
            return;
        }
        info.setName(tokens[tokens.length - 1])
                .setCompressed(isBackupCompressed(tokens[tokens.length - 2]));
    }

    /**
     * A summary row starts with a numeric key followed by exactly "Incr" or "Full"; an empty first
     * token is not numeric.
     */
    private static boolean isBackupSummaryRow(String line) {
        String[] tokens = StringUtils.splitByWholeSeparator(line, " ");
        return tokens.length >= 2 && StringUtils.isNumeric(tokens[0])
                && ("Incr".equals(tokens[1]) || "Full".equals(tokens[1]));
    }

    /**
     * Looser than the summary test: any row of four or more tokens with a numeric first token. In
     * the multi-piece parser it is checked after the summary test, and only while inside a pieces
     * table.
     */
    private static boolean isBackupPieceRow(String line) {
        String[] tokens = StringUtils.splitByWholeSeparator(line, " ");
        return tokens.length >= 4 && StringUtils.isNumeric(tokens[0]);
    }

    /**
     * Returns null when no token exists at fromIndex; otherwise the tail is joined with single
     * spaces.
     */
    private static String joinFrom(String[] tokens, int fromIndex) {
        if (fromIndex >= tokens.length) {
            return null;
        }
        return String.join(" ", Arrays.copyOfRange(tokens, fromIndex, tokens.length));
    }

    /**
     * The data-file section opens at its column header and closes at the first row whose first
     * token is missing or non-numeric, blank lines included; a later header reopens it. In each
     * row the text after "Incr" or "Full" supplies the SCN (first token) and the date and time
     * (next two tokens). The largest SCN wins, so rows with SCN 1462053 and 1462100 leave 1462100
     * and that row's time.
     */
    private static void collectMaxDatafileScn(String[] lines, OracleRmanBackupInfo info, String timezone) {
        boolean inDatafiles = false;
        for (String line : lines) {
            //List of datafiles
            if (line.contains("File LV Type Ckp SCN")) {
                inDatafiles = true;
                continue;
            } else if (!inDatafiles || line.contains("----")) {
                continue;
            }
            String[] data = StringUtils.splitByWholeSeparator(line, " ");
            if (data.length == 0 || !StringUtils.isNumeric(data[0])) {
                inDatafiles = false;
                continue;
            }
            String row = line;
            if (line.contains("Incr")) {
                row = StringUtils.substringAfter(line, "Incr");
            } else if (line.contains("Full")) {
                row = StringUtils.substringAfter(line, "Full");
            }
            String[] arrData = StringUtils.splitByWholeSeparator(row, " ");
            Long scn = Long.parseLong(StringUtils.firstNonEmpty(arrData[0], ""));
            // Date and time are joined with a space; getDateTime then appends the offset with no
            // space. A row without enough tokens throws, and the exception propagates to the
            // caller.
            String scnTime = StringUtils.firstNonEmpty(arrData[1], "") + " " + StringUtils.firstNonEmpty(arrData[2], "");
            if (info.getScn() == null || scn > info.getScn()) {
                info.setScn(scn)
                        .setScnTime(getDateTime(scnTime, timezone));
            }
        }
    }

    /**
     * Uses the same block splitting as extractSavepointList, but adds every block as it is, with
     * no tag filter and no merging.
     */
    public static List<OracleRmanBackupInfo> extractBackupControlFile(String scriptOutput, String timezone) {
        List<OracleRmanBackupInfo> backupControlFileInfos = new ArrayList<>();
        if (scriptOutput == null) {
            return backupControlFileInfos;
        }
        int index = scriptOutput.indexOf(BACKUP_INFO_PREFIX);
        while (index >= 0) {
            int nextIndex = scriptOutput.indexOf(BACKUP_INFO_PREFIX, index + BACKUP_INFO_PREFIX.length());
            String block = nextIndex < 0 ? scriptOutput.substring(index) : scriptOutput.substring(index, nextIndex);
            backupControlFileInfos.add(extractControlFileBackupInfo(block, timezone));
            index = nextIndex;
        }
        return backupControlFileInfos;
    }

    private static OracleRmanBackupInfo extractControlFileBackupInfo(String block, String timezone) {
        OracleRmanBackupInfo backupInfo = new OracleRmanBackupInfo();

        String[] lines = block.split(LINE_BREAK);
        collectBackupSetIdentity(lines, backupInfo);
        collectControlFileScn(lines, backupInfo, timezone);

        return backupInfo;
    }

    /**
     * Only the first line containing "Control File Included" is used. The SCN runs from "Ckp SCN:
     * " to the next space, and the time is the trimmed rest after "Ckp time: ". If that line lacks
     * the SCN label, substringBetween gives null and Long.parseLong throws. A block without the
     * line leaves SCN and time untouched.
     */
    private static void collectControlFileScn(String[] lines, OracleRmanBackupInfo info, String timezone) {
        for (String line : lines) {
            if (line.contains("Control File Included")) {
                Long scn = Long.parseLong(StringUtils.substringBetween(line, "Ckp SCN: ", " "));
                String scnTime = StringUtils.substringAfter(line, "Ckp time: ").trim();
                info.setScn(scn)
                        .setScnTime(getDateTime(scnTime, timezone));
                break;
            }
        }
    }

    /**
     * Full rows have no level column, so size and device sit one token further left than in Incr
     * rows: "1378 Full 1568.22M DISK" gives size "1568.22M", device DISK and level "", which
     * getBackupLevel turns into null. Incr rows need at least five tokens and Full rows at least
     * four.
     */
    private static void collectBackupInfoLine1(OracleRmanBackupInfo backupInfo, String data) {
        // 1428 Incr 0    12.59M     DISK        00:00:02     23-Jun-23     23-Jun-23
        // 1378 Full      1568.22M   DISK        00:00:57     21-Jun-23     21-Jun-23
        String[] arrData = StringUtils.splitByWholeSeparator(data, " ");
        String key = StringUtils.firstNonEmpty(arrData[0], "");
        String type = StringUtils.firstNonEmpty(arrData[1], "");
        String level;
        String size;
        String deviceType;
        if (type.contains("Incr")) {
            level = StringUtils.firstNonEmpty(arrData[2], "");
            size = StringUtils.firstNonEmpty(arrData[3], "");
            deviceType = StringUtils.firstNonEmpty(arrData[4], "");
        } else {
            level = "";
            size = StringUtils.firstNonEmpty(arrData[2], "");
            deviceType = StringUtils.firstNonEmpty(arrData[3], "");
        }
        backupInfo.setKey(key)
                .setBackupType(getBackupType(type))
                .setDeviceType(getBackupDeviceType(deviceType))
                .setLevel(getBackupLevel(level))
                .setSize(getBackupSize(size));
    }

    /**
     * Each labelled field ends at the next space. The tag is everything after "Tag: ", so tags
     * holding commas stay whole. A missing "Compressed: " label gives null, which counts as not
     * compressed. The piece key replaces any key set from the summary row.
     */
    private static void collectBackupInfoLine2(OracleRmanBackupInfo backupInfo, String data) {
        String backupKey = StringUtils.substringBetween(data, "BP Key: ", " ");
        String status = StringUtils.substringBetween(data, "Status: ", " ");
        String compressed = StringUtils.substringBetween(data, "Compressed: ", " ");
        String tag = StringUtils.substringAfter(data, "Tag: ");
        // BP Key: 1512 Status: AVAILABLE  Compressed: NO  Tag: TAG20230621T195605
        // BP Key: 1414 Status: AVAILABLE  Compressed: NO  Tag: NBR_1687403650_1462053,854,855
        backupInfo.setStatus(getBackupStatus(status))
                .setCompressed(isBackupCompressed(compressed))
                .setName(tag)
                .setKey(backupKey);
    }

    /**
     * Rows are read only after the first separator line, and only rows of exactly four tokens are
     * used. Number fields go through parseLong, so a non-numeric value becomes 0. A file number of
     * 0 or below drops the row, so "x AVAILABLE 1 2" is skipped.
     */
    public static List<OracleRmanControlFileInfo> extractControlFileInfo(String scriptOutput) {
        List<OracleRmanControlFileInfo> controlFileInfos = new ArrayList<>();
        String[] lines = scriptOutput.split(LINE_BREAK);
        boolean beginData = false;
        for (String line : lines) {
            if (line.contains("----")) {
                beginData = true;
                continue;
            }
            if (!beginData) {
                continue;
            }
            line = StringUtils.replaceChars(line, "\t", "");
            String[] arrData = StringUtils.splitByWholeSeparator(line, " ");
            // 1           AVAILABLE            94436565         94438984
            if (arrData == null || arrData.length != 4) {
                continue;
            }
            Long file = parseLong(StringUtils.firstNonEmpty(arrData[0], ""));
            String status = StringUtils.firstNonEmpty(arrData[1], "");
            Long controlFileScn = parseLong(StringUtils.firstNonEmpty(arrData[2], ""));
            Long dataFileScn = parseLong(StringUtils.firstNonEmpty(arrData[3], ""));
            if (file == null || file <= 0) {
                continue;
            }
            OracleRmanControlFileInfo controlFileInfo = new OracleRmanControlFileInfo();
            controlFileInfo.setFile(file)
                    .setStatus(status)
                    .setControlFileScn(controlFileScn)
                    .setDataFileScn(dataFileScn);
            controlFileInfos.add(controlFileInfo);
        }
        return controlFileInfos;
    }

    /**
     * Rows are read only after the line starting with "DB Key", skipping separators; rows need at
     * least eight tokens. Tokens 1 and 5 are the incarnation key and reset SCN, parsed strictly,
     * so non-numeric text throws NumberFormatException. Token 4 is the status, and tokens 6 and 7
     * form the reset time, which is parsed with the given offset.
     */
    public static List<OracleRmanDatabaseIncarnation> extractIncarnation(String scriptOutput, String timezone) {
        List<OracleRmanDatabaseIncarnation> incarnations = new ArrayList<>();
        String[] lines = scriptOutput.split(LINE_BREAK);
        boolean beginData = false;
        for (String line : lines) {
            if (line.startsWith(DB_KEY)) {
                beginData = true;
                continue;
            }
            if (line.startsWith("----") || !beginData) {
                continue;
            }
            String[] arrData = StringUtils.splitByWholeSeparator(line, " ");
            if (arrData == null || arrData.length < 8) {
                continue;
            }

            Long incKey = Long.parseLong(arrData[1]);
            Long resetScn = Long.parseLong(arrData[5]);
            OracleRmanDatabaseIncarnation.STATUS status = getIncarnationStatus(arrData[4]);
            String resetScnTime = StringUtils.firstNonEmpty(arrData[6], "") + " " + StringUtils.firstNonEmpty(arrData[7], "");
            DateTime resetTime = getDateTime(resetScnTime, timezone);
            OracleRmanDatabaseIncarnation incarnation = new OracleRmanDatabaseIncarnation().
                    setIncKey(incKey)
                    .setResetScn(resetScn)
                    .setResetTime(resetTime)
                    .setStatus(status);
            incarnations.add(incarnation);
        }
        return incarnations;
    }

    /**
     * Mutates and returns the same response; it can only mark the response failed and never marks
     * it succeeded.
     */
    public static ExecuteCommandResponse analyzeBackupResponse(ExecuteCommandResponse commandResponse, String backupTag) {
        if (!isBackupSuccess(commandResponse.getOutput(), backupTag)) {
            commandResponse.setFailed();
        }
        return commandResponse;
    }

    /**
     * Success needs the finished marker, ignoring case, plus a parsed savepoint whose tag equals
     * backupTag, ignoring case, and is available. Since extractSavepointList keeps only NBR_ tags,
     * a tag without that prefix never succeeds. Any parsing exception counts as failure.
     */
    private static boolean isBackupSuccess(String output, String backupTag) {
        if (output == null || !StringUtils.containsIgnoreCase(output, BACKUP_FINISHED_MARKER)) {
            return false;
        }
        try {
            return extractSavepointList(output, SUCCESS_CHECK_ZONE_OFFSET)
                    .stream()
                    .anyMatch(sp -> StringUtils.equalsIgnoreCase(sp.getName(), backupTag)
                            && sp.isAvailable());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Anything other than ARCHIVELOG, ignoring case, counts as no archive log mode, including "".
     */
    public static boolean isNoArchiveLogMode(String logMode) {
        return !logMode.equalsIgnoreCase(ARCHIVE_LOG_MODE);
    }

    /**
     * Only the first "=" splits a line, so "A=B=C" gives key "A" and value "B=C".
     */
    private static boolean isValidKeyValue(String keyValue) {
        return keyValue != null && keyValue.contains(KEY_VALUE_DELIMITER);
    }

    private static String extractKey(String keyValue) {
        return keyValue.substring(0, keyValue.indexOf(KEY_VALUE_DELIMITER)).trim();
    }

    private static String extractValue(String keyValue) {
        return keyValue.substring(keyValue.indexOf(KEY_VALUE_DELIMITER) + 1).trim();
    }

    public static boolean isInvalidCredential(String output) {
        return isContainErrorCodes(output, ERROR_CODE.INVALID_CREDENTIAL);
    }

    public static boolean isInsufficientPrivileges(String output) {
        return isContainErrorCodes(output, ERROR_CODE.INSUFFICIENT_PRIVILEGES);
    }

    public static boolean isCouldResolveServiceName(String output) {
        return isContainErrorCodes(output, ERROR_CODE.COULD_NOT_RESOLVE_SERVICE_NAME);
    }

    /**
     * containsIgnoreCase returns false for null output, so null never matches.
     */
    private static boolean isContainErrorCodes(String output, ERROR_CODE errorCode) {
        for (String code : errorCode.getErrorCode()) {
            if (StringUtils.containsIgnoreCase(output, code)) {
                return true;
            }
        }
        return false;
    }

    // "Oracle Database 19c Enterprise Edition Release 19.0.0.0.0 - 64bit Production"
    private static String extractDatabaseReleaseVersion(String version){
        // With the sample above, the text between "Release" and "- " is " 19.0.0.0.0 ", which is
        // trimmed to "19.0.0.0.0". If either marker is missing, the result is null.
        if(version == null)
            return null;
        String releaseVersion = StringUtils.substringBetween(version,
                ORACLE_DATABASE_RELEASE_VERSION_PREFIX,
                ORACLE_DATABASE_RELEASE_VERSION_POSFIX);
        if(releaseVersion == null)
            return null;
        return releaseVersion.trim();
    }

    public static boolean isDatabaseBelowMinimumSupportedVersion(String version){
        String releaseVersion = extractDatabaseReleaseVersion(version);
        // An empty or unparsable release returns true here and also in the maximum check, so an
        // unreadable version fails both limits.
        return StringUtils.isEmpty(releaseVersion) || VersionComparator.compare(releaseVersion, ORACLE_MIN_SUPPORTED_VERSION_PREFIX, 2) < 0;
    }

    public static boolean isAboveMaximumSupportedDatabaseVersion(String version) {
        String releaseVersion = extractDatabaseReleaseVersion(version);
        return StringUtils.isEmpty(releaseVersion) || VersionComparator.compare(releaseVersion, ORACLE_MAX_SUPPORTED_VERSION_PREFIX, 2) > 0;
    }

    /**
     * ORA- errors take priority; RMAN- errors are used only when the ORA- pass yields an empty
     * reason.
     */
    public static String getErrorReason(String output) {
        String error = getErrorReason(output, ERROR_ORA_PREFIX);
        if (StringUtils.isEmpty(error)) {
            error = getErrorReason(output, ERROR_RMAN_PREFIX);
        }
        return error;
    }

    /**
     * The search starts after the last splitter code, or at the first prefix occurrence when no
     * splitter exists. At most five errors are collected. The LinkedHashSet drops repeated
     * messages while keeping first-seen order, and the results are joined with ". ". Special
     * errors are appended after them.
     */
    private static String getErrorReason(String output, String errorPrefix) {
        String reason = "";
        if (!StringUtils.isEmpty(output)) {
            int errorMessageStackFinish = StringUtils.lastIndexOf(output, ERROR_RMAN_SPLITTER);
            if (errorMessageStackFinish != -1) {
                errorMessageStackFinish = errorMessageStackFinish + ERROR_RMAN_SPLITTER.length();
            } else {
                errorMessageStackFinish = output.indexOf(errorPrefix);
            }
            int currentIndex = output.indexOf(errorPrefix, errorMessageStackFinish);
            Set<String> errorSet = new LinkedHashSet<>();
            for (int i = 0; i < 5; i++) {
                String singleReason = extractSingleError(errorPrefix, output, currentIndex);
                if (singleReason == null) {
                    break;
                }
                // The next search resumes at the end of the error just read: an error found at 10
                // that is 30 characters long resumes at 40, so the following occurrence is found
                // next.
                currentIndex = output.indexOf(errorPrefix, currentIndex) + singleReason.length();
                errorSet.add(singleReason.trim());
            }
            reason = String.join(". ", errorSet);
        }
        String specialErrorReason = getSpecialErrorReason(output);
        if (reason != null && specialErrorReason != null) {
            return StringUtils.joinWith(". ", reason, specialErrorReason);
        }
        return reason != null ? reason : specialErrorReason;
    }

    /**
     * Takes the first occurrence of each special prefix only, in list order; returns null when
     * none occur.
     */
    private static String getSpecialErrorReason(String output) {
        if (StringUtils.isEmpty(output)) {
            return null;
        }
        List<String> errorList = new ArrayList<>();
        for (String prefix : ERROR_SPECIAL_PREFIX) {
            int currentIndex = output.indexOf(prefix);
            if (currentIndex == -1) {
                continue;
            }
            String singleReason = extractSingleError(prefix, output, currentIndex);
            if(singleReason != null)
                errorList.add(singleReason.trim());
        }
        return errorList.isEmpty() ? null : String.join(". ", errorList);
    }

    /**
     * An error runs from the prefix to the next platform line separator, or to the end of the
     * text; one trailing "." is removed, so "ORA-1: x." becomes "ORA-1: x".
     */
    private static String extractSingleError(String errorPrefix, String text, int startSearchIndex) {
        int errorStart = text.indexOf(errorPrefix, startSearchIndex);
        if (errorStart == -1) {
            return null;
        }
        int errorFinish = text.indexOf(LINE_SEPARATOR, errorStart);
        if (errorFinish == -1) {
            errorFinish = text.length();
        }
        String error = text.substring(errorStart, errorFinish);
        return StringUtils.removeEnd(error, ".");
    }

    /**
     * Value abc becomes \"abc\", with the backslashes kept in the string itself.
     */
    public static String formatConnectionValue(String value) {
        //for shell and Oracle command line need like this combination
        return "\\\"" + value + "\\\"";
    }

    private static boolean isBackupCompressed(String compressInfo) {
        // Anything other than "NO", ignoring case, counts as compressed; null counts as not
        // compressed.
        return compressInfo != null && !compressInfo.equalsIgnoreCase("NO");
    }

    private static STATUS getBackupStatus(String status) {
        return STATUS.AVAILABLE.name().equalsIgnoreCase(status) ? STATUS.AVAILABLE : STATUS.UNKNOWN;
    }

    private static DEVICE_TYPE getBackupDeviceType(String deviceType) {
        // Only the exact, case-sensitive "DISK" is recognised; every other device, including "",
        // maps to UNKNOWN.
        return switch (deviceType) {
            case "DISK" -> DEVICE_TYPE.DISK;
            default -> DEVICE_TYPE.UNKNOWN;
        };
    }

    private static BACKUP_TYPE getBackupType(String type) {
        return switch(type){
            // Every "Incr" row maps to the differential type, whatever its level.
            case "Incr" -> BACKUP_TYPE.INCREMENTAL_DIFFERENTIAL;
            case "Full" -> BACKUP_TYPE.FULL;
            default -> BACKUP_TYPE.UNKNOWN;
        };
    }

    private static Integer getBackupLevel(String level) {
        try {
            // Empty or non-numeric text, as on Full rows, gives null instead of a level.
            return Integer.valueOf(level);
        } catch (Exception e) {
            return null;
        }
    }

    // size in KB
    private static Long getBackupSize(String sizeInString) {
        // The result is in KB. Units are tried in the order G, M, K; G multiplies by 1048576 and M
        // by 1024, and the cast drops the fraction, so "12.59M" gives 12.59 × 1024 = 12892.16,
        // that is 12892. Text with no unit letter, or text that will not parse, gives 0.
        long size = 0;
        try {
            int rate;
            if (sizeInString.contains("G")) {
                rate = 1024 * 1024;
                sizeInString = StringUtils.replaceOnce(sizeInString, "G", "");
            } else if (sizeInString.contains("M")) {
                rate = 1024;
                sizeInString = StringUtils.replaceOnce(sizeInString, "M", "");
            } else if (sizeInString.contains("K")) {
                rate = 1;
                sizeInString = StringUtils.replaceOnce(sizeInString, "K", "");
            } else {
                return size;
            }
            size = (long) (Double.parseDouble(sizeInString) * rate);
        } catch (Exception e) {
            // unparsable size is reported as 0
        }
        return size;
    }

    private static DateTime getDateTime(String time, String timezone) {
        // The offset is appended directly after the seconds, for example "+0000", to satisfy the
        // trailing Z in the pattern. Text that does not match makes Joda throw
        // IllegalArgumentException.
        DateTimeFormatter formatter = DateTimeFormat.forPattern("Y-M-d H:m:sZ");
        return formatter.parseDateTime(time + timezone);
    }

    private static OracleRmanDatabaseIncarnation.STATUS getIncarnationStatus(String status) {
        // Matches enum names ignoring case; any unmatched text, including null, gives UNKNOWN.
        for (OracleRmanDatabaseIncarnation.STATUS s : OracleRmanDatabaseIncarnation.STATUS.values()) {
            if (s.name().equalsIgnoreCase(status)) {
                return s;
            }
        }
        return OracleRmanDatabaseIncarnation.STATUS.UNKNOWN;
    }

    private static boolean isSupportedSavepoint(OracleRmanBackupInfo savepoint) {
        // A savepoint needs a tag, an SCN, available status and the NBR_ prefix; blocks failing
        // any of these are dropped.
        return savepoint != null
                && savepoint.getName() != null
                && savepoint.getScn() != null
                && savepoint.isAvailable()
                && StringUtils.startsWithIgnoreCase(savepoint.getName(), BACKUP_TAG_PREFIX);
    }

    public static boolean isBackupArchiveLogFailedReason(String reason) {
        // containsIgnoreCase is null-safe, so a null reason returns false.
        for (String errorCode : ERROR_CODES_ARCHIVELOG) {
            if (StringUtils.containsIgnoreCase(reason, errorCode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Never returns null: empty, null or non-numeric input all give 0.
     */
    private static Long parseLong(String scn) {
        long result = 0L;
        try {
            result = Long.parseLong(scn);
        } catch (Exception e) {
            // unparsable value is reported as 0
        }
        return result;
    }

    //***********************
    //---------OS Version
    //***********************

    private static boolean isSupportedLinuxOs(String osName){
        // Names are matched first as an exact lower-cased key, then by any key appearing inside
        // the name, so "Red Hat Enterprise Linux" matches "red hat". The version is not checked
        // here.
        if (osName == null)
            return false;
        String[] versions = LINUX_OS_SUPPORTED.get(osName.toLowerCase());
        if(versions != null)
            return true;
        // in case when osName is like "Red Hat Enterprise Linux 02 02"
        for( Map.Entry<String, String[]> entry : LINUX_OS_SUPPORTED.entrySet()){
            if(osName.toLowerCase().contains(entry.getKey()))
                return true;
        }
        return false;
    }

    /**
     * Windows names also need "server" to be supported; all other names, including null, go
     * through the Linux check, which rejects null.
     */
    public static boolean isSupportedOs(String osName) {
        if(isWindowsPlatform(osName))
            return isSupportedWindowsOs(osName);
        else
            return isSupportedLinuxOs(osName);
    }

    /**
     * Both words must appear, ignoring case, anywhere in the name.
     */
    private static boolean isWindowsServer(String osName){
        return osName != null
                && osName.toLowerCase().contains("windows")
                && osName.toLowerCase().contains("server");
    }

    private static boolean isSupportedWindowsOs(String osName) {
        return isWindowsServer(osName);
    }

    public static boolean isWindowsPlatform(String osName){
        return osName != null && osName.toLowerCase().contains("windows");
    }

    public static boolean isAboveMaximumSupportedOsVersion(String osName, String osVersion) {
        if(isWindowsPlatform(osName)){
            // Only Windows Server names with a version are compared, against "10.0" on two parts;
            // other Windows names are never above the limit.
            return isWindowsServer(osName)
                && osVersion != null
                && VersionComparator.compare(osVersion, "10.0", 2) > 0; // 10.0.10240
        } else {
            if (osName == null)
                return false;
            // The range is found by an exact key first, then by the first map entry, in iteration
            // order, whose key appears in the name.
            String[] versions = LINUX_OS_SUPPORTED.get(osName.toLowerCase());
            if(versions == null) {
                for (Map.Entry<String, String[]> entry : LINUX_OS_SUPPORTED.entrySet()) {
                    // in case when osName is like "Red Hat Enterprise Linux 02 02"
                    if (osName.toLowerCase().contains(entry.getKey())) {
                        versions = entry.getValue();
                        break;
                    }
                }
            }
            if(versions != null) {
                // compare at most major.minor
                int partCount = StringUtils.countMatches(osVersion, ".") + 1;
                if(partCount > 2)
                    partCount = 2;
                return VersionComparator.compare(osVersion, versions[versions.length - 1], partCount) > 0;
            }
            return false;
        }
    }

    public static boolean isBelowMinimumSupportedOsVersion(String osName, String osVersion){
        if(isWindowsPlatform(osName)){
            // Windows without a version is never below the minimum; with one, both server and
            // non-server names are compared against "6.2" on two parts.
            if(osVersion == null)
                return false;
            else if(isWindowsServer(osName))
                return VersionComparator.compare(osVersion, "6.2", 2) < 0; // 6.2.9200 - Server 2012
            else
                return VersionComparator.compare(osVersion, "6.2", 2) < 0; // 6.2.9200 - Windows 8
        } else {
            if (osName == null)
                return false;
            // Same range lookup as the maximum check, but compared against the first element, the
            // minimum; an unknown distribution is never below.
            String[] versions = LINUX_OS_SUPPORTED.get(osName.toLowerCase());
            if(versions == null) {
                for (Map.Entry<String, String[]> entry : LINUX_OS_SUPPORTED.entrySet()) {
                    // in case when osName is like "Red Hat Enterprise Linux 02 02"
                    if (osName.toLowerCase().contains(entry.getKey())) {
                        versions = entry.getValue();
                        break;
                    }
                }
            }
            if(versions != null) {
                int partCount = StringUtils.countMatches(osVersion, ".") + 1;
                if(partCount > 2)
                    partCount = 2;
                return VersionComparator.compare(osVersion, versions[0], partCount) < 0;
            }
            return false;
        }
    }
}
