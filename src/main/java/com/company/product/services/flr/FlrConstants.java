/*
 * Holds the shared constants for file-level and item recovery: cache and batch size limits,
 * numeric item-type codes, fixed strings, and enums for application type, list mode, list filter,
 * list result and operation status. Type codes are floats grouped in bands per application: 0 to 4
 * for the file system, 5 to 14 for mailboxes, 15 to 29 for the directory, then 50s, 60s, 70s, 80s,
 * 90s and 100 upward for the other applications. A fractional code such as 5.1 or 70.1 marks a
 * subtype of the whole-numbered code it sits under. ItemRecoveryResolverService keys its
 * type-to-class map by Float and selects integrations by APP_TYPE.
 */
package com.company.product.services.flr;

import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;

public class FlrConstants {
    /**
     * Limits are counts of entries or items, not byte sizes; the directory list cache gets three
     * times the general entry limit.
     */
    public static final int CACHE_MAX_ENTRIES = 10;
    public static final int AD_LIST_CACHE_MAX_ENTRIES = 30;
    public static final int CACHE_MAX_RESULT_ITEM_COUNT = 10000;

    /**
     * Codes are float rather than int so that subtype codes can fall between two whole codes
     * without renumbering the bands.
     */
    public static final float TYPE_ROOT = 0;
    public static final float TYPE_DISK = 1;
    public static final float TYPE_PART = 2;
    public static final float TYPE_FOLDER = 3;
    public static final float TYPE_FILE = 4;

    public final static float NOT_SUPPORTED = 1;

    public static final float TYPE_EXCHANGE_MAILBOX = 5;
    /**
     * 5.1f is not an exact decimal, so a comparison against the double literal 5.1 fails; compare
     * against this float constant, or against a Float boxed from it.
     */
    public static final float TYPE_EXCHANGE_USER_MAILBOX = 5.1f;
    public static final float TYPE_EXCHANGE_OTHER_MAILBOX = 5.2f;
    public static final float TYPE_EXCHANGE_FOLDER = 6;
    public static final float TYPE_EXCHANGE_EMAIL = 7;
    public static final float TYPE_EXCHANGE_CONTACT = 8;
    public static final float TYPE_EXCHANGE_CALENDAR = 9;
    public static final float TYPE_EXCHANGE_DATABASE = 10;
    public static final float TYPE_EXCHANGE_CLEAR_TEMP_RECOVERING_DATA = 11;
    public static final float TYPE_EXCHANGE_TARGET_MAILBOX = 12;
    public static final float TYPE_EXCHANGE_ITEM = 13;
    public static final float TYPE_EXCHANGE_ITEM_DEFAULT = 14;

    public static final float TYPE_DOWNLOAD_ATTACHMENT = 15;
    public static final float TYPE_MS_AD_DOMAIN = 15;
    public static final float TYPE_MS_AD_OU = 16;
    public static final float TYPE_MS_AD_GROUP = 17;
    public static final float TYPE_MS_AD_USER = 18;
    public static final float TYPE_MS_AD_COMPUTER = 19;
    public static final float TYPE_MS_AD_CONTACT = 20;
    public static final float TYPE_MS_AD_SHARED_FOLDER = 21;
    public static final float TYPE_MS_AD_PRINTER = 22;
    public static final float TYPE_MS_AD_SITE_CONTAINER = 23;
    public static final float TYPE_MS_AD_SITE = 24;
    public static final float TYPE_MS_AD_SUBNET_CONTAINER = 25;
    public static final float TYPE_MS_AD_SUBNET = 26;
    public static final float TYPE_MS_AD_SITE_LINK = 27;
    public static final float TYPE_MS_AD_EX_CONTAINER = 28;
    public static final float TYPE_MS_AD_EX_OBJECT = 29;


    /**
     * Codes 30 to 49 are left unassigned between the directory band and this band.
     */
    public static final float TYPE_MS_SQL_FOLDER = 50;
    public static final float TYPE_MS_SQL_TABLE = 51;
    public static final float TYPE_MS_SQL_RECORD = 52;
    public static final float TYPE_MS_SQL_DATABASE = 53;

    public static final float TYPE_ONE_DRIVE_DRIVE = 60;
    public static final float TYPE_ONE_DRIVE_FOLDER = 61;
    public static final float TYPE_ONE_DRIVE_FILE = 62;

    public static final float TYPE_SHARE_POINT_SITE = 70;
    /**
     * Group and personal sites are subtypes of the site code 70, in the same way as the mailbox
     * subtypes under 5.
     */
    public static final float TYPE_SHARE_POINT_GROUP_SITE = 70.1f;
    public static final float TYPE_SHARE_POINT_PERSONAL_SITE = 70.2f;
    public static final float TYPE_SHARE_POINT_SUBSITE = 71;
    public static final float TYPE_SHARE_POINT_DOCUMENT_LIBRARY = 72;
    public static final float TYPE_SHARE_POINT_LIST = 73;
    public static final float TYPE_SHARE_POINT_LIST_ITEM = 74;

    public static final float TYPE_GROUP = 80;
    public static final float TYPE_GROUP_FOLDER = 81;
    public static final float TYPE_GROUP_TASK = 82;

    public static final float TYPE_ONE_NOTE_NOTEBOOK = 90;
    public static final float TYPE_ONE_NOTE_SECTION = 91;
    public static final float TYPE_ONE_NOTE_PAGE = 92;

    public static final float TYPE_TEAM = 100;
    public static final float TYPE_TEAM_CHANNEL = 101;
    public static final float TYPE_TEAM_CHANNEL_FOLDER = 102;
    public static final float TYPE_TEAM_CHANNEL_TAB = 103;
    public static final float TYPE_TEAM_CHANNEL_MESSAGE = 104;

    /**
     * It has zero length, so it can be handed out as a shared empty result without any caller
     * being able to change its contents.
     */
    public static final NamedRestorableItem[] EMPTY_LIST = new FlrFile[0];

    public static final String SOURCE_ITEM_RECOVERY_SERVICE = "ITEM_RECOVERY_SERVICE";
    public static final String FLR = "flr";

    public final static String FAKE_PASSWORD_PLACEHOLDER = "$FAKE_PASSWORD$";
    public final static String ARCHIVE_FILE_NAME_KEY = "services.flr.file.name";

    /**
     * Used as the key when ItemRecoveryResolverService picks the recovery integration for an
     * application; NONE is a member too, for items that belong to no application.
     */
    public enum APP_TYPE {
        EXCHANGE,
        MS_AD,
        MS_SQL,
        NONE,
        ONE_DRIVE,
        SHARE_POINT,
        O365_GROUP,
        O365_TEAMS
    }

    /**
     * Picks what a listing starts from: an ordinary path, the file-system root, the application
     * root, or an application's contents.
     */
    public enum LIST_MODE {
        NORMAL,
        FS_ROOT,
        APP_ROOT,
        APP_CONTENTS
    }

    /**
     * CONTAINERS_ONLY and NON_CONTAINERS_ONLY split a listing by whether each item is a container,
     * while NORMAL keeps both kinds.
     */
    public enum LIST_FILTER {
        NORMAL,
        CONTAINERS_ONLY,
        NON_CONTAINERS_ONLY
    }

    /**
     * OK is the only success value; the MS_AD_ entries report failures that apply to directory
     * listings.
     */
    public enum LIST_RESULT {
        OK,
        GENERIC_ERROR,
        INCORRECT_VERSION,
        INCORRECT_FORMAT,
        PERMISSIONS,
        STOPPED_INSTANCE,
        MS_AD_OBJECT_NOT_FOUND,
        MS_AD_CANNOT_MOUNT,
        MS_AD_MODULE_MISSING
    }

    /**
     * RUNNING is the only state here that is not final.
     */
    public enum OPERATION_STATUS {
        RUNNING,
        COMPLETED,
        FAILED,
        STOPPED
    }

    /*
     * use this constant to specify the maximum size (i.e. number of items) of a batch.
     */
    public static final int MAXIMUM_SIZE_IN_BATCH = 10;
}
