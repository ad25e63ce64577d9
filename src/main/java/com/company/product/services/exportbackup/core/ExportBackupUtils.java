package com.company.product.services.exportbackup.core;

import com.company.product.services.exportbackup.ExportBackupConstants;
import com.company.product.services.i18n.Lang;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Turns the failure of an export (or of writing recovered files to a folder or share) into a text
 * for the user. The transporter reports mount and copy failures with the error number of its
 * system: "mount error(N)" / errno texts on Linux, "System error N" on Windows. The number decides
 * the reason; a failure without a known number keeps its own message.
 */
public final class ExportBackupUtils {

    /**
     * Why a write to the target folder failed, as far as the error number tells.
     */
    enum REASON {
        SHARE_UNREACHABLE, PATH_NOT_FOUND, ACCESS_DENIED, INCORRECT_CREDENTIALS, NO_FREE_SPACE, OTHER
    }

    private static final Pattern LINUX_MOUNT_ERROR = Pattern.compile("mount error\\((\\d+)\\)");
    private static final Pattern LINUX_ERRNO = Pattern.compile("errno[ =:]+(\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern WINDOWS_ERROR = Pattern.compile("(?:system error|error code|error)[ :=]+(\\d+)",
            Pattern.CASE_INSENSITIVE);

    private ExportBackupUtils() {
    }

    /**
     * @param throwable          the failure; its whole cause chain is searched for an error number
     * @param transporterName    name of the transporter that wrote to the target
     * @param path               the target folder or share address
     * @param location           kind of target; on a CIFS share "permission denied" means wrong credentials
     * @param isLinuxTransporter whether the error numbers are Linux errno values or Windows system errors
     * @param exportType         backup export or file export, named in the text
     */
    public static String getReasonTextByErrorCode(Throwable throwable, String transporterName, String path,
                                                  ExportBackupConstants.LOCATION location, boolean isLinuxTransporter,
                                                  ExportBackupConstants.EXPORT_TYPE exportType) {
        String message = collectMessages(throwable);
        REASON reason = isLinuxTransporter ? linuxReason(message, location) : windowsReason(message, location);
        String locationText = location == null ? "" : Lang.get("exportbackup.location." + location.name().toLowerCase(Locale.ROOT));
        String typeText = exportType == null ? "" : Lang.get("exportbackup.type." + exportType.name().toLowerCase(Locale.ROOT));
        if (reason == REASON.OTHER) {
            return Lang.get("exportbackup.reason.other", typeText, path, locationText, transporterName,
                    throwable == null ? "" : ExceptionUtils.getRootCauseMessage(throwable));
        }
        return Lang.get("exportbackup.reason." + reason.name().toLowerCase(Locale.ROOT), typeText, path, locationText,
                transporterName);
    }

    static REASON linuxReason(String message, ExportBackupConstants.LOCATION location) {
        Integer errno = firstNumber(LINUX_MOUNT_ERROR, message);
        if (errno == null) {
            errno = firstNumber(LINUX_ERRNO, message);
        }
        if (errno != null) {
            switch (errno) {
                case 1:   // EPERM
                case 13:  // EACCES
                    return location == ExportBackupConstants.LOCATION.CIFS ? REASON.INCORRECT_CREDENTIALS : REASON.ACCESS_DENIED;
                case 2:   // ENOENT
                case 20:  // ENOTDIR
                    return REASON.PATH_NOT_FOUND;
                case 28:  // ENOSPC
                case 122: // EDQUOT
                    return REASON.NO_FREE_SPACE;
                case 6:   // ENXIO
                case 101: // ENETUNREACH
                case 110: // ETIMEDOUT
                case 111: // ECONNREFUSED
                case 112: // EHOSTDOWN
                case 113: // EHOSTUNREACH
                case 115: // EINPROGRESS
                    return REASON.SHARE_UNREACHABLE;
                default:
                    break;
            }
        }
        // mount.nfs and cp report the error text without a number
        String text = message.toLowerCase(Locale.ROOT);
        if (text.contains("access denied") || text.contains("permission denied")) {
            return location == ExportBackupConstants.LOCATION.CIFS ? REASON.INCORRECT_CREDENTIALS : REASON.ACCESS_DENIED;
        }
        if (text.contains("no such file or directory")) {
            return REASON.PATH_NOT_FOUND;
        }
        if (text.contains("no space left on device") || text.contains("disk quota exceeded")) {
            return REASON.NO_FREE_SPACE;
        }
        if (text.contains("connection timed out") || text.contains("connection refused") || text.contains("no route to host")
                || text.contains("host is down") || text.contains("network is unreachable")) {
            return REASON.SHARE_UNREACHABLE;
        }
        return REASON.OTHER;
    }

    static REASON windowsReason(String message, ExportBackupConstants.LOCATION location) {
        Integer code = firstNumber(WINDOWS_ERROR, message);
        if (code == null) {
            return REASON.OTHER;
        }
        switch (code) {
            case 5:    // ERROR_ACCESS_DENIED
                return REASON.ACCESS_DENIED;
            case 2:    // ERROR_FILE_NOT_FOUND
            case 3:    // ERROR_PATH_NOT_FOUND
            case 67:   // ERROR_BAD_NET_NAME
                return REASON.PATH_NOT_FOUND;
            case 86:   // ERROR_INVALID_PASSWORD
            case 1326: // ERROR_LOGON_FAILURE
            case 1327: // ERROR_ACCOUNT_RESTRICTION
            case 1330: // ERROR_PASSWORD_EXPIRED
            case 1909: // ERROR_ACCOUNT_LOCKED_OUT
                return REASON.INCORRECT_CREDENTIALS;
            case 39:   // ERROR_HANDLE_DISK_FULL
            case 112:  // ERROR_DISK_FULL
                return REASON.NO_FREE_SPACE;
            case 51:   // ERROR_REM_NOT_LIST
            case 53:   // ERROR_BAD_NETPATH
            case 64:   // ERROR_NETNAME_DELETED
            case 1231: // ERROR_NETWORK_UNREACHABLE
            case 1232: // ERROR_HOST_UNREACHABLE
                return REASON.SHARE_UNREACHABLE;
            default:
                return REASON.OTHER;
        }
    }

    private static Integer firstNumber(Pattern pattern, String message) {
        Matcher matcher = pattern.matcher(message);
        if (!matcher.find()) {
            return null;
        }
        try {
            return Integer.valueOf(matcher.group(1));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String collectMessages(Throwable throwable) {
        StringBuilder sb = new StringBuilder();
        for (Throwable t : ExceptionUtils.getThrowableList(throwable)) {
            if (t.getMessage() != null) {
                sb.append(t.getMessage()).append('\n');
            }
        }
        return sb.toString();
    }
}
