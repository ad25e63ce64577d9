/*
 * Defines the dotted string keys for system, expert and per-user settings, and registers default
 * metadata for most of them in three static lists, each copied into a HashMap keyed by
 * SettingMetadata.getName(). Entries are built with SettingMetadata factory calls: createNoRemote
 * takes a name and a default, createWithRemote and createPasswordWithRemote add an ACCESS level,
 * and one createWithRemote call passes a rule object as a fourth argument. Static fields
 * initialize in textual order, so each list is built before the map that reads it; a map moved
 * above its list would meet a null list and throw NullPointerException during class
 * initialization. Many keys are registered in both defaultSettings and defaultExpertSettings, and
 * a name placed twice in one list keeps only its later metadata in that list's map.
 */
package com.company.product.services.settings.core;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.util.PhysicalSettingRules;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.settings.core.model.SettingMetadata;
import com.company.product.services.settings.core.model.SettingMetadata.ACCESS;
import com.company.product.services.util.expert.snmp.core.SnmpIntegrationConstants;
import com.company.product.services.util.expert.syslog.core.SyslogIntegrationConstants;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.core.net.Facility;

/**
 * Contains all necessary settings constants.
 */
public class SettingsConstants {
    /**
     * Flag registered with default false and RW access in both defaultSettings and
     * defaultExpertSettings; the four debug keys below follow the same pattern in both lists.
     */
    public static final String SYSTEM_DEBUG_MODE_ENABLED = "system.debug.mode.enabled";
    /**
     * Default 0 in both the main and the expert list; neither the Java name nor the key string
     * states a unit.
     */
    public static final String SYSTEM_DEBUG_MODE_ENABLED_RESET_IN = "system.debug.mode.enabled.reset.in";
    /**
     * Default false, RW access, registered in both the main and the expert list.
     */
    public static final String SYSTEM_DEBUG_MODE_LOG_PASSWORDS = "system.debug.mode.log.passwords";
    /**
     * Default false, RW access, in both lists.
     */
    public static final String SYSTEM_DEBUG_MODE_LOG_API_REQUESTS = "system.debug.mode.log.api.requests";
    /**
     * Default false, RW access, in both lists.
     */
    public static final String SYSTEM_DEBUG_MODE_LOG_SOCKET_REQUESTS = "system.debug.mode.log.socket.requests";

    /**
     * Registered only in defaultSettings, through createWithRemote with RW access and default 60 *
     * 60 = 3600; the key string itself names no unit.
     */
    public static final String SYSTEM_INVENTORY_DISCOVERY_FREQ = "system.discovery.frequency";
    /**
     * Same default as the inventory key, 60 * 60 = 3600, with RW access; it has no entry in the
     * expert list.
     */
    public static final String SYSTEM_BACKUP_DISCOVERY_FREQ = "system.backup.discovery.frequency";
    /**
     * Default 60 * 60 = 3600 with RW access, main list only.
     */
    public static final String SYSTEM_TRANSPORTER_DISCOVERY_FREQ = "system.transporter.discovery.frequency";
    /**
     * Registered twice with default 24 * 60 * 60 = 86400: createNoRemote in defaultSettings and
     * createWithRemote with RW in defaultExpertSettings, so the two maps hold different metadata
     * objects for this name.
     */
    public static final String SYSTEM_DELETED_USERS_GROUPS_REMOVE_FREQ = "system.deleted.users.groups.remove.frequency";
    /**
     * Default is written as the plain literal 3600, the same number the 60 * 60 keys above
     * produce; RW access, main list only.
     */
    public static final String SYSTEM_TAPE_DISCOVERY_FREQ = "system.tape.discovery.frequency";
    /**
     * Boolean key with default false and RW access, registered only in defaultSettings.
     */
    public static final String SYSTEM_TRANSPORTER_DISCOVERY_BEFORE_JOB_RUN = "system.transporter.discovery.before.job.run";

    /**
     * The default is not a literal but the result of CommonUtils.getDefaultClockFormat(),
     * evaluated once while this class initializes, so the metadata keeps whatever that call
     * returned at that moment.
     */
    public static final String SYSTEM_CLOCK_FORMAT = "system.clock.format";
    /**
     * Default comes from CommonUtils.getDefaultShortDateFormat(), called once during class
     * initialization; RW access, main list only.
     */
    public static final String SYSTEM_SHORT_DATE_FORMAT = "system.short.date.format";
    /**
     * Default comes from CommonUtils.getDefaultLongDateFormat(), evaluated once at class
     * initialization; RW access.
     */
    public static final String SYSTEM_LONG_DATE_FORMAT = "system.long.date.format";
    /**
     * Default comes from CommonUtils.getDefaultFirstDayOfWeek(), evaluated once at class
     * initialization; RW access, main list only.
     */
    public static final String SYSTEM_FIRST_DAY_OF_WEEK = "system.first.day.of.week";
    /**
     * Default comes from CommonUtils.getDefaultDecimalSymbol(), evaluated once at class
     * initialization; an exception from any of these helper calls would fail initialization of the
     * whole class.
     */
    public static final String SYSTEM_DECIMAL_SYMBOL = "system.decimal.symbol";
    /**
     * Default is the literal string AUTOMATIC_DETECTION rather than a time zone id; RW access,
     * main list only.
     */
    public static final String SYSTEM_DEFAULT_TIMEZONE = "system.default.timezone";
    /**
     * Registered with createNoRemote and a null default, so its metadata carries no default value
     * and no ACCESS level.
     */
    public static final String SYSTEM_LOCALIZATION_DEFAULT_LOCALIZATION_MODULE_IDENTIFIER = "system.localization.default.localization.module.identifier";

    /**
     * First of the SMTP connection keys; it, the host, user, from and to keys all default to null
     * with RW access in defaultSettings and have no expert-list entry.
     */
    public static final String SYSTEM_EMAIL_AUTH_METHOD = "system.email.auth.method";
    /**
     * Null default, RW access, main list only.
     */
    public static final String SYSTEM_EMAIL_HOST = "system.email.host";
    /**
     * Null default, RW access, main list only.
     */
    public static final String SYSTEM_EMAIL_USER = "system.email.user";
    /**
     * Unlike its neighbours this key is registered through createPasswordWithRemote, still with a
     * null default and RW access.
     */
    public static final String SYSTEM_EMAIL_PASS = "system.email.pass";
    /**
     * Null default, RW access, main list only.
     */
    public static final String SYSTEM_EMAIL_FROM = "system.email.from";
    /**
     * Null default, RW access; the key string is singular, separate from the recipient-list keys
     * further down.
     */
    public static final String SYSTEM_EMAIL_TO = "system.email.to";
    /**
     * Default 25, the standard SMTP port number, with RW access.
     */
    public static final String SYSTEM_EMAIL_PORT = "system.email.port";
    /**
     * Default is the constant CommonConstants.SMTP_CONNECTION_ENCRYPTION.NONE rather than a
     * boolean, with RW access.
     */
    public static final String SYSTEM_EMAIL_SSL = "system.email.ssl";
    /**
     * Default true with RW access; it is the only OAuth key in this group whose default is not
     * null.
     */
    public static final String SYSTEM_EMAIL_OAUTH_APP_REGISTERED_DEFAULT = "system.email.oauth.app.registered.default";
    /**
     * Plain createWithRemote entry with a null default and RW access.
     */
    public static final String SYSTEM_EMAIL_OAUTH_CLIENT_ID = "system.email.oauth.client.id";
    /**
     * Registered through createPasswordWithRemote, as are the access token, refresh token and
     * client certificate keys below; all four default to null.
     */
    public static final String SYSTEM_EMAIL_OAUTH_CLIENT_SECRET = "system.email.oauth.client.secret";
    /**
     * createPasswordWithRemote entry, null default, RW access.
     */
    public static final String SYSTEM_EMAIL_OAUTH_ACCESS_TOKEN = "system.email.oauth.access.token";
    /**
     * createPasswordWithRemote entry, null default, RW access.
     */
    public static final String SYSTEM_EMAIL_OAUTH_REFRESH_TOKEN = "system.email.oauth.refresh.token";
    /**
     * createPasswordWithRemote entry, null default, RW access.
     */
    public static final String SYSTEM_EMAIL_OAUTH_CLIENT_CERTIFICATE = "system.email.oauth.client.certificate";
    /**
     * Plain createWithRemote entry, null default, RW access.
     */
    public static final String SYSTEM_EMAIL_OAUTH_TENANT_ID = "system.email.oauth.tenant.id";
    /**
     * Plain createWithRemote entry with a null default; the key string gives no time format or
     * unit.
     */
    public static final String SYSTEM_EMAIL_OAUTH_ACCESS_TOKEN_EXPIRES_AT = "system.email.oauth.access.token.expires.at";

    /**
     * Both attachment flags are createNoRemote entries defaulting to false, and neither appears in
     * the expert list.
     */
    public static final String SYSTEM_EMAIL_ATTACH_PDF = "system.email.attach.pdf";
    /**
     * createNoRemote with default false, main list only.
     */
    public static final String SYSTEM_EMAIL_ATTACH_CSV = "system.email.attach.csv";

    /**
     * Registered with ACCESS.R instead of ACCESS.RW and a null default; the recipient list below
     * uses the same access level.
     */
    public static final String SYSTEM_EMAIL_SEND_JOB_REPORTS = "system.email.send.job.reports";
    /**
     * ACCESS.R entry with a null default, main list only.
     */
    public static final String SYSTEM_EMAIL_JOB_REPORT_RECIPIENT_LIST = "system.email.job.report.recipient.list";
    /**
     * The Java name contains OVERVIEW but the key string is system.email.send.scheduled.reports,
     * so stored data is found under the string without that word; createNoRemote with default
     * false.
     */
    public static final String SYSTEM_EMAIL_SEND_SCHEDULED_OVERVIEW_REPORTS = "system.email.send.scheduled.reports";
    /**
     * Key string is system.email.scheduled.report.recipient.list, again without OVERVIEW;
     * createNoRemote with a null default.
     */
    public static final String SYSTEM_EMAIL_SCHEDULED_OVERVIEW_REPORT_RECIPIENT_LIST = "system.email.scheduled.report.recipient.list";
    /**
     * createNoRemote with default false, main list only.
     */
    public static final String SYSTEM_EMAIL_SEND_SCHEDULED_PROTECTION_COVERAGE_REPORTS = "system.email.send.scheduled.protection.coverage.reports";
    /**
     * createNoRemote with a null default.
     */
    public static final String SYSTEM_EMAIL_SCHEDULED_PROTECTION_COVERAGE_REPORT_RECIPIENT_LIST = "system.email.scheduled.protection.coverage.report.recipient.list";
    /**
     * createNoRemote with default false.
     */
    public static final String SYSTEM_EMAIL_SEND_SCHEDULED_FAILED_ITEM_PROTECTION_REPORTS = "system.email.send.scheduled.failed.item.protection.reports";
    /**
     * The Java name contains SEND but the key string does not; createNoRemote with a null default.
     */
    public static final String SYSTEM_EMAIL_SEND_SCHEDULED_FAILED_ITEM_PROTECTION_REPORT_RECIPIENT_LIST = "system.email.scheduled.failed.item.protection.report.recipient.list";
    /**
     * createNoRemote with default 5; the key string names no unit, and the TIME_TYPE key below
     * defaults to null.
     */
    public static final String SYSTEM_EMAIL_SEND_SCHEDULED_FAILED_ITEM_PROTECTION_REPORT_PRIOR_TIME = "system.email.scheduled.failed.item.protection.report.prior.time";
    /**
     * createNoRemote with a null default.
     */
    public static final String SYSTEM_EMAIL_SEND_SCHEDULED_FAILED_ITEM_PROTECTION_REPORT_TIME_TYPE = "system.email.scheduled.failed.item.protection.report.time.type";
    /**
     * createNoRemote with a null default.
     */
    public static final String SYSTEM_EMAIL_SCHEDULED_REPORT_SCHEDULE = "system.email.scheduled.report.schedule";
    /**
     * createNoRemote with a null default.
     */
    public static final String SYSTEM_EMAIL_SCHEDULED_REPORT_LAST_RUN = "system.email.scheduled.report.last.run";
    /**
     * createNoRemote with default false, main list only.
     */
    public static final String SYSTEM_EMAIL_SEND_ERRORS = "system.email.send.errors";
    /**
     * createNoRemote with default false, main list only.
     */
    public static final String SYSTEM_EMAIL_SEND_WARNINGS = "system.email.send.warnings";
    /**
     * createNoRemote with a null default; distinct from the job-report and scheduled-report
     * recipient keys.
     */
    public static final String SYSTEM_EMAIL_RECIPIENT_LIST = "system.email.recipient.list";

    /**
     * Registered twice with the same default, CommonConstants.SMTP_LOCAL_HOST_MODE.DEFAULT:
     * createNoRemote in defaultSettings and createWithRemote with RW in defaultExpertSettings.
     */
    public static final String SYSTEM_EMAIL_SMTP_LOCAL_HOST_MODE = "system.email.smtp.localhost.mode";
    /**
     * Null default in both lists, createNoRemote in the main one and RW in the expert one.
     */
    public static final String SYSTEM_EMAIL_SMTP_LOCAL_HOST_NAME = "system.email.smtp.localhost.name";
    /**
     * Default CommonConstants.SMTP_TLS_VERSION.DEFAULT in both lists, createNoRemote in main and
     * RW in expert.
     */
    public static final String SYSTEM_EMAIL_SMTP_TLS_VERSION = "system.email.smtp.tls.version";

    /**
     * createNoRemote with default true, main list only.
     */
    public static final String SYSTEM_EMAIL_LIMIT_NOTIFICATION = "system.email.limit.notification";
    /**
     * Default is the String 10, not the int 10 that most numeric keys here use, so whatever reads
     * it receives text.
     */
    public static final String SYSTEM_EMAIL_NOTIFICATION_FREQUENCY = "system.email.notification.frequency";
    /**
     * Default is the String 3, not an int; createNoRemote, main list only.
     */
    public static final String SYSTEM_EMAIL_NOTIFICATIONS_PER_HOUR = "system.email.notifications.per.hour";
    /**
     * Default is the int 0, unlike the two String-valued neighbours above; createNoRemote.
     */
    public static final String SYSTEM_EMAIL_NOTIFICATIONS_IN_CURRENT_HOUR = "system.email.notifications.in.current.hour";
    /**
     * createNoRemote with a null default.
     */
    public static final String SYSTEM_EMAIL_LAST_CREATION_DATETIME = "system.email.last.creation.datetime";
    /**
     * createNoRemote with default 0.
     */
    public static final String SYSTEM_EMAIL_LAST_MAX_EVENT_ID = "system.email.last.max.event.id";
    /**
     * createNoRemote with default 0, tracked separately from the general event id key above.
     */
    public static final String SYSTEM_EMAIL_LAST_MAX_CRITICAL_EVENT_ID = "system.email.last.max.critical.event.id";
    /**
     * Null default in both lists: createNoRemote in main, createWithRemote RW in expert.
     */
    public static final String SYSTEM_EMAIL_NOTIFICATIONS_SKIP_EVENT_LIST = "system.email.notifications.skip.event.list";

    /**
     * Default 7 in both lists, createNoRemote in main and RW in expert.
     */
    public static final String SYSTEM_DATABASE_SCHEDULED_BACKUP_MAX_COUNT = "system.database.scheduled.backup.max.count";
    /**
     * Default is the relative string userdata in both lists; the branding path defaults also begin
     * with userdata.
     */
    public static final String SYSTEM_DATABASE_SCHEDULED_BACKUP_PATH = "system.database.scheduled.backup.path";
    /**
     * Java name omits the unit but the key string ends in .megabyte; default 0 in both lists.
     */
    public static final String SYSTEM_DATABASE_H2_MASTER_CACHE_SIZE = "system.database.h2.master.cache.size.megabyte";
    /**
     * Key string ends in .megabyte; default 0 in both lists, createNoRemote in main and RW in
     * expert.
     */
    public static final String SYSTEM_DATABASE_H2_TENANT_CACHE_SIZE = "system.database.h2.tenant.cache.size.megabyte";

    /**
     * Same string as USER_TRANSPORTER_INFO_SCREEN_SEEN; this constant's entry is in
     * defaultSettings and the other's in defaultUserSettings, each default false with RW, kept in
     * separate maps.
     */
    public static final String SYSTEM_TRANSPORTER_INFO_SCREEN_SEEN = "system.transporter.info.screen.seen";
    /**
     * createNoRemote with default false, main list only.
     */
    public static final String SYSTEM_TRANSPORTER_ONBOARD_AUTO_CREATE = "system.transporter.onboard.auto.create";
    /**
     * createNoRemote with default 6; no unit in the key string.
     */
    public static final String SYSTEM_TRANSPORTER_DEFAULT_MAX_ONBOARD_LOAD = "system.transporter.default.max.onboard.load";
    /**
     * Registered with plain createNoRemote and a null default.
     */
    public static final String SYSTEM_TRANSPORTER_ONBOARD_MASTER_PASSWORD = "system.transporter.onboard.master.password";
    /**
     * Default false with RW access in both the main and the expert list.
     */
    public static final String SYSTEM_TRANSPORTER_AGENT_INJECTION_SKIP_VC_REDIST = "system.transporter.agent.injection.skip.vc.redist";
    /**
     * Default 0 in both lists, createNoRemote in main and RW in expert.
     */
    public static final String SYSTEM_TRANSPORTER_AGENT_INJECTION_SCRIPT_TIMEOUT_SECONDS = "system.transporter.agent.injection.script.timeout.seconds";

    /**
     * Java name omits the unit but the key string ends in .hours; default 5 with RW access in both
     * lists.
     */
    public static final String SYSTEM_TRANSPORTER_LOAD_MAX_TIME_CREATED_STATE = "system.transporter.load.max.time.created.state.hours";
    /**
     * Default 10 with RW access in both lists.
     */
    public static final String SYSTEM_TRANSPORTER_LOAD_PATH_COST_VARIATION_PERCENT = "system.transporter.load.path.cost.variation.percent";
    /**
     * Default 50 with RW access in both lists.
     */
    public static final String SYSTEM_TRANSPORTER_LOAD_PATH_COST_VARIATION_THRESHOLD = "system.transporter.load.path.cost.variation.threshold";
    /**
     * Default CommonConstants.TRANSPORTER_VARIATION_MODE.PERCENTAGE in both lists, registered
     * alongside the percent default 10 and the threshold default 50.
     */
    public static final String SYSTEM_TRANSPORTER_LOAD_PATH_COST_VARIATION_OPTION = "system.transporter.load.path.cost.variation.option";
    /**
     * Default false with RW access, main list only.
     */
    public static final String SYSTEM_TRANSPORTER_ACCEPT_ALL_TRANSPORTER_CERTIFICATE = "system.transporter.accept.all.transporter.certificate";
    /**
     * Default false with RW access, main list only.
     */
    public static final String SYSTEM_TRANSPORTER_ENFORCE_USAGE_OF_PRESHARED_KEY = "system.transporter.enforce.usage.of.preshared.key";
    /**
     * Default true with RW access, main list only.
     */
    public static final String SYSTEM_TRANSPORTER_TRUST_CERTIFICATE_EXPIRED = "system.transporter.trust.certificate.expired";
    /**
     * Default true with RW access, main list only, matching the expired-certificate key above.
     */
    public static final String SYSTEM_TRANSPORTER_TRUST_CERTIFICATE_NOT_YET_VALID = "system.transporter.trust.certificate.not.yet.valid";
    /**
     * Default false with RW access in both lists.
     */
    public static final String SYSTEM_TRANSPORTER_ALLOW_OLD = "system.transporter.allow.old";
    /**
     * Default false with RW access in both lists.
     */
    public static final String SYSTEM_TRANSPORTER_ALLOW_NEW = "system.transporter.allow.new";
    /**
     * Default 0 in both lists, createNoRemote in main and RW in expert; the key string ends in
     * .seconds.
     */
    public static final String SYSTEM_TRANSPORTER_MIN_CONNECT_TIMEOUT_SECONDS = "system.transporter.min.connect.timeout.seconds";
    /**
     * Default 0 in both lists, createNoRemote in main and RW in expert.
     */
    public static final String SYSTEM_TRANSPORTER_MIN_WRITE_TIMEOUT_SECONDS = "system.transporter.min.write.timeout.seconds";
    /**
     * Default 0 in both lists, createNoRemote in main and RW in expert.
     */
    public static final String SYSTEM_TRANSPORTER_MIN_IDLE_TIMEOUT_SECONDS = "system.transporter.min.idle.timeout.seconds";
    /**
     * Default false with RW access in both lists.
     */
    public static final String SYSTEM_TRANSPORTER_ALLOW_DUPLICATE_UUID = "system.transporter.allow.duplicate.uuid";
    /**
     * Default false with RW access in both lists.
     */
    public static final String SYSTEM_TRANSPORTER_USE_SINGLE_WITH_SAN = "system.transporter.use.single.with.san";

    /**
     * Java name says AUTO_CREATE but the key string is system.repository.default.create;
     * createNoRemote with default false.
     */
    public static final String SYSTEM_REPOSITORY_AUTO_CREATE = "system.repository.default.create";
    /**
     * Key string uses the short prefix system.repo rather than system.repository; createNoRemote
     * with default false.
     */
    public static final String SYSTEM_REPOSITORY_AUTO_CREATED = "system.repo.autocreated";
    /**
     * Default is BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS.toString(), so
     * the stored default is a String, not the constant itself.
     */
    public static final String SYSTEM_REPOSITORY_DEFAULT_DATA_STORAGE_TYPE = "system.repository.default.datastorage.type";
    /**
     * Default is BackupRepository.TYPE.LOCAL.toString(), a String; createNoRemote, main list only.
     */
    public static final String SYSTEM_REPOSITORY_DEFAULT_TYPE = "system.repository.default.type";
    /**
     * createNoRemote with a null default.
     */
    public static final String SYSTEM_REPOSITORY_DEFAULT_PATH = "system.repository.default.path";
    /**
     * Default is Storage.COMPRESSION.FAST.toString(), a String; createNoRemote.
     */
    public static final String SYSTEM_REPOSITORY_DEFAULT_COMPRESSION_LEVEL = "system.repository.default.compression.level";
    /**
     * Default is Boolean.FALSE.toString(), the String false, whereas most flags in this class
     * default to a boolean.
     */
    public static final String SYSTEM_REPOSITORY_DEFAULT_USE_DEDUPLICATION = "system.repository.default.use.deduplication";
    /**
     * Default is the String false from Boolean.FALSE.toString(); createNoRemote.
     */
    public static final String SYSTEM_REPOSITORY_DEFAULT_USE_ENCRYPTION = "system.repository.default.use.encryption";
    /**
     * createNoRemote with a null default.
     */
    public static final String SYSTEM_REPOSITORY_DEFAULT_USERNAME = "system.repository.default.username";
    /**
     * Registered with createNoRemote and a null default.
     */
    public static final String SYSTEM_REPOSITORY_DEFAULT_PASSWORD = "system.repository.default.password";
    /**
     * createNoRemote with a null default.
     */
    public static final String SYSTEM_REPOSITORY_DEFAULT_ADVANCED_MOUNT_OPTIONS = "system.repository.default.advanced.mount.options";

    /**
     * Default 10 in both lists, createNoRemote in main and RW in expert.
     */
    public static final String SYSTEM_REPOSITORY_EC2_MIN_FREE_SPACE_RESIZE_PERCENT = "system.repository.ec2.min.free.space.resize.percent";
    /**
     * Default 15, five points above the minimum key's 10; createNoRemote in main and RW in expert.
     */
    public static final String SYSTEM_REPOSITORY_EC2_MAX_FREE_SPACE_RESIZE_PERCENT = "system.repository.ec2.max.free.space.resize.percent";
    /**
     * Default 5 in both lists, createNoRemote in main and RW in expert.
     */
    public static final String SYSTEM_REPOSITORY_MIN_FREE_SPACE_PERCENT = "system.repository.min.free.space.percent";
    /**
     * Default 5L * 1024 * 1024 * 1024 = 5368709120; the L makes the product a long, since the same
     * product in int would pass 2147483647 and wrap.
     */
    public static final String SYSTEM_REPOSITORY_MIN_FREE_SPACE_BYTE = "system.repository.min.free.space.byte";

    /**
     * Default 300, which by the key's .seconds suffix is five minutes; createNoRemote in main and
     * RW in expert.
     */
    public static final String SYSTEM_REPOSITORY_MAINTENANCE_INTERRUPT_TIMEOUT_SECONDS = "system.repository.maintenance.interrupt.timeout.seconds";
    /**
     * Default true in both lists, createNoRemote in main and RW in expert.
     */
    public static final String SYSTEM_REPOSITORY_REFRESH_BACKUP_SIZE_CALCULATION = "system.repository.refresh.backup.size.calculation";
    /**
     * Key string runs recovery and points together as recoverypoints; default false with RW access
     * in both lists.
     */
    public static final String SYSTEM_REPOSITORY_REMOVE_BACKUPS_RECOVERY_POINTS = "system.repository.remove.backups.recoverypoints";
    /**
     * Default 10 with RW access in both lists; key string ends in .threads.
     */
    public static final String SYSTEM_REPOSITORY_REMOVE_BACKUPS_RECOVERY_POINTS_THREADS = "system.repository.remove.backups.recoverypoints.threads";
    /**
     * Default false with RW access in both lists.
     */
    public static final String SYSTEM_REPOSITORY_DISABLE_EXPIRED_SAVEPOINT_BACKGROUND_REMOVAL = "system.repository.disable.expired.savepoint.background.removal";

    // repository refresh parameters
    public static final String SYSTEM_REPOSITORY_REFRESH_TIMEOUT_SECONDS = "system.repository.refresh.timeout.seconds";
    /**
     * Default false in both lists, createNoRemote in main and RW in expert.
     */
    public static final String SYSTEM_REPOSITORY_SKIP_PERIODIC_REFRESH_ON_TRANSPORTER_BUSY_WITH_JOB = "system.repository.skip.periodic.refresh.on.transporter.busy.with.job";

    /**
     * Key string ends in .chunk rather than .chunk.size; default 5 with RW in both lists, with no
     * unit stated.
     */
    public static final String SYSTEM_REPOSITORY_S3_UPLOAD_CHUNK_SIZE = "system.repository.s3.upload.chunk";
    /**
     * Default 0 with RW access in both lists.
     */
    public static final String SYSTEM_REPOSITORY_S3_MIN_RETRY_DELAY = "system.repository.s3.min.retry.delay";
    /**
     * Default 10 with RW access in both lists.
     */
    public static final String SYSTEM_REPOSITORY_S3_MAX_RETRY_COUNT = "system.repository.s3.max.retry.count";
    /**
     * Default 512 with RW access in both lists, a hundred times larger than the upload default of
     * 5 as plain numbers.
     */
    public static final String SYSTEM_REPOSITORY_S3_DOWNLOAD_CHUNK_SIZE = "system.repository.s3.download.chunk";
    /**
     * Default false with RW access in both lists.
     */
    public static final String SYSTEM_REPOSITORY_S3_USE_CA_CERTIFICATE = "system.repository.s3.use.ca.certificate";

    /**
     * Default true with RW access, main list only.
     */
    public static final String SYSTEM_AUTOSEND_BUNDLES = "system.autosend.bundles";
    /**
     * Key string ends in .start.time; createNoRemote with a null default.
     */
    public static final String SYSTEM_AUTOSEND_BUNDLES_START = "system.autosend.bundles.start.time";

    /**
     * Default null with RW access, main list only.
     */
    public static final String SYSTEM_PRODUCT_INSTALL_NOTIFIED_FOR_BUILD = "system.product.install.notified.for.build";
    /**
     * Default false with RW access in both lists.
     */
    public static final String SYSTEM_PRODUCT_SKIP_UPDATE_SERVER_SSL_CERTIFICATE_VERIFICATION = "system.product.skip.update.server.ssl.certificate.verification";

    /**
     * ACCESS.R entry with a null default, main list only.
     */
    public static final String SYSTEM_PRODUCT_REGISTER_STATUS = "system.product.register.status";
    /**
     * Default false with RW access, main list only.
     */
    public static final String SYSTEM_CANNOT_SEND_CRM_BY_SERVER = "system.cannot.send.crm.by.server";
    /**
     * createNoRemote with a null default.
     */
    public static final String SYSTEM_PRODUCT_REGISTER_LAST_CRM_SENT = "system.product.register.last.crm.sent";
    /**
     * createNoRemote with default false.
     */
    public static final String SYSTEM_PRODUCT_USAGE_BEFORE_LICENSE_EXPIRE_SENT = "system.product.usage.before.license.expire.sent";
    /**
     * Default false with RW access, main list only.
     */
    public static final String SYSTEM_CANNOT_SEND_PRODUCT_USAGE_BY_SERVER = "system.cannot.send.product.usage.by.server";
    /**
     * Default true with RW access in both lists.
     */
    public static final String SYSTEM_PRODUCT_USAGE_ENABLE_DATA_COLLECTION = "system.product.usage.enable.data.collection";
    /**
     * Default null with RW access in both lists.
     */
    public static final String SYSTEM_PRODUCT_USAGE_STATUS = "system.product.usage.status";
    /**
     * createNoRemote with a null default.
     */
    public static final String SYSTEM_PRODUCT_USAGE_LAST_SENT_TIME = "system.product.usage.last.sent.time";
    /**
     * Default is the int 0 rather than null, unlike the other time keys in this group;
     * createNoRemote.
     */
    public static final String SYSTEM_PRODUCT_USAGE_LAST_RESET_COUNTER_TIME = "system.product.usage.last.reset.counter.time";
    /**
     * First of nine usage counters, each a createNoRemote entry with default 0 and none present in
     * the expert list.
     */
    public static final String SYSTEM_PRODUCT_USAGE_AUTO_UPDATE_RUN_COUNT = "system.product.usage.auto.update.run.count";
    /**
     * Counter, createNoRemote with default 0.
     */
    public static final String SYSTEM_PRODUCT_USAGE_LIVE_CHAT_STARTED_COUNT = "system.product.usage.live.chat.started.count";
    /**
     * Counter, createNoRemote with default 0.
     */
    public static final String SYSTEM_PRODUCT_USAGE_SELF_BACKUP_RUN_COUNT = "system.product.usage.self.backup.run.count";
    /**
     * Counter, createNoRemote with default 0.
     */
    public static final String SYSTEM_PRODUCT_USAGE_JOB_CREATED_FROM_CALENDAR_COUNT = "system.product.usage.job.created.from.calendar.count";
    /**
     * Counter, createNoRemote with default 0.
     */
    public static final String SYSTEM_PRODUCT_USAGE_GLOBAL_SEARCH_RUN_COUNT = "system.product.usage.global.search.run.count";
    /**
     * Counter, createNoRemote with default 0.
     */
    public static final String SYSTEM_PRODUCT_USAGE_API_CALLED_BY_USER_COUNT = "system.product.usage.api.called.by.user.count";
    /**
     * Counter, createNoRemote with default 0.
     */
    public static final String SYSTEM_PRODUCT_USAGE_LOCAL_USER_CREATED_COUNT = "system.product.usage.local.user.created.count";
    /**
     * Counter, createNoRemote with default 0.
     */
    public static final String SYSTEM_PRODUCT_USAGE_CUSTOM_ROLE_CREATED_COUNT = "system.product.usage.custom.role.created.count";
    /**
     * Last of the nine counters; createNoRemote with default 0.
     */
    public static final String SYSTEM_PRODUCT_USAGE_BRAND_CONFIGURATION_UPDATED_COUNT = "system.product.usage.brand.configuration.updated.count";

    /**
     * Default null with RW access, main list only.
     */
    public static final String SYSTEM_SEND_SUPPORT_BUNDLES_SCHEDULE = "system.send.support.bundles.schedule";
    /**
     * Default null with RW access, main list only.
     */
    public static final String SYSTEM_SEND_SUPPORT_BUNDLES_CONTACT_EMAIL = "system.send.support.bundles.contact.email";
    /**
     * Java name contains INCLUDE but the key string is
     * system.send.support.bundles.all.tenant.logs; default false with RW access.
     */
    public static final String SYSTEM_SEND_SUPPORT_BUNDLES_INCLUDE_ALL_TENANT_LOGS = "system.send.support.bundles.all.tenant.logs";
    /**
     * Key string omits include, ending in .main.database; default false with RW access.
     */
    public static final String SYSTEM_SEND_SUPPORT_BUNDLES_INCLUDE_MAIN_DATABASE = "system.send.support.bundles.main.database";
    /**
     * Key string omits include, ending in .tenant.databases; default false with RW access.
     */
    public static final String SYSTEM_SEND_SUPPORT_BUNDLES_INCLUDE_TENANT_DATABASES = "system.send.support.bundles.tenant.databases";

    /**
     * Default true with RW access, main list only.
     */
    public static final String SYSTEM_PRODUCT_QUALIFIED_LEAD_ENABLE = "system.product.qualified.lead.enable";

    /**
     * Default 30 with RW access in both lists; the key string names no unit.
     */
    public static final String SYSTEM_BANDWIDTH_THROTTLING_FREQUENCY = "system.bandwidth.throttling.frequency";

    /**
     * Default 30 in both lists, createNoRemote in main and RW in expert, below the max key's 200.
     */
    public static final String SYSTEM_TASK_POOL_THREAD_MIN = "system.task.pool.thread.min";
    /**
     * Default 200 in both lists, createNoRemote in main and RW in expert.
     */
    public static final String SYSTEM_TASK_POOL_THREAD_MAX = "system.task.pool.thread.max";
    /**
     * Default 20 in both lists, createNoRemote in main and RW in expert.
     */
    public static final String SYSTEM_TASK_POOL_QUEUE_LENGTH = "system.task.pool.queue.length";
    /**
     * Default 60 with RW access; unlike the three pool keys above it has no expert-list entry.
     */
    public static final String SYSTEM_TASK_POOL_IDLE_SECONDS = "system.task.pool.idle.seconds";

    /**
     * Same defaults as the task pool: 30 in both lists, createNoRemote in main and RW in expert.
     */
    public static final String SYSTEM_JOB_POOL_THREAD_MIN = "system.job.pool.thread.min";
    /**
     * Default 200 in both lists, createNoRemote in main and RW in expert.
     */
    public static final String SYSTEM_JOB_POOL_THREAD_MAX = "system.job.pool.thread.max";
    /**
     * Default 20 in both lists, createNoRemote in main and RW in expert.
     */
    public static final String SYSTEM_JOB_POOL_QUEUE_LENGTH = "system.job.pool.queue.length";
    /**
     * Default 60 with RW access, main list only, like the task pool idle key.
     */
    public static final String SYSTEM_JOB_POOL_IDLE_SECONDS = "system.job.pool.idle.seconds";

    /**
     * Default true with RW access, main list only.
     */
    public static final String SYSTEM_JOB_RUN_LOCK_SOURCE_VM = "system.job.run.lock.source.vm";
    /**
     * Default false with RW access, main list only.
     */
    public static final String SYSTEM_JOB_AUTO_REMOVE_INACCESSIBLE_VM = "system.job.auto.remove.inaccessible.vm";
    /**
     * Default false with RW access, main list only.
     */
    public static final String SYSTEM_JOB_USE_APTARE_INTEGRATION = "system.job.use.aptare.integration";
    /**
     * Default 3 with RW access, main list only.
     */
    public static final String SYSTEM_JOB_RUN_RETRY_COUNT = "system.job.run.retry.count";
    /**
     * Default 15 with RW access, main list only; the key string names no unit.
     */
    public static final String SYSTEM_JOB_RUN_RETRY_INTERVAL = "system.job.run.retry.interval";
    /**
     * Default false with RW access, main list only.
     */
    public static final String SYSTEM_JOB_RUN_RETRY_CRITICAL_ERRORS = "system.job.run.retry.critical.errors";
    /**
     * Default false with RW access in both lists.
     */
    public static final String SYSTEM_JOB_RUN_TEST_TREAT_IMMUTABLE_DAYS_AS_MINUTES = "system.job.run.test.treat.immutable.days.as.minutes";
    /**
     * Default false with RW access in both lists.
     */
    public static final String SYSTEM_JOB_RUN_TEST_TREAT_KEEP_BACKUP_DAYS_AS_MINUTES = "system.job.run.test.treat.keep.backup.days.as.minutes";
    /**
     * Default true with RW access, main list only.
     */
    public static final String SYSTEM_JOB_CHECK_INSUFFICIENT_RAM_TARGET_HOST = "system.job.check.insufficient.ram.target.host";
    /**
     * Default false with RW access in both lists.
     */
    public static final String SYSTEM_JOB_RESOLVE_HOST_HOSTNAME_ON_TRANSPORTER = "system.job.resolve.host.hostname.on.transporter";
    /**
     * Default false with RW access in both lists.
     */
    public static final String SYSTEM_JOB_RESOLVE_TRANSPORTER_HOSTNAME_ON_TRANSPORTER = "system.job.resolve.transporter.hostname.on.transporter";
    /**
     * Default true with RW access in both lists.
     */
    public static final String SYSTEM_JOB_BANDWIDTH_THROTTLING_SOURCE = "system.job.bandwidth.throttling.source";
    /**
     * Default true with RW access; it appears twice in the expert list with the same value, so the
     * expert map keeps one entry.
     */
    public static final String SYSTEM_JOB_BANDWIDTH_THROTTLING_TARGET = "system.job.bandwidth.throttling.target";
    /**
     * Default true with RW access in both lists.
     */
    public static final String SYSTEM_JOB_BANDWIDTH_THROTTLING_NETWORK = "system.job.bandwidth.throttling.network";
    /**
     * Default false with RW access in both lists.
     */
    public static final String SYSTEM_JOB_SKIP_MANUAL_TRANSPORTER_DATA_PATH_VALIDATION = "system.job.skip.manual.transporter.data.path.validation";
    /**
     * Default CommonConstants.MAP_NEW_SOURCE_ITEM_SCOPE.DEFAULT_LOCATION with RW access in both
     * lists.
     */
    public static final String SYSTEM_JOB_MAP_NEW_SOURCE_ITEM_SCOPE = "system.job.map.new.source.item.scope";
    /**
     * Default false with RW access in both lists.
     */
    public static final String SYSTEM_JOB_ICT_SKIP_NEW_DISK = "system.job.ict.skip.new.disk";
    /**
     * Default false with RW access in both lists.
     */
    public static final String SYSTEM_JOB_ICT_SKIP_NEW_SOURCE_ITEM = "system.job.ict.skip.new.source.item";
    /**
     * Default is the literal -replica, leading hyphen included, with RW access in both lists.
     */
    public static final String SYSTEM_JOB_REPLICA_VM_SUFFIX = "system.job.replica.vm.suffix";
    /**
     * Default is the literal -recovered, leading hyphen included, with RW access in both lists.
     */
    public static final String SYSTEM_JOB_RECOVERED_VM_SUFFIX = "system.job.recovered.vm.suffix";
    /**
     * Default false with RW access in both lists.
     */
    public static final String SYSTEM_JOB_FORCE_NORMAL_SNAPSHOT_ON_QUIESCED_FAILURE = "system.job.force.normal.snapshot.on.quiesced.failure";
    /**
     * Default false with RW access in both lists.
     */
    public static final String SYSTEM_JOB_HIDE_MESSAGE_SWITCH_SCHEDULER = "system.job.hide.message.switch.scheduler";
    /**
     * Default CommonConstants.DEFAULT_BLOCK_SIZE with RW access in both lists.
     */
    public static final String SYSTEM_JOB_BLOCK_SIZE = "system.job.block.size";
    /**
     * Default null with RW access in both lists.
     */
    public static final String SYSTEM_JOB_DEFAULT_RETENTION_APPROACH = "system.job.default.retention.approach";
    /**
     * Default false with RW access in both lists.
     */
    public static final String SYSTEM_JOB_RUN_SKIP_INFRASTRUCTURE_REFRESH = "system.job.run.skip.infrastructure.refresh";

    /**
     * Default 10 with RW access, main list only; the key string names no unit.
     */
    public static final String SYSTEM_AUTH_LOGOUT_DELAY = "system.auth.logout.delay";
    /**
     * Default true in both lists, createNoRemote in main and RW in expert.
     */
    public static final String SYSTEM_AUTH_USE_LOCKOUT = "system.auth.use.lockout";
    /**
     * Default 5 in both lists, createNoRemote in main and RW in expert.
     */
    public static final String SYSTEM_AUTH_MAX_LOGIN_ATTEMPT_COUNT = "system.auth.max.login.attempt.count";
    /**
     * Default 15 in both lists, createNoRemote in main and RW in expert.
     */
    public static final String SYSTEM_AUTH_LOCKOUT_TIMEOUT = "system.auth.lockout.timeout";
    /**
     * Default 5 in both lists, createNoRemote in main and RW in expert.
     */
    public static final String SYSTEM_AUTH_LOGIN_HISTORY_PERIOD = "system.auth.login.history.period";

    /**
     * Despite the USER prefix its key string starts with system.auth; registered only in
     * defaultUserSettings, with createNoRemote and a null default.
     */
    public static final String USER_AUTH_SEC_STRING_DATE = "system.auth.security.string.date";
    /**
     * Together with the date key above, one of only two createNoRemote entries in
     * defaultUserSettings; null default.
     */
    public static final String USER_AUTH_SEC_STRING_VALUE = "system.auth.security.string.value";

    /**
     * createNoRemote with default false, main list only.
     */
    public static final String SYSTEM_AUTH_AD_INTEGRATION_ENABLED = "system.auth.ad.integration.enabled";
    /**
     * createNoRemote with a null default.
     */
    public static final String SYSTEM_AUTH_AD_INTEGRATION_DOMAIN_NAME = "system.auth.ad.integration.domain.name";
    /**
     * createNoRemote with a null default.
     */
    public static final String SYSTEM_AUTH_AD_INTEGRATION_PREFERRED_DC = "system.auth.ad.integration.preferred.dc";
    /**
     * createNoRemote with a null default.
     */
    public static final String SYSTEM_AUTH_AD_INTEGRATION_ADMIN_GROUPS = "system.auth.ad.integration.admin.groups";
    /**
     * createNoRemote with a null default.
     */
    public static final String SYSTEM_AUTH_AD_INTEGRATION_GUEST_GROUPS = "system.auth.ad.integration.guest.groups";
    /**
     * Default is the String follow, not a boolean, with RW access in both lists.
     */
    public static final String SYSTEM_AUTH_AD_INTEGRATION_FOLLOW_REFERRALS = "system.auth.ad.integration.follow.referrals";
    /**
     * Default 2 * 1000 = 2000 with RW access in both lists.
     */
    public static final String SYSTEM_AUTH_AD_INTEGRATION_CONNECT_TIMEOUT = "system.auth.ad.integration.connect.timeout";
    /**
     * Default 10 * 1000 = 10000 with RW access in both lists, five times the connect default of
     * 2000.
     */
    public static final String SYSTEM_AUTH_AD_INTEGRATION_READ_TIMEOUT = "system.auth.ad.integration.read.timeout";
    /**
     * Default false with RW access in both lists.
     */
    public static final String SYSTEM_AUTH_AD_INTEGRATION_RESOLVE_NESTED_GROUPS = "system.auth.ad.integration.resolve.nested.groups";
    /**
     * Default 5 in both lists, createNoRemote in main and RW in expert, matching the non-2FA
     * attempt count.
     */
    public static final String SYSTEM_AUTH_MAX_LOGIN_2FA_ATTEMPT_COUNT = "system.auth.max.login.2fa.attempt.count";
    /**
     * Default 15 in both lists, createNoRemote in main and RW in expert, matching the non-2FA
     * lockout timeout.
     */
    public static final String SYSTEM_AUTH_LOCKOUT_2FA_TIMEOUT = "system.auth.lockout.2fa.timeout";

    /**
     * ACCESS.R entry with default false, main list only.
     */
    public static final String SYSTEM_LICENSING_EULA_MUST_AGREE = "system.licensing.eula.must.agree";
    /**
     * ACCESS.R entry with default false.
     */
    public static final String SYSTEM_LICENSING_EULA_AGREED = "system.licensing.eula.agreed";
    /**
     * createNoRemote with default false.
     */
    public static final String SYSTEM_LICENSING_LIC13_REGENERATED = "system.licensing.lic13.regenerated";
    /**
     * createNoRemote with a null default.
     */
    public static final String SYSTEM_LICENSING_TRY_FULL_LICENSE_CONTENT = "system.licensing.try.full.license.content";
    /**
     * createNoRemote with default false.
     */
    public static final String SYSTEM_LICENSING_TRY_FULL_LICENSE_FLAG = "system.licensing.try.full.license.flag";
    /**
     * Java name spells All in mixed case while the key string is all lower case; default false
     * with RW access.
     */
    public static final String SYSTEM_LICENSING_TRY_All_FEATURES_MESSAGE_SEEN = "system.licensing.try.all.features.message.seen";
    /**
     * Default true with RW access, main list only.
     */
    public static final String SYSTEM_LICENSING_TRY_All_FEATURES_MESSAGE_DIALOG_DISPLAY = "system.licensing.try.all.features.message.dialog.display";
    /**
     * createNoRemote with default false.
     */
    public static final String SYSTEM_LICENSING_TRY_ALL_FEATURES_CONTENT = "system.licensing.try.all.features.content";
    /**
     * createNoRemote with a null default.
     */
    public static final String SYSTEM_LICENSING_TRY_All_FEATURES_VERSION = "system.licensing.try.all.features.version";
    /**
     * Java name begins SYSTEM_LICENSE but the key string sits under system.licensing; default null
     * with RW access.
     */
    public static final String SYSTEM_LICENSE_LAST_VIEWED_TIME = "system.licensing.last.viewed.time";

    /**
     * Every branding key is a createNoRemote entry in defaultSettings; the five image paths
     * default to files under the relative directory userdata/branding, here favicon.png.
     */
    public static final String BRANDING_BOOKMARK_ICON_PATH = "branding.bookmark.icon.path";
    /**
     * Default userdata/branding/logo.png.
     */
    public static final String BRANDING_LOGO_PATH = "branding.logo.path";
    /**
     * Default userdata/branding/background.jpg, the one image default that is not a png.
     */
    public static final String BRANDING_BG_PATH = "branding.bg.path";
    /**
     * Default userdata/branding/footer-logo.png.
     */
    public static final String BRANDING_FOOTER_LOGO_PATH = "branding.footer.logo.path";
    /**
     * Default userdata/branding/tenant-logo.png.
     */
    public static final String BRANDING_TENANT_LOGO_PATH = "branding.tenant.logo.path";
    /**
     * createNoRemote with a null default, as are the company title, website, emails and phone
     * below.
     */
    public static final String BRANDING_PRODUCT_TITLE = "branding.product.title";
    /**
     * createNoRemote with a null default.
     */
    public static final String BRANDING_COMPANY_TITLE = "branding.company.title";
    /**
     * createNoRemote with a null default.
     */
    public static final String BRANDING_WEBSITE_URL = "branding.website.url";
    /**
     * createNoRemote with a null default.
     */
    public static final String BRANDING_CONTACT_EMAIL = "branding.contact.email";
    /**
     * createNoRemote with a null default.
     */
    public static final String BRANDING_SUPPORT_EMAIL = "branding.support.email";
    /**
     * createNoRemote with a null default.
     */
    public static final String BRANDING_CONTACT_PHONE = "branding.contact.phone";
    /**
     * Colour defaults are Strings of three comma-separated numbers, here 17,17,17, each within 0
     * to 255 in the shown defaults.
     */
    public static final String BRANDING_HEADER_FOOTER_COLOR = "branding.header.footer.color";
    /**
     * Default is the String 0.4, not a float.
     */
    public static final String BRANDING_HEADER_FOOTER_OPACITY = "branding.header.footer.opacity";
    /**
     * Default colour string 103,103,103.
     */
    public static final String BRANDING_MAIN_BODY_COLOR = "branding.main.body.color";
    /**
     * Default is the String 0.95.
     */
    public static final String BRANDING_MAIN_BODY_OPACITY = "branding.main.body.opacity";
    /**
     * Default colour string 0,29,64.
     */
    public static final String BRANDING_NAVIGATION_BG_COLOR = "branding.navigation.bg.color";
    /**
     * Default colour string 57,51,102.
     */
    public static final String BRANDING_NAVIGATION_ACTIVE_ITEM_BG_COLOR = "branding.navigation.active.item.bg.color";
    /**
     * Default colour string 255,255,255, the largest value in each position.
     */
    public static final String BRANDING_NAVIGATION_ACTIVE_ITEM_COLOR = "branding.navigation.active.item.color";
    /**
     * Default colour string 0,114,250.
     */
    public static final String BRANDING_NAVIGATION_ACTIVE_ACCENT_BG_COLOR = "branding.navigation.active.accent.bg.color";
    /**
     * Default colour string 99,132,169.
     */
    public static final String BRANDING_NAVIGATION_ITEM_COLOR = "branding.navigation.item.color";

    /**
     * Default 60 * 60 = 3600, which by the .seconds suffix is one hour; RW access in both lists.
     */
    public static final String SYSTEM_PLUGIN_FLR_OPERATION_TIMEOUT_SECONDS = "system.plugin.flr.operation.timeout.seconds";
    /**
     * Default 12 * 60 = 720, which by the .minutes suffix is twelve hours; RW access in both
     * lists.
     */
    public static final String SYSTEM_UOR_OPERATION_TIMEOUT_MINUTES = "system.uor.operation.timeout.minutes";

    /**
     * Default false with RW access in both lists.
     */
    public static final String SYSTEM_FLR_RECOVER_RAW_FILES_TO_CUSTOM_LOCATION = "system.flr.recover.raw.files.to.custom.location";

    /**
     * Default CommonConstants.SETTINGS_SOURCE.CURRENT_TENANT with RW access in both lists.
     */
    public static final String SYSTEM_TRANSPORTER_MODERN_SETTINGS_SOURCE = "system.transporter.modern.settings.source";
    /**
     * Key string ends in .megabyte; default 512 with RW access in both lists.
     */
    public static final String SYSTEM_TRANSPORTER_MODERN_MIN_HEAP_SIZE = "system.transporter.modern.min.heap.size.megabyte";
    /**
     * Default 3 * 1024 = 3072, megabytes by the key suffix, six times the minimum default of 512.
     */
    public static final String SYSTEM_TRANSPORTER_MODERN_MAX_HEAP_SIZE = "system.transporter.modern.max.heap.size.megabyte";
    /**
     * Key string ends in .kilobyte; default 512 with RW access in both lists.
     */
    public static final String SYSTEM_TRANSPORTER_MODERN_THREAD_STACK_SIZE = "system.transporter.modern.thread.stack.size.kilobyte";
    /**
     * Default 10 with RW access in both lists.
     */
    public static final String SYSTEM_TRANSPORTER_MODERN_JOB_HANDLER_MAX_THREAD_COUNT = "system.transporter.modern.job.handler.max.thread.count";
    /**
     * Default 10 with RW access in both lists.
     */
    public static final String SYSTEM_TRANSPORTER_MODERN_SERVICE_HANDLER_MAX_THREAD_COUNT = "system.transporter.modern.service.handler.max.thread.count";
    /**
     * Default 1024l * 1024 * 1024 * 4 = 4294967296; the lowercase l makes the product a long,
     * because in int it would wrap to 0.
     */
    public static final String SYSTEM_TRANSPORTER_JVM_RAM_REQUIREMENT = "system.transporter.jvm.ram.requirement";
    /**
     * Default 1000 with RW access in both lists.
     */
    public static final String SYSTEM_TRANSPORTER_MODERN_THREAD_POOL_SIZE = "system.transporter.modern.thread.pool.size";
    /**
     * Default CommonConstants.MODERN_TRANSPORTER_IDLE_TIMEOUT with RW access in both lists.
     */
    public static final String SYSTEM_TRANSPORTER_MODERN_IDLE_TIMEOUT = "system.transporter.modern.idle.timeout";
    /**
     * Default is the single JVM option -XX:+HeapDumpOnOutOfMemoryError, which asks the JVM for a
     * heap dump when an OutOfMemoryError is thrown; RW access in both lists.
     */
    public static final String SYSTEM_TRANSPORTER_MODERN_ARGUMENTS = "system.transporter.modern.arguments";

    /**
     * Default true with RW access in both lists.
     */
    public static final String SYSTEM_JOB_SKIP_ZERO_BYTE = "system.job.skip.zero.byte";
    /**
     * Default false with RW access in both lists.
     */
    public static final String SYSTEM_JOB_SKIPPED_ITEMS_HIDE_NOTIFICATIONS = "system.job.skipped.items.hide.notifications";

    /**
     * Default CommonConstants.O365_MAILBOX_API_TYPE.EWS_API with RW access in both lists.
     */
    public static final String SYSTEM_O365_MAILBOX_API_MODE = "system.o365.mailbox.api.mode";
    /**
     * Default 0 with RW access in both lists.
     */
    public static final String SYSTEM_LOGGING_MAX_INDEX = "system.logging.max.index";

    /**
     * Not a setting key but a boxed Integer of -1, the same number given as the default of
     * SYSTEM_SURVEY_MESSAGE_DELAY.
     */
    public static final Integer STOP = -1;
    /**
     * ACCESS.R entry with default -1, main list only.
     */
    public static final String SYSTEM_SURVEY_MESSAGE_DELAY = "system.survey.message.delay";
    /**
     * Default false with RW access, while the delay and index keys beside it use ACCESS.R.
     */
    public static final String SYSTEM_SURVEY_MESSAGE_SEEN = "system.survey.message.seen";
    /**
     * ACCESS.R entry with default 0.
     */
    public static final String SYSTEM_SURVEY_MESSAGE_INDEX = "system.survey.message.index";

    // tenant wizard seen status
    public static final String USER_MT_INFO_SCREEN_SEEN = "system.mt.info.screen.seen";
    /**
     * These wizard step keys and the info screen key above are per-user: registered in
     * defaultUserSettings with default false and RW, though their strings start with system.mt.
     */
    public static final String USER_MT_TENANT_WIZARD_INFO_INVENTORY_STEP_SEEN = "system.mt.tenant.wizard.info.inventory.step.seen";
    /**
     * User-list flag, default false with RW access.
     */
    public static final String USER_MT_TENANT_WIZARD_INFO_TRANSPORTER_STEP_SEEN = "system.mt.tenant.wizard.info.transporter.step.seen";
    /**
     * User-list flag, default false with RW access.
     */
    public static final String USER_MT_TENANT_WIZARD_INFO_REPOSITORY_STEP_SEEN = "system.mt.tenant.wizard.info.repository.step.seen";
    /**
     * User-list flag, default false with RW access.
     */
    public static final String USER_MT_TENANT_WIZARD_INFO_USER_STEP_SEEN = "system.mt.tenant.wizard.info.user.step.seen";
    // transporter
    public static final String USER_TRANSPORTER_INFO_SCREEN_SEEN = "system.transporter.info.screen.seen";
    // product(instance) uuid
    public static final String SYSTEM_PRODUCT_INSTANCE_UUID = "system.product.instance.uuid";
    /**
     * Key string is system.product.anonymized.id, without the usage part of the Java name;
     * createNoRemote with a null default.
     */
    public static final String SYSTEM_PRODUCT_USAGE_ANONYMIZED_ID = "system.product.anonymized.id";
    /**
     * Default 30 with RW access, main list only.
     */
    public static final String SYSTEM_JOB_EXECUTIONS_STORE_DAYS = "system.job.executions.store.days";
    /**
     * Key string uses the short system.repo prefix; default 30 with RW access.
     */
    public static final String SYSTEM_REPO_MAINTENANCE_EXECUTIONS_STORE_DAYS = "system.repo.maintenance.executions.store.days";
    /**
     * Key string writes selfbackup as one word; default 30 with RW access.
     */
    public static final String SYSTEM_SELF_BACKUP_EXECUTIONS_STORE_DAYS = "system.selfbackup.executions.store.days";

    /**
     * Default 4L * 1024 * 1024 * 1024 = 4294967296; the L keeps the product in long, as the int
     * product would wrap to 0. RW access in both lists.
     */
    public static final String SYSTEM_PRODUCT_MIN_FREE_SPACE_BYTE = "system.product.min.free.space.byte";
    /**
     * Default true with RW access in both lists.
     */
    public static final String SYSTEM_PRODUCT_MIN_FREE_SPACE_ENFORCE = "system.product.min.free.space.enforce";
    /**
     * Default is the float 0.1f, boxed as a Float, with RW access in both lists.
     */
    public static final String SYSTEM_PRODUCT_FREE_MEMORY_THRESHOLD = "system.product.free.memory.threshold";
    /**
     * Default null with RW access, main list only.
     */
    public static final String SYSTEM_ACTIVITIES_LAST_VIEWED_TIME = "system.activities.last.viewed.time";
    /**
     * Key has no system prefix; default 1024 * 1024 * 1024 = 1073741824, which fits in int below
     * 2147483647, so no L suffix is needed. RW in both lists.
     */
    public static final String HTTP_MAX_UPLOAD_SIZE = "http.max.upload.size";
    /**
     * Has no entry in any of the three default lists, so looking this key up in their maps returns
     * null.
     */
    public static final String SYSTEM_PRODUCT_VERSION = "system.product.version";
    /**
     * The shortest key here; it is a prefix of the system.mt wizard keys, which exact-string map
     * lookups still keep apart. It has no entry in any default list.
     */
    public static final String SYSTEM_MULTITENANCY_MODE_ENABLED = "system.mt";
    /**
     * Has no entry in any of the three default lists, so their maps return null for it.
     */
    public static final String SYSTEM_LANG = "system.lang";
    /**
     * createNoRemote with a null default.
     */
    public static final String SYSTEM_PRODUCT_ALIVE = "system.product.alive";
    /**
     * Has no entry in any of the three default lists.
     */
    public static final String SYSTEM_ENCRYPTION_TEST = "system.encryption.test";
    /**
     * createNoRemote with a null default.
     */
    public static final String SYSTEM_DATABASE_PERFORMANCE_CAPABILITY_CHECKED = "system.database.performance.capability.checked";
    /**
     * createNoRemote with a null default.
     */
    public static final String SYSTEM_DATABASE_SIZE_CAPABILITY_CHECKED = "system.database.size.capability.checked";

    /**
     * Default false with RW access, main list only; the three seen flags below follow the same
     * pattern.
     */
    public static final String SYSTEM_EMAIL_SETTINGS_SEEN = "system.email.settings.seen";
    /**
     * Default false with RW access.
     */
    public static final String SYSTEM_SELF_BACKUP_SEEN = "system.self.backup.seen";
    /**
     * Default false with RW access.
     */
    public static final String SYSTEM_BANDWIDTH_THROTTLING_SEEN = "system.bandwidth.throttling.seen";
    /**
     * Default false with RW access.
     */
    public static final String SYSTEM_BRANDING_SEEN = "system.branding.seen";

    // PQL
    public static final String SYSTEM_PQL_CUSTOM_FILE_NAME = "system.pql.custom.file.name";
    /**
     * Default 8 with RW access in both lists.
     */
    public static final String SYSTEM_PQL_CACHE_TTL_HOURS = "system.pql.cache.ttl.hours";

    /**
     * Key string starts with user.; registered in defaultUserSettings with default false and RW
     * access.
     */
    public static final String USER_FREE_LICENSE_MESSAGE_SEEN = "user.free.license.message.seen";
    /**
     * createNoRemote with a null default, main list only.
     */
    public static final String SYSTEM_METADATA_EC2_INSTANCE_ID = "system.metadata.ec2.instance.id";
    /**
     * Default false with RW access in both the main and the expert list.
     */
    public static final String SYSTEM_METADATA_DISABLE_EC2_INSTANCE_ID_UPDATE = "system.metadata.disable.ec2.instance.id.update";
    // User UI
    public static final String USER_UI_JOB_INFO_PORTLET_ALARMS_IS_COLLAPSED = "ui.jobinfo.portlet.alarms.isCollapsed";
    /**
     * Key string starts with ui. but the entry is in the main and expert lists, not the user list;
     * default null with RW access.
     */
    public static final String UI_HIDDEN_FEATURES = "ui.hidden.features";

    /**
     * First of the per-user support-bundle keys in defaultUserSettings; default null with RW
     * access.
     */
    public static final String USER_UI_SB_CONTACT_EMAIL = "user.ui.sb.contact.email";
    /**
     * User-list flag, default false with RW access.
     */
    public static final String USER_UI_SB_INCLUDE_TENANT_LOGS = "user.ui.sb.include.tenant.logs";
    /**
     * User-list flag, default false with RW access.
     */
    public static final String USER_UI_SB_INCLUDE_TENANT_DATABASES = "user.ui.sb.include.tenant.databases";
    /**
     * User-list flag, default false with RW access.
     */
    public static final String USER_UI_SB_INCLUDE_MAIN_DATABASE = "user.ui.sb.include.main.database";
    /**
     * User-list flag, default false with RW access.
     */
    public static final String USER_UI_SB_INCLUDE_REPOSITORY_METADATA = "user.ui.sb.include.repository.metadata";

    /**
     * Default null with RW access in defaultUserSettings.
     */
    public static final String USER_PRODUCT_UPDATE_SKIP_TO_BUILD = "user.product.update.skip.to.build";
    /**
     * Default null with RW access in defaultUserSettings.
     */
    public static final String USER_PRODUCT_UPDATE_SEEN_UPDATE_BUILD = "user.product.update.seen.update.build";

    /**
     * Default null with RW access, main list only, as are the timezone, initiating email, state
     * and expected version keys below.
     */
    public static final String SYSTEM_AUTO_UPDATE_SCHEDULE_DATETIME = "system.auto.update.schedule.datetime";
    /**
     * Default null with RW access.
     */
    public static final String SYSTEM_AUTO_UPDATE_SCHEDULE_TIMEZONE = "system.auto.update.schedule.timezone";
    /**
     * Default null with RW access.
     */
    public static final String SYSTEM_AUTO_UPDATE_SCHEDULE_INITIATED_USER_EMAIL = "system.auto.update.schedule.initiated.user.email";
    /**
     * Default null with RW access.
     */
    public static final String SYSTEM_AUTO_UPDATE_STATE = "system.auto.update.state";
    /**
     * Default null with RW access.
     */
    public static final String SYSTEM_AUTO_UPDATE_EXPECT_TO_VERSION = "system.auto.update.expect.to.version";
    /**
     * ACCESS.R entry with a null default, unlike the RW auto-update keys around it.
     */
    public static final String SYSTEM_PRODUCT_UPDATE_LAST_CHECK = "system.product.update.last.check";
    /**
     * Key string writes selfbackup as one word; default false with RW access.
     */
    public static final String SYSTEM_AUTO_UPDATE_CONTINUE_WHEN_SELF_BACKUP_FAILED = "system.auto.update.continue.when.selfbackup.failed";
    /**
     * Default true with RW access, main list only.
     */
    public static final String SYSTEM_AUTO_UPDATE_SCHEDULED_NOTIFY_USERS = "system.auto.update.scheduled.notify.users";
    /**
     * Key string sits under system.job; default is null rather than true or false, with RW access.
     */
    public static final String SYSTEM_USE_NEW_RETENTION_FOR_NEW_BACKUP_AND_BACKUP_COPY_JOBS = "system.job.use.new.retention.for.new.backup.backup.copy.jobs";
    /**
     * Key string is system.job.updated.from.a.version.does.not.support.schedule.retention; default
     * false with RW access.
     */
    public static final String SYSTEM_UPDATE_FROM_VERSION_NOT_SUPPORT_SCHEDULE_RETENTION_APPROACH = "system.job.updated.from.a.version.does.not.support.schedule.retention";

    /**
     * Default null with RW access, main list only.
     */
    public static final String SYSTEM_SELF_BACKUP_UPDATE_MESSAGE = "system.self.backup.update.message";
    /**
     * Per-user flag in defaultUserSettings, default false with RW access.
     */
    public static final String USER_SELF_BACKUP_UPDATE_MESSAGE_SEEN = "user.self.backup.update.message.seen";
    /**
     * The only flag in defaultUserSettings that defaults to true; RW access.
     */
    public static final String USER_SELF_FULL_BACKUP_FOR_GROUP_MAILBOX_AFTER_SWITCH_TO_EWS_API = "user.self.full.backup.for.group.mailbox.after.switch.to.ews.api";
    /**
     * Per-user flag, default false with RW access.
     */
    public static final String USER_SELF_EWS_API_DEPRECATION_DISMISSED = "user.self.ews.api.deprecation.dismissed";

    /**
     * Default true with RW access, main list only.
     */
    public static final String SYSTEM_TAPE_AUTO_ERASE_EXPIRED = "system.tape.auto.erase.expired";
    /**
     * Default 3600 * 24 = 86400 with RW access, main list only; the key string names no unit.
     */
    public static final String SYSTEM_TAPE_JOB_WAIT_FOR_TIMEOUT = "system.tape.job.wait.for.timeout";
    /**
     * Holds a boolean, default true, although its name ends in TIMEOUT; RW access, main list only.
     */
    public static final String SYSTEM_TAPE_JOB_EMAIL_WAIT_FOR_TIMEOUT = "system.tape.job.email.wait.for.timeout";

    /**
     * Default false with RW access, main list only.
     */
    public static final String SYSTEM_MONITORING_AUTO_REMOVE_INACCESSIBLE_ITEM = "system.monitoring.auto.remove.inaccessible.item";

    // last used column config settings (user based)
    public static final String MONITORING_REPORT_VCENTER_SERVER_TABLE_CONFIG = "user.monitoring.report.vcenterserver.table.config";
    /**
     * Per-user column config in defaultUserSettings, default null with RW access.
     */
    public static final String MONITORING_REPORT_HOST_ALLOCATION_TABLE_CONFIG = "user.monitoring.report.hostallocation.table.config";
    /**
     * Per-user column config, default null with RW access.
     */
    public static final String MONITORING_REPORT_PROTECTION_HOST_ALLOCATION_TABLE_CONFIG = "user.monitoring.report.protection.hostallocation.table.config";
    /**
     * Per-user column config, default null with RW access.
     */
    public static final String MONITORING_REPORT_DATASTORE_TABLE_CONFIG = "user.monitoring.report.datastore.table.config";

    /**
     * Default true with RW access, main list only.
     */
    public static final String SYSTEM_LIVE_CHAT_ENABLE = "system.live.chat.enable";
    /**
     * createNoRemote with the literal 3600, the same number the 60 * 60 discovery keys produce;
     * main list only.
     */
    public static final String SYSTEM_ACTIVE_DIRECTORY_DISCOVERY_FREQ = "system.active.directory.discovery.frequency";
    /**
     * Default 22, the standard SSH port number, with RW access in both lists.
     */
    public static final String SYSTEM_VMWARE_ESXI_SSH_PORT = "system.vmware.esxi.ssh.port";
    /**
     * Default false with RW access in both lists.
     */
    public static final String SYSTEM_VMWARE_SKIP_OUTDATED_TOOLS_CHECKING = "system.vmware.skip.outdated.tools.checking";
    /**
     * Default false with RW access in both lists.
     */
    public static final String SYSTEM_VMWARE_SKIP_TAG_DISCOVERY = "system.vmware.skip.tag.discovery";
    /**
     * Java name lacks DEBUG_MODE but the key string is
     * system.debug.mode.log.vmware.api.incoming.requests; default false with RW in both lists.
     */
    public static final String SYSTEM_VMWARE_API_INCOMING_REQUESTS = "system.debug.mode.log.vmware.api.incoming.requests";
    /**
     * Key string also sits under system.debug.mode.log; default false with RW in both lists.
     */
    public static final String SYSTEM_VMWARE_API_OUTGOING_REQUESTS = "system.debug.mode.log.vmware.api.outgoing.requests";
    /**
     * Default true with RW access in both lists.
     */
    public static final String SYSTEM_VMWARE_DISCOVERY_VM_DETECT_IPADDRESS_BY_DNS_SKIP = "system.vmware.discovery.vm.detect.ipaddress.by.dns.skip";
    /**
     * Default 3 with RW access in both lists.
     */
    public static final String SYSTEM_MS365_DISCOVERY_ROOT_OBJECTS_THREAD_COUNT = "system.ms365.discovery.root.objects.thread.count";
    /**
     * Default true with RW access in both lists.
     */
    public static final String SYSTEM_HYPERV_OPTIMIZE_QUERIES = "system.hyperv.optimize.queries";
    /**
     * Default 3 with RW access in both lists.
     */
    public static final String SYSTEM_HYPERV_DISCOVERY_HOST_THREAD_COUNT = "system.hyperv.discovery.host.thread.count";
    /**
     * Default 3 with RW access in both lists.
     */
    public static final String SYSTEM_HYPERV_DISCOVERY_VM_THREAD_COUNT = "system.hyperv.discovery.vm.thread.count";
    /**
     * Default 3 with RW access in both lists.
     */
    public static final String SYSTEM_NUTANIX_DISCOVERY_VM_THREAD_COUNT = "system.nutanix.discovery.vm.thread.count";
    /**
     * Default 4 with RW access in both lists, one more than the other discovery thread defaults of
     * 3.
     */
    public static final String SYSTEM_AWS_DISCOVERY_REGION_THREAD_COUNT = "system.aws.discovery.region.thread.count";
    /**
     * Default 4 with RW access in both lists.
     */
    public static final String SYSTEM_AWS_DISCOVERY_OTHER_THREAD_COUNT = "system.aws.discovery.other.thread.count";
    /**
     * Default 1024 with RW access, main list only; the key string names no unit.
     */
    public static final String SYSTEM_JOB_RUN_PHYSICAL_LVM_SNAPSHOT_ALLOCATION_SIZE = "system.job.run.physical.lvm.snapshot.allocation.size";
    /**
     * Default false with RW access in both lists.
     */
    public static final String SYSTEM_PHYSICAL_SKIP_OS_CHECKING = "system.physical.skip.os.checking";
    /**
     * The only entry built with the four-argument createWithRemote, passing
     * PhysicalSettingRules.WORKSTATION_DETECTION_SKIP_INDICATORS in both lists; default null with
     * RW.
     */
    public static final String SYSTEM_PHYSICAL_WORKSTATION_DETECTION_SKIP_INDICATORS = "system.physical.workstation.detection.skip.indicators";
    /**
     * Default null with RW access in both lists.
     */
    public static final String SYSTEM_AZURE_OVERRIDE_BLOB_ENDPOINT = "system.azure.override.blob.endpoint";
    /**
     * Default null with RW access in both lists.
     */
    public static final String SYSTEM_WASABI_OVERRIDE_HOSTNAME = "system.wasabi.override.hostname";
    /**
     * Default false with RW access in both lists.
     */
    public static final String SYSTEM_INVENTORY_ALLOW_DUPLICATED = "system.inventory.allow.duplicated";
    /**
     * Default false with RW access in both lists.
     */
    public static final String SYSTEM_INVENTORY_OPTIMIZE_DISCOVERY_TIME = "system.inventory.optimize.discovery.time";
    /**
     * Key string shortens the Java name's OFFICE365 to o365; default false with RW in both lists.
     */
    public static final String SYSTEM_INVENTORY_OFFICE365_SKIP_THROTTLED_ITEMS = "system.inventory.o365.skip.throttled.items";
    /**
     * Default 3 with RW access in both lists.
     */
    public static final String SYSTEM_PROXMOX_DISCOVERY_HOST_THREAD_COUNT = "system.proxmox.discovery.host.thread.count";
    /**
     * Default 3 with RW access in both lists.
     */
    public static final String SYSTEM_PROXMOX_DISCOVERY_VM_THREAD_COUNT = "system.proxmox.discovery.vm.thread.count";
    /**
     * Default CommonConstants.PROXMOX_API_BEHAVIOR.NORMAL with RW access in both lists.
     */
    public static final String SYSTEM_PROXMOX_JOB_ROOT_API_BEHAVIOR = "system.proxmox.job.root.api.behavior";
    /**
     * Default false with RW access in both lists.
     */
    public static final String SYSTEM_PROXMOX_ALLOW_SNAPSHOT_VOLUME_CHAIN_VMS = "system.proxmox.allow.snapshot.volume.chain.vms";
    /**
     * Listed three times in defaultSettings and three times in defaultExpertSettings, always with
     * default 5 and RW, so each map ends with one entry from the last listing.
     */
    public static final String SYSTEM_PROXMOX_FSFREEZE_API_TIMEOUT = "system.proxmox.fsfreeze.api.timeout";

    /**
     * Default false with RW access in both lists.
     */
    public static final String SYSTEM_O365_SUPPRESS_THROTTLING_EVENT = "system.o365.suppress.throttling.event";

    /**
     * Default 30 with RW access, main list only.
     */
    public static final String SYSTEM_EVENTS_STORE_DAYS = "system.events.store.days";
    /**
     * Key string uses the singular system.event prefix where neighbours use system.events; default
     * null with RW in both lists.
     */
    public static final String SYSTEM_EVENT_SKIP_CREATING_EVENT_LIST = "system.event.skip.creating.event.list";
    /**
     * Default false with RW access in both lists.
     */
    public static final String SYSTEM_EVENTS_USE_WINDOWS_EVENT_INTEGRATION = "system.events.use.windows.event.integration";

    /**
     * The syslog keys that follow are registered with the same defaults and RW access in both the
     * main and the expert list; this switch defaults to false.
     */
    public static final String SYSTEM_EVENTS_USE_SYSLOG_INTEGRATION = "system.events.use.syslog.integration";
    /**
     * Default null, so no target host is set by default.
     */
    public static final String SYSTEM_EVENTS_SYSLOG_HOST = "system.events.syslog.host";
    /**
     * Default 514, the standard syslog port number.
     */
    public static final String SYSTEM_EVENTS_SYSLOG_PORT = "system.events.syslog.port";
    /**
     * Default SyslogIntegrationConstants.TRANSPORT.UDP.
     */
    public static final String SYSTEM_EVENTS_SYSLOG_TRANSPORT = "system.events.syslog.transport";
    /**
     * Default 1000 with RW access; the key string names no unit.
     */
    public static final String SYSTEM_EVENTS_SYSLOG_CONNECT_TIMEOUT = "system.events.syslog.connect.timeout";
    /**
     * Default is Facility.USER.getCode() from Log4j, the syslog user-level facility, evaluated
     * once at class initialization.
     */
    public static final String SYSTEM_EVENTS_SYSLOG_MESSAGE_FACILITY = "system.events.syslog.message.facility";
    /**
     * Default null with RW access in both lists.
     */
    public static final String SYSTEM_EVENTS_SYSLOG_MESSAGE_APP_NAME = "system.events.syslog.message.app.name";
    /**
     * Default null with RW access in both lists.
     */
    public static final String SYSTEM_EVENTS_SYSLOG_MESSAGE_HOSTNAME = "system.events.syslog.message.hostname";
    /**
     * Default SyslogIntegrationConstants.DEFAULT_MESSAGE_FORMAT.
     */
    public static final String SYSTEM_EVENTS_SYSLOG_MESSAGE_FORMAT = "system.events.syslog.message.format";
    /**
     * Default SyslogIntegrationConstants.DEFAULT_MESSAGE_STYLE.
     */
    public static final String SYSTEM_EVENTS_SYSLOG_MESSAGE_STYLE = "system.events.syslog.message.style";

    /**
     * Default false with RW access in both lists; the SNMP keys below share this pattern except
     * the local engine id.
     */
    public static final String SYSTEM_EVENTS_USE_SNMP_INTEGRATION = "system.events.use.snmp.integration";
    /**
     * Default null with RW access in both lists.
     */
    public static final String SYSTEM_EVENTS_SNMP_HOST = "system.events.snmp.host";
    /**
     * Default 162, the standard SNMP trap port number.
     */
    public static final String SYSTEM_EVENTS_SNMP_PORT = "system.events.snmp.port";
    /**
     * Default SnmpIntegrationConstants.TRANSPORT.UDP.
     */
    public static final String SYSTEM_EVENTS_SNMP_TRANSPORT = "system.events.snmp.transport";
    /**
     * Default 1000 with RW access; the key string names no unit.
     */
    public static final String SYSTEM_EVENTS_SNMP_REQUEST_TIMEOUT = "system.events.snmp.request.timeout";
    /**
     * Default 0 with RW access in both lists.
     */
    public static final String SYSTEM_EVENTS_SNMP_REQUEST_RETRIES = "system.events.snmp.request.retries";
    /**
     * Default SnmpIntegrationConstants.DEFAULT_VERSION.
     */
    public static final String SYSTEM_EVENTS_SNMP_VERSION = "system.events.snmp.version";

    /**
     * The only SNMP key missing from the expert list; createNoRemote with a null default in the
     * main list.
     */
    public static final String SYSTEM_EVENTS_SNMP_LOCAL_ENGINE_ID = "system.events.snmp.local.engine.id";
    /**
     * Default null with RW access in both lists.
     */
    public static final String SYSTEM_EVENTS_SNMP_SYS_NAME = "system.events.snmp.sys.name";
    /**
     * Default null with RW access in both lists.
     */
    public static final String SYSTEM_EVENTS_SNMP_SYS_CONTACT = "system.events.snmp.sys.contact";
    /**
     * Default null with RW access in both lists.
     */
    public static final String SYSTEM_EVENTS_SNMP_SYS_LOCATION = "system.events.snmp.sys.location";
    /**
     * Default null with RW access in both lists.
     */
    public static final String SYSTEM_EVENTS_SNMP_SYS_DESCRIPTION = "system.events.snmp.sys.description";
    /**
     * Default null with RW access in both lists.
     */
    public static final String SYSTEM_EVENTS_SNMP_USERNAME = "system.events.snmp.username";
    /**
     * Registered through createPasswordWithRemote in both lists, null default.
     */
    public static final String SYSTEM_EVENTS_SNMP_PASSWORD = "system.events.snmp.password";
    /**
     * Registered through createPasswordWithRemote in both lists, null default.
     */
    public static final String SYSTEM_EVENTS_SNMP_ENCRYPTION_PASSWORD = "system.events.snmp.encryption.password";
    /**
     * Default is the String public, the conventional SNMP community name, with RW access in both
     * lists.
     */
    public static final String SYSTEM_EVENTS_SNMP_COMMUNITY_STRING = "system.events.snmp.community.string";
    /**
     * Default SnmpIntegrationConstants.DEFAULT_SECURITY_LEVEL.
     */
    public static final String SYSTEM_EVENTS_SNMP_SECURITY_LEVEL = "system.events.snmp.security.level";
    /**
     * Default SnmpIntegrationConstants.DEFAULT_AUTHENTICATION_PROTOCOL.
     */
    public static final String SYSTEM_EVENTS_SNMP_AUTHENTICATION_PROTOCOL = "system.events.snmp.authentication.protocol";
    /**
     * Default SnmpIntegrationConstants.DEFAULT_PRIVACY_PROTOCOL.
     */
    public static final String SYSTEM_EVENTS_SNMP_PRIVACY_PROTOCOL = "system.events.snmp.privacy.protocol";

    /**
     * createNoRemote with default false, main list only.
     */
    public static final String SYSTEM_DATA_CONSISTENCY_CHECK_FINISHED = "system.data.consistency.check.finished";

    /**
     * Default false with RW access in both lists.
     */
    public static final String SYSTEM_EXCHANGE_ENABLE_DIRECT_RECOVERY = "system.exchange.enable.direct.recovery";
    /**
     * Default 5_000, the underscore literal for 5000, with RW access in both lists.
     */
    public static final String SYSTEM_OLR_DSAMAIN_MOUNT_PORT = "system.olr.dsamain.mount.port";

    /**
     * Default 6702 with RW access in both lists.
     */
    public static final String SYSTEM_MSP_CONSOLE_LISTENING_PORT = "system.msp.console.listening.port";
    /**
     * Default false with RW access in both lists.
     */
    public static final String SYSTEM_STANDALONE_CONNECT_MSP_CONNECTED = "system.standalone.connect.msp.connected";

    /**
     * In defaultSettings the default is the String from
     * CommonConstants.VO_PROCESSING_TYPE.DEFAULT.name(); RW access, also registered in the expert
     * list.
     */
    public static final String SYSTEM_VOLATILE_OBJECT_PROCESSING_TYPE = "system.volatile.object.processing.type";
    /**
     * Default 7 with RW access in both lists.
     */
    public static final String SYSTEM_VOLATILE_OBJECT_RETRY_COUNT = "system.volatile.object.retry.count";
    /**
     * Default 60 with RW access in both lists; the key string names no unit.
     */
    public static final String SYSTEM_VOLATILE_OBJECT_RETRY_INTERVAL = "system.volatile.object.retry.interval";
    /**
     * Default 2 with RW access in both lists, kept alongside the interval default 60 and the retry
     * count default 7.
     */
    public static final String SYSTEM_VOLATILE_OBJECT_EXPONENTIAL_RETRY_INTERVAL_FACTOR = "system.volatile.object.exponential.retry.interval.factor";

    // User table configs
    public static final String USER_USER_TABLE_CONFIG = "user.user.table.config";
    /**
     * Per-user table config, default null with RW access.
     */
    public static final String USER_ROLE_TABLE_CONFIG = "user.role.table.config";

    // AD Group table config
    public static final String USER_AD_GROUP_TABLE_CONFIG = "user.ad.group.table.config";
    /**
     * Per-user table config, default null with RW access.
     */
    public static final String USER_AD_DOMAINS_TABLE_CONFIG = "user.ad.domains.table.config";

    // Bandwidth throttling rule table config
    public static final String BANDWIDTH_THROTTLING_RULE_TABLE_CONFIG = "user.bandwidth.throttling.rule.table.config";

    // Events table config
    public static final String EVENTS_TABLE_CONFIG = "user.events.table.config";
    // Overview events table config
    public static final String OVERVIEW_EVENTS_TABLE_CONFIG = "user.overview.events.table.config";

    // time related vars
    public static final String SYSTEM_TIME_CHANGED = "system.time.changed";

    // Service disabling related vars
    public static final String SYSTEM_VISUAL_NOTIFICATION_SERVICE_DISABLE = "system.visual.notification.service.disable";

    /**
     * Default false with RW access in both lists, like the visual notification disable key above.
     */
    public static final String SYSTEM_MONITORING_SERVICE_DISABLE = "system.monitoring.service.disable";

    // Job table config
    public static final String JOB_TABLE_CONFIG = "job.table.config";
    // Transporter table config
    public static final String TRANSPORTER_TABLE_CONFIG = "user.transporter.table.config";
    /**
     * Per-user table config, default null with RW access.
     */
    public static final String TRANSPORTER_POOL_TABLE_CONFIG = "user.transporter.pool.table.config";
    // Repositories table config
    public static final String REPOSITORIES_TABLE_CONFIG = "user.repositories.table.config";
    /**
     * Per-user table config, default null with RW access.
     */
    public static final String REPOSITORIES_DETAIL_TABLE_CONFIG = "user.repositories.detail.table.config";
    /**
     * Java name says MEMBER but the key string ends in repositories.federated.table.config;
     * default null with RW.
     */
    public static final String FEDERATED_REPOSITORIES_MEMBER_TABLE_CONFIG = "user.repositories.federated.table.config";
    /**
     * Key string sits under user.repositories; default null with RW access in the user list.
     */
    public static final String BACKUP_OBJECT_DETAIL_TABLE_CONFIG = "user.repositories.backup.object.detail.table.config";
    // Inventories table config
    public static final String INVENTORIES_TABLE_CONFIG = "user.inventories.table.config";
    // tape table configs
    public static final String TAPE_DEVICE_TABLE_CONFIG = "user.tape.device.table.config";
    /**
     * Per-user table config, default null with RW access.
     */
    public static final String TAPE_CARTRIDGE_TABLE_CONFIG = "user.tape.cartridge.table.config";
    /**
     * Per-user table config, default null with RW access.
     */
    public static final String TAPE_BACKUP_TABLE_CONFIG = "user.tape.backup.table.config";
    /**
     * Per-user table config, default null with RW access.
     */
    public static final String TAPE_BACKUP_DETAIL_TABLE_CONFIG = "user.tape.backup.detail.table.config";
    // Infrastructure table config
    public static final String INFRASTRUCTURE_TABLE_CONFIG = "user.infrastructure.table.config";
    // File and Folder recovery table config
    public static final String FILE_FOLDER_TABLE_CONFIG = "user.fileFolder.table.config";

    /**
     * Key string is user.manage.using.backup.encryption, yet the entry is in defaultSettings, not
     * the user list; default false with RW.
     */
    public static final String USER_USING_AWS_KEY_MANAGEMENT_SERVICE = "user.manage.using.backup.encryption";
    /**
     * Key string under user.manage; main list entry with a null default and RW access.
     */
    public static final String KMS_AWS_ACCOUNT_ID = "user.manage.aws.account.id";
    /**
     * Main list entry with a null default and RW access.
     */
    public static final String KMS_REGION_ID = "user.manage.region.id";
    /**
     * Main list entry with a null default and RW access.
     */
    public static final String KMS_KEY = "user.manage.kms.key";
    /**
     * Main list entry with default false and RW access.
     */
    public static final String IGNORE_ENCRYPTION_WARNING = "user.manage.backup.encryption.ignore.warning";

    // monitoring table config
    public static final String MONITORING_ALERT_HISTORY_TABLE_CONFIG = "user.monitoring.alert.history.table.config";
    /**
     * Per-user table config, default null with RW access.
     */
    public static final String MONITORING_ALERT_TEMPLATE_TABLE_CONFIG = "user.monitoring.alert.template.table.config";

    // monitoring overview table config
    public static final String MONITORING_REPORT_OVERVIEW_TABLE_CONFIG = "user.monitoring.report.overview.table.config";

    // Temporary snapshots
    public static final String SYSTEM_JOB_TEMPORARY_SNAPSHOTS_MAX_LIMIT = "system.job.temporary.snapshots.max.limit";
    /**
     * Default CommonConstants.SNAPSHOTS_EXIST_BEHAVIOR.CLEAN_UP with RW access in both lists.
     */
    public static final String SYSTEM_JOB_TEMPORARY_SNAPSHOTS_EXIST_BEHAVIOR = "system.job.temporary.snapshots.exist.behavior";

    /**
     * Listed twice in each of the main and expert lists, always default 150 with RW, so each map
     * keeps a single entry.
     */
    public static final String SYSTEM_VMWARE_API_TASK_CLIENT_TIMEOUT = "system.vmware.api.task.client.timeout";

    // MT SCREEN
    public static final String USER_DATE_PICKER_CONFIG = "user.datePicker.config";
    /**
     * Per-user table config in defaultUserSettings, default null with RW.
     */
    public static final String TENANT_EVENTS_TABLE_CONFIG = "user.tenant.events.table.config";
    /**
     * Key string lacks the user. prefix but the entry is in defaultUserSettings; default null.
     */
    public static final String TENANT_TABLE_CONFIG = "tenant.table.config";
    /**
     * Key string lacks the user. prefix; registered in defaultUserSettings with a null default.
     */
    public static final String TENANT_LICENSE_TABLE_CONFIG = "tenant.license.table.config";
    /**
     * Key string sits under services. rather than system.; default 1 with RW access in both lists.
     */
    public static final String SYSTEM_MT_DATA_COLLECT_EVERY_MINUTES_CONFIG = "services.mt.data.collect.every.minutes.config";
    /**
     * Default 10 with RW access in both lists.
     */
    public static final String SYSTEM_MT_DATA_COLLECT_MAX_THREAD_CONFIG = "services.mt.data.collect.max.thread.config";
    /**
     * Default 1000 with RW access in both lists.
     */
    public static final String SYSTEM_MT_DATA_INSERT_TENANT_EVENT_BATCH_SIZE_CONFIG = "services.mt.data.insert.tenant.event.batch.size.config";
    /**
     * Default null with RW access in both lists.
     */
    public static final String SYSTEM_DISABLE_ACTION_CONFIG = "services.disable.action.config";
    /**
     * Default 1 with RW access in both lists; the key string names no unit.
     */
    public static final String SYSTEM_MT_DATA_COLLECT_REMOTE_MAX_WAIT_TIME_CONFIG = "services.mt.data.collect.remote.max.wait.time.config";
    /**
     * Default 1_000, that is 1000, with RW access in both lists.
     */
    public static final String SYSTEM_MT_DATA_COLLECT_EVENT_EVERY_TURN_LIMIT_CONFIG = "services.mt.data.collect.event.every.turn.limit.config";
    /**
     * Default 10_000, that is 10000, ten times the per-turn default of 1000.
     */
    public static final String SYSTEM_MT_DATA_COLLECT_EVENT_LIMIT_CONFIG = "services.mt.data.collect.event.limit.config";
    /**
     * Key string contains first_time with an underscore among dots; default 100 with RW in both
     * lists.
     */
    public static final String SYSTEM_MT_DATA_COLLECT_EVENT_FIRST_TIME_LIMIT_CONFIG = "services.mt.data.collect.event.first_time.limit.config";

    // SOCKET HANDLER ALLOWED IP CONFIG
    public static final String SYSTEM_ALLOW_CONNECTIONS_ONLY_FROM_IPS = "system.allow.connections.only.from.ips";

    // Certificate type for SSL encryption
    public static final String SYSTEM_PRODUCT_QUEUE_SSL_CERTIFICATE_TYPE = "system.product.queue.ssl.certificate.type";

    /**
     * Default 4442 with RW access in both lists.
     */
    public static final String SYSTEM_ACTIVE_DIRECT_CONNECT_LISTENING_PORT = "system.active.direct.connect.listening.port";

    /**
     * Default 100 with RW access; the last entry in both the main and the expert list.
     */
    public static final String SYSTEM_DEBUG_CONFIG = "system.debug.config";

    /**
     * Holds one SettingMetadata per registration; defaults written as method calls run once during
     * class initialization, and an exception in any of them fails initialization of the whole
     * class. The map below copies references from this list once, so later changes to the list do
     * not reach it.
     */
    public static List<SettingMetadata> defaultSettings = CollectionUtils.arl(

            SettingMetadata.createWithRemote(SYSTEM_INVENTORY_DISCOVERY_FREQ, 60 * 60, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_BACKUP_DISCOVERY_FREQ, 60 * 60, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_DISCOVERY_FREQ, 60 * 60, SettingMetadata.ACCESS.RW),
            SettingMetadata.createNoRemote(SYSTEM_DELETED_USERS_GROUPS_REMOVE_FREQ, 24 * 60 * 60),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_DISCOVERY_BEFORE_JOB_RUN, false,
                    SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_CLOCK_FORMAT,
                    CommonUtils.getDefaultClockFormat(), SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_SHORT_DATE_FORMAT,
                    CommonUtils.getDefaultShortDateFormat(), SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_LONG_DATE_FORMAT,
                    CommonUtils.getDefaultLongDateFormat(), SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_FIRST_DAY_OF_WEEK,
                    CommonUtils.getDefaultFirstDayOfWeek(), SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_DECIMAL_SYMBOL,
                    CommonUtils.getDefaultDecimalSymbol(), SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_DEFAULT_TIMEZONE,
                    "AUTOMATIC_DETECTION", SettingMetadata.ACCESS.RW),
            SettingMetadata.createNoRemote(SYSTEM_LOCALIZATION_DEFAULT_LOCALIZATION_MODULE_IDENTIFIER, null),

            SettingMetadata.createWithRemote(SYSTEM_EMAIL_AUTH_METHOD, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EMAIL_HOST, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EMAIL_USER, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createPasswordWithRemote(SYSTEM_EMAIL_PASS, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EMAIL_FROM, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EMAIL_TO, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EMAIL_PORT, 25, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EMAIL_SSL, CommonConstants.SMTP_CONNECTION_ENCRYPTION.NONE, SettingMetadata.ACCESS.RW),
            SettingMetadata.createNoRemote(SYSTEM_EMAIL_SMTP_LOCAL_HOST_MODE, CommonConstants.SMTP_LOCAL_HOST_MODE.DEFAULT),
            SettingMetadata.createNoRemote(SYSTEM_EMAIL_SMTP_LOCAL_HOST_NAME, null),
            SettingMetadata.createNoRemote(SYSTEM_EMAIL_SMTP_TLS_VERSION, CommonConstants.SMTP_TLS_VERSION.DEFAULT),
            SettingMetadata.createWithRemote(SYSTEM_EMAIL_OAUTH_CLIENT_ID, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EMAIL_OAUTH_APP_REGISTERED_DEFAULT, true, SettingMetadata.ACCESS.RW),
            SettingMetadata.createPasswordWithRemote(SYSTEM_EMAIL_OAUTH_CLIENT_SECRET, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createPasswordWithRemote(SYSTEM_EMAIL_OAUTH_ACCESS_TOKEN, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createPasswordWithRemote(SYSTEM_EMAIL_OAUTH_REFRESH_TOKEN, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createPasswordWithRemote(SYSTEM_EMAIL_OAUTH_CLIENT_CERTIFICATE, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EMAIL_OAUTH_TENANT_ID, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EMAIL_OAUTH_ACCESS_TOKEN_EXPIRES_AT, null, SettingMetadata.ACCESS.RW),

            SettingMetadata.createNoRemote(SYSTEM_EMAIL_ATTACH_PDF, false),
            SettingMetadata.createNoRemote(SYSTEM_EMAIL_ATTACH_CSV, false),

            SettingMetadata.createWithRemote(SYSTEM_EMAIL_SEND_JOB_REPORTS, null, SettingMetadata.ACCESS.R),
            SettingMetadata.createWithRemote(SYSTEM_EMAIL_JOB_REPORT_RECIPIENT_LIST, null, SettingMetadata.ACCESS.R),
            SettingMetadata.createNoRemote(SYSTEM_EMAIL_SEND_SCHEDULED_OVERVIEW_REPORTS, false),
            SettingMetadata.createNoRemote(SYSTEM_EMAIL_SCHEDULED_OVERVIEW_REPORT_RECIPIENT_LIST, null),
            SettingMetadata.createNoRemote(SYSTEM_EMAIL_SEND_SCHEDULED_PROTECTION_COVERAGE_REPORTS, false),
            SettingMetadata.createNoRemote(SYSTEM_EMAIL_SCHEDULED_PROTECTION_COVERAGE_REPORT_RECIPIENT_LIST, null),
            SettingMetadata.createNoRemote(SYSTEM_EMAIL_SEND_SCHEDULED_FAILED_ITEM_PROTECTION_REPORTS, false),
            SettingMetadata.createNoRemote(SYSTEM_EMAIL_SEND_SCHEDULED_FAILED_ITEM_PROTECTION_REPORT_RECIPIENT_LIST, null),
            SettingMetadata.createNoRemote(SYSTEM_EMAIL_SEND_SCHEDULED_FAILED_ITEM_PROTECTION_REPORT_PRIOR_TIME, 5),
            SettingMetadata.createNoRemote(SYSTEM_EMAIL_SEND_SCHEDULED_FAILED_ITEM_PROTECTION_REPORT_TIME_TYPE, null),
            SettingMetadata.createNoRemote(SYSTEM_EMAIL_SCHEDULED_REPORT_SCHEDULE, null),
            SettingMetadata.createNoRemote(SYSTEM_EMAIL_SCHEDULED_REPORT_LAST_RUN, null),
            SettingMetadata.createNoRemote(SYSTEM_EMAIL_SEND_ERRORS, false),
            SettingMetadata.createNoRemote(SYSTEM_EMAIL_SEND_WARNINGS, false),
            SettingMetadata.createNoRemote(SYSTEM_EMAIL_RECIPIENT_LIST, null),

            SettingMetadata.createNoRemote(SYSTEM_EMAIL_LIMIT_NOTIFICATION, true),
            SettingMetadata.createNoRemote(SYSTEM_EMAIL_NOTIFICATION_FREQUENCY, "10"),
            SettingMetadata.createNoRemote(SYSTEM_EMAIL_NOTIFICATIONS_PER_HOUR, "3"),
            SettingMetadata.createNoRemote(SYSTEM_EMAIL_NOTIFICATIONS_IN_CURRENT_HOUR, 0),
            SettingMetadata.createNoRemote(SYSTEM_EMAIL_LAST_CREATION_DATETIME, null),
            SettingMetadata.createNoRemote(SYSTEM_EMAIL_LAST_MAX_EVENT_ID, 0),
            SettingMetadata.createNoRemote(SYSTEM_EMAIL_LAST_MAX_CRITICAL_EVENT_ID, 0),
            SettingMetadata.createNoRemote(SYSTEM_EMAIL_NOTIFICATIONS_SKIP_EVENT_LIST, null),

            SettingMetadata.createNoRemote(SYSTEM_DATABASE_SCHEDULED_BACKUP_MAX_COUNT, 7),
            SettingMetadata.createNoRemote(SYSTEM_DATABASE_SCHEDULED_BACKUP_PATH, "userdata"),
            SettingMetadata.createNoRemote(SYSTEM_DATABASE_H2_MASTER_CACHE_SIZE, 0),
            SettingMetadata.createNoRemote(SYSTEM_DATABASE_H2_TENANT_CACHE_SIZE, 0),

            SettingMetadata.createWithRemote(SYSTEM_SURVEY_MESSAGE_DELAY, -1, SettingMetadata.ACCESS.R),
            SettingMetadata.createWithRemote(SYSTEM_SURVEY_MESSAGE_SEEN, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_SURVEY_MESSAGE_INDEX, 0, SettingMetadata.ACCESS.R),
            SettingMetadata.createWithRemote(SYSTEM_LICENSING_EULA_MUST_AGREE, false, SettingMetadata.ACCESS.R),
            SettingMetadata.createWithRemote(SYSTEM_LICENSING_EULA_AGREED, false, SettingMetadata.ACCESS.R),
            SettingMetadata.createNoRemote(SYSTEM_LICENSING_LIC13_REGENERATED, false),
            SettingMetadata.createNoRemote(SYSTEM_LICENSING_TRY_FULL_LICENSE_CONTENT, null),
            SettingMetadata.createNoRemote(SYSTEM_LICENSING_TRY_FULL_LICENSE_FLAG, false),
            SettingMetadata.createNoRemote(SYSTEM_LICENSING_TRY_ALL_FEATURES_CONTENT, false),
            SettingMetadata.createNoRemote(SYSTEM_LICENSING_TRY_All_FEATURES_VERSION, null),
            SettingMetadata.createWithRemote(SYSTEM_LICENSING_TRY_All_FEATURES_MESSAGE_SEEN, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_LICENSING_TRY_All_FEATURES_MESSAGE_DIALOG_DISPLAY, true, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_LICENSE_LAST_VIEWED_TIME, null, SettingMetadata.ACCESS.RW),

            SettingMetadata.createNoRemote(SYSTEM_PRODUCT_INSTANCE_UUID, null),
            SettingMetadata.createNoRemote(SYSTEM_PRODUCT_USAGE_ANONYMIZED_ID, null),

            SettingMetadata.createWithRemote(SYSTEM_JOB_EXECUTIONS_STORE_DAYS, 30, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_REPO_MAINTENANCE_EXECUTIONS_STORE_DAYS, 30, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_SELF_BACKUP_EXECUTIONS_STORE_DAYS, 30, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(HTTP_MAX_UPLOAD_SIZE, 1024 * 1024 * 1024, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_DEBUG_MODE_ENABLED, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_DEBUG_MODE_ENABLED_RESET_IN, 0, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_DEBUG_MODE_LOG_PASSWORDS, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_DEBUG_MODE_LOG_API_REQUESTS, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_DEBUG_MODE_LOG_SOCKET_REQUESTS, false, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_PRODUCT_MIN_FREE_SPACE_BYTE, 4L * 1024 * 1024 * 1024,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_PRODUCT_MIN_FREE_SPACE_ENFORCE, true, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_PRODUCT_FREE_MEMORY_THRESHOLD, 0.1f, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_ACTIVITIES_LAST_VIEWED_TIME, null, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_EMAIL_SETTINGS_SEEN, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_SELF_BACKUP_SEEN, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_BANDWIDTH_THROTTLING_SEEN, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_BRANDING_SEEN, false, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_PQL_CUSTOM_FILE_NAME, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_PQL_CACHE_TTL_HOURS, 8, SettingMetadata.ACCESS.RW),

            SettingMetadata.createNoRemote(SYSTEM_METADATA_EC2_INSTANCE_ID, null),
            SettingMetadata.createWithRemote(SYSTEM_METADATA_DISABLE_EC2_INSTANCE_ID_UPDATE, false,
                    SettingMetadata.ACCESS.RW),

            SettingMetadata.createNoRemote(SYSTEM_TASK_POOL_THREAD_MIN, 30),
            SettingMetadata.createNoRemote(SYSTEM_TASK_POOL_THREAD_MAX, 200),
            SettingMetadata.createNoRemote(SYSTEM_TASK_POOL_QUEUE_LENGTH, 20),
            SettingMetadata.createWithRemote(SYSTEM_TASK_POOL_IDLE_SECONDS, 60, SettingMetadata.ACCESS.RW),

            SettingMetadata.createNoRemote(SYSTEM_JOB_POOL_THREAD_MIN, 30),
            SettingMetadata.createNoRemote(SYSTEM_JOB_POOL_THREAD_MAX, 200),
            SettingMetadata.createNoRemote(SYSTEM_JOB_POOL_QUEUE_LENGTH, 20),
            SettingMetadata.createWithRemote(SYSTEM_JOB_POOL_IDLE_SECONDS, 60, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_JOB_RUN_LOCK_SOURCE_VM, true, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_AUTO_REMOVE_INACCESSIBLE_VM, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_RUN_RETRY_COUNT, 3, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_RUN_RETRY_INTERVAL, 15, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_RUN_RETRY_CRITICAL_ERRORS, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_RUN_TEST_TREAT_IMMUTABLE_DAYS_AS_MINUTES, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_RUN_TEST_TREAT_KEEP_BACKUP_DAYS_AS_MINUTES, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_CHECK_INSUFFICIENT_RAM_TARGET_HOST, true, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_RESOLVE_HOST_HOSTNAME_ON_TRANSPORTER, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_RESOLVE_TRANSPORTER_HOSTNAME_ON_TRANSPORTER, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_BANDWIDTH_THROTTLING_SOURCE, true, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_BANDWIDTH_THROTTLING_TARGET, true, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_BANDWIDTH_THROTTLING_NETWORK, true, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_USE_APTARE_INTEGRATION, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_SKIP_MANUAL_TRANSPORTER_DATA_PATH_VALIDATION, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_MAP_NEW_SOURCE_ITEM_SCOPE, CommonConstants.MAP_NEW_SOURCE_ITEM_SCOPE.DEFAULT_LOCATION, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_ICT_SKIP_NEW_DISK, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_ICT_SKIP_NEW_SOURCE_ITEM, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_REPLICA_VM_SUFFIX, "-replica", SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_RECOVERED_VM_SUFFIX, "-recovered", SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_JOB_HIDE_MESSAGE_SWITCH_SCHEDULER, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_FORCE_NORMAL_SNAPSHOT_ON_QUIESCED_FAILURE, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_BLOCK_SIZE, CommonConstants.DEFAULT_BLOCK_SIZE, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_DEFAULT_RETENTION_APPROACH, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_RUN_SKIP_INFRASTRUCTURE_REFRESH, false, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_AUTH_LOGOUT_DELAY, 10, SettingMetadata.ACCESS.RW),
            SettingMetadata.createNoRemote(SYSTEM_AUTH_USE_LOCKOUT, true),
            SettingMetadata.createNoRemote(SYSTEM_AUTH_MAX_LOGIN_ATTEMPT_COUNT, 5),
            SettingMetadata.createNoRemote(SYSTEM_AUTH_LOGIN_HISTORY_PERIOD, 5),
            SettingMetadata.createNoRemote(SYSTEM_AUTH_LOCKOUT_TIMEOUT, 15),
            SettingMetadata.createNoRemote(SYSTEM_AUTH_MAX_LOGIN_2FA_ATTEMPT_COUNT, 5),
            SettingMetadata.createNoRemote(SYSTEM_AUTH_LOCKOUT_2FA_TIMEOUT, 15),

            SettingMetadata.createNoRemote(BRANDING_BOOKMARK_ICON_PATH, "userdata/branding/favicon.png"),
            SettingMetadata.createNoRemote(BRANDING_LOGO_PATH, "userdata/branding/logo.png"),
            SettingMetadata.createNoRemote(BRANDING_BG_PATH, "userdata/branding/background.jpg"),
            SettingMetadata.createNoRemote(BRANDING_FOOTER_LOGO_PATH, "userdata/branding/footer-logo.png"),
            SettingMetadata.createNoRemote(BRANDING_TENANT_LOGO_PATH, "userdata/branding/tenant-logo.png"),
            SettingMetadata.createNoRemote(BRANDING_PRODUCT_TITLE, null),
            SettingMetadata.createNoRemote(BRANDING_COMPANY_TITLE, null),
            SettingMetadata.createNoRemote(BRANDING_WEBSITE_URL, null),
            SettingMetadata.createNoRemote(BRANDING_CONTACT_EMAIL, null),
            SettingMetadata.createNoRemote(BRANDING_SUPPORT_EMAIL, null),
            SettingMetadata.createNoRemote(BRANDING_CONTACT_PHONE, null),

            SettingMetadata.createNoRemote(BRANDING_HEADER_FOOTER_COLOR, "17,17,17"),
            SettingMetadata.createNoRemote(BRANDING_HEADER_FOOTER_OPACITY, "0.4"),
            SettingMetadata.createNoRemote(BRANDING_MAIN_BODY_COLOR, "103,103,103"),
            SettingMetadata.createNoRemote(BRANDING_MAIN_BODY_OPACITY, "0.95"),
            SettingMetadata.createNoRemote(BRANDING_NAVIGATION_BG_COLOR, "0,29,64"),
            SettingMetadata.createNoRemote(BRANDING_NAVIGATION_ACTIVE_ITEM_BG_COLOR, "57,51,102"),
            SettingMetadata.createNoRemote(BRANDING_NAVIGATION_ACTIVE_ITEM_COLOR, "255,255,255"),
            SettingMetadata.createNoRemote(BRANDING_NAVIGATION_ACTIVE_ACCENT_BG_COLOR, "0,114,250"),
            SettingMetadata.createNoRemote(BRANDING_NAVIGATION_ITEM_COLOR, "99,132,169"),

            SettingMetadata.createWithRemote(SYSTEM_PLUGIN_FLR_OPERATION_TIMEOUT_SECONDS, 60 * 60,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_UOR_OPERATION_TIMEOUT_MINUTES, 12 * 60,
                    SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_FLR_RECOVER_RAW_FILES_TO_CUSTOM_LOCATION, false,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_INFO_SCREEN_SEEN, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createNoRemote(SYSTEM_TRANSPORTER_DEFAULT_MAX_ONBOARD_LOAD, 6),
            SettingMetadata.createNoRemote(SYSTEM_TRANSPORTER_ONBOARD_AUTO_CREATE, false),
            SettingMetadata.createNoRemote(SYSTEM_TRANSPORTER_ONBOARD_MASTER_PASSWORD, null),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_ACCEPT_ALL_TRANSPORTER_CERTIFICATE, false,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_ENFORCE_USAGE_OF_PRESHARED_KEY, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_TRUST_CERTIFICATE_EXPIRED, true, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_TRUST_CERTIFICATE_NOT_YET_VALID, true, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_LOAD_MAX_TIME_CREATED_STATE, 5, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_LOAD_PATH_COST_VARIATION_PERCENT, 10, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_LOAD_PATH_COST_VARIATION_THRESHOLD, 50, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_LOAD_PATH_COST_VARIATION_OPTION, CommonConstants.TRANSPORTER_VARIATION_MODE.PERCENTAGE, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_ALLOW_OLD, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_ALLOW_NEW, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_AGENT_INJECTION_SKIP_VC_REDIST, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createNoRemote(SYSTEM_TRANSPORTER_AGENT_INJECTION_SCRIPT_TIMEOUT_SECONDS, 0),
            SettingMetadata.createNoRemote(SYSTEM_TRANSPORTER_MIN_CONNECT_TIMEOUT_SECONDS, 0),
            SettingMetadata.createNoRemote(SYSTEM_TRANSPORTER_MIN_WRITE_TIMEOUT_SECONDS, 0),
            SettingMetadata.createNoRemote(SYSTEM_TRANSPORTER_MIN_IDLE_TIMEOUT_SECONDS, 0),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_ALLOW_DUPLICATE_UUID, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_USE_SINGLE_WITH_SAN, false, SettingMetadata.ACCESS.RW),

            SettingMetadata.createNoRemote(SYSTEM_REPOSITORY_AUTO_CREATE, false),
            SettingMetadata.createNoRemote(SYSTEM_REPOSITORY_AUTO_CREATED, false),
            SettingMetadata.createNoRemote(SYSTEM_REPOSITORY_DEFAULT_DATA_STORAGE_TYPE, BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS.toString()),
            SettingMetadata.createNoRemote(SYSTEM_REPOSITORY_DEFAULT_TYPE, BackupRepository.TYPE.LOCAL.toString()),
            SettingMetadata.createNoRemote(SYSTEM_REPOSITORY_DEFAULT_PATH, null),
            SettingMetadata.createNoRemote(SYSTEM_REPOSITORY_DEFAULT_COMPRESSION_LEVEL, Storage.COMPRESSION.FAST.toString()),
            SettingMetadata.createNoRemote(SYSTEM_REPOSITORY_DEFAULT_USE_DEDUPLICATION, Boolean.FALSE.toString()),
            SettingMetadata.createNoRemote(SYSTEM_REPOSITORY_DEFAULT_USE_ENCRYPTION, Boolean.FALSE.toString()),
            SettingMetadata.createNoRemote(SYSTEM_REPOSITORY_DEFAULT_USERNAME, null),
            SettingMetadata.createNoRemote(SYSTEM_REPOSITORY_DEFAULT_PASSWORD, null),
            SettingMetadata.createNoRemote(SYSTEM_REPOSITORY_DEFAULT_ADVANCED_MOUNT_OPTIONS, null),
            SettingMetadata.createNoRemote(SYSTEM_REPOSITORY_EC2_MIN_FREE_SPACE_RESIZE_PERCENT, 10),
            SettingMetadata.createNoRemote(SYSTEM_REPOSITORY_EC2_MAX_FREE_SPACE_RESIZE_PERCENT, 15),
            SettingMetadata.createNoRemote(SYSTEM_REPOSITORY_MIN_FREE_SPACE_PERCENT, 5),
            SettingMetadata.createNoRemote(SYSTEM_REPOSITORY_MIN_FREE_SPACE_BYTE, 5L * 1024 * 1024 * 1024),
            SettingMetadata.createNoRemote(SYSTEM_REPOSITORY_MAINTENANCE_INTERRUPT_TIMEOUT_SECONDS, 300),
            SettingMetadata.createNoRemote(SYSTEM_REPOSITORY_REFRESH_BACKUP_SIZE_CALCULATION, true),
            SettingMetadata.createWithRemote(SYSTEM_REPOSITORY_REMOVE_BACKUPS_RECOVERY_POINTS, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_REPOSITORY_REMOVE_BACKUPS_RECOVERY_POINTS_THREADS, 10, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_REPOSITORY_DISABLE_EXPIRED_SAVEPOINT_BACKGROUND_REMOVAL, false, SettingMetadata.ACCESS.RW),

            SettingMetadata.createNoRemote(SYSTEM_REPOSITORY_REFRESH_TIMEOUT_SECONDS, 30 * 60),
            SettingMetadata.createNoRemote(SYSTEM_REPOSITORY_SKIP_PERIODIC_REFRESH_ON_TRANSPORTER_BUSY_WITH_JOB, false),

            SettingMetadata.createWithRemote(SYSTEM_REPOSITORY_S3_UPLOAD_CHUNK_SIZE, 5, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_REPOSITORY_S3_DOWNLOAD_CHUNK_SIZE, 512, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_REPOSITORY_S3_USE_CA_CERTIFICATE, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_REPOSITORY_S3_MIN_RETRY_DELAY, 0, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_REPOSITORY_S3_MAX_RETRY_COUNT, 10, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_AUTOSEND_BUNDLES, true, SettingMetadata.ACCESS.RW),
            SettingMetadata.createNoRemote(SYSTEM_AUTOSEND_BUNDLES_START, null),

            SettingMetadata.createWithRemote(SYSTEM_PRODUCT_INSTALL_NOTIFIED_FOR_BUILD, null,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_PRODUCT_SKIP_UPDATE_SERVER_SSL_CERTIFICATE_VERIFICATION, false,
                    SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_PRODUCT_REGISTER_STATUS, null, SettingMetadata.ACCESS.R),

            SettingMetadata.createWithRemote(SYSTEM_PRODUCT_USAGE_STATUS, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_CANNOT_SEND_CRM_BY_SERVER, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_CANNOT_SEND_PRODUCT_USAGE_BY_SERVER, false,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createNoRemote(SYSTEM_PRODUCT_REGISTER_LAST_CRM_SENT, null),
            SettingMetadata.createNoRemote(SYSTEM_PRODUCT_USAGE_LAST_SENT_TIME, null),
            SettingMetadata.createNoRemote(SYSTEM_PRODUCT_USAGE_BEFORE_LICENSE_EXPIRE_SENT, false),
            SettingMetadata.createWithRemote(SYSTEM_PRODUCT_USAGE_ENABLE_DATA_COLLECTION, true,
                    SettingMetadata.ACCESS.RW),

            SettingMetadata.createNoRemote(SYSTEM_PRODUCT_USAGE_AUTO_UPDATE_RUN_COUNT, 0),
            SettingMetadata.createNoRemote(SYSTEM_PRODUCT_USAGE_LIVE_CHAT_STARTED_COUNT, 0),
            SettingMetadata.createNoRemote(SYSTEM_PRODUCT_USAGE_SELF_BACKUP_RUN_COUNT, 0),
            SettingMetadata.createNoRemote(SYSTEM_PRODUCT_USAGE_JOB_CREATED_FROM_CALENDAR_COUNT, 0),
            SettingMetadata.createNoRemote(SYSTEM_PRODUCT_USAGE_GLOBAL_SEARCH_RUN_COUNT, 0),
            SettingMetadata.createNoRemote(SYSTEM_PRODUCT_USAGE_API_CALLED_BY_USER_COUNT, 0),
            SettingMetadata.createNoRemote(SYSTEM_PRODUCT_USAGE_LOCAL_USER_CREATED_COUNT, 0),
            SettingMetadata.createNoRemote(SYSTEM_PRODUCT_USAGE_CUSTOM_ROLE_CREATED_COUNT, 0),
            SettingMetadata.createNoRemote(SYSTEM_PRODUCT_USAGE_BRAND_CONFIGURATION_UPDATED_COUNT, 0),
            SettingMetadata.createNoRemote(SYSTEM_PRODUCT_USAGE_LAST_RESET_COUNTER_TIME, 0),

            SettingMetadata.createWithRemote(SYSTEM_SEND_SUPPORT_BUNDLES_SCHEDULE, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_SEND_SUPPORT_BUNDLES_CONTACT_EMAIL, null,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_SEND_SUPPORT_BUNDLES_INCLUDE_ALL_TENANT_LOGS, false,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_SEND_SUPPORT_BUNDLES_INCLUDE_MAIN_DATABASE, false,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_SEND_SUPPORT_BUNDLES_INCLUDE_TENANT_DATABASES, false,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_PRODUCT_QUALIFIED_LEAD_ENABLE, true, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_BANDWIDTH_THROTTLING_FREQUENCY, 30, SettingMetadata.ACCESS.RW),

            SettingMetadata.createNoRemote(SYSTEM_AUTH_AD_INTEGRATION_ENABLED, false),
            SettingMetadata.createNoRemote(SYSTEM_AUTH_AD_INTEGRATION_DOMAIN_NAME, null),
            SettingMetadata.createNoRemote(SYSTEM_AUTH_AD_INTEGRATION_PREFERRED_DC, null),
            SettingMetadata.createNoRemote(SYSTEM_AUTH_AD_INTEGRATION_ADMIN_GROUPS, null),
            SettingMetadata.createNoRemote(SYSTEM_AUTH_AD_INTEGRATION_GUEST_GROUPS, null),
            SettingMetadata.createWithRemote(SYSTEM_AUTH_AD_INTEGRATION_FOLLOW_REFERRALS, "follow",
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_AUTH_AD_INTEGRATION_CONNECT_TIMEOUT, 2 * 1000,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_AUTH_AD_INTEGRATION_READ_TIMEOUT, 10 * 1000,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_AUTH_AD_INTEGRATION_RESOLVE_NESTED_GROUPS, false,
                    SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_SELF_BACKUP_UPDATE_MESSAGE, null, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_LIVE_CHAT_ENABLE, true, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_LOGGING_MAX_INDEX, 0, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_AUTO_UPDATE_SCHEDULE_DATETIME, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_AUTO_UPDATE_SCHEDULE_TIMEZONE, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_AUTO_UPDATE_SCHEDULE_INITIATED_USER_EMAIL, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_AUTO_UPDATE_STATE, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_AUTO_UPDATE_EXPECT_TO_VERSION, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_PRODUCT_UPDATE_LAST_CHECK, null, SettingMetadata.ACCESS.R),
            SettingMetadata.createWithRemote(SYSTEM_AUTO_UPDATE_CONTINUE_WHEN_SELF_BACKUP_FAILED, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_AUTO_UPDATE_SCHEDULED_NOTIFY_USERS, true, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_USE_NEW_RETENTION_FOR_NEW_BACKUP_AND_BACKUP_COPY_JOBS, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_UPDATE_FROM_VERSION_NOT_SUPPORT_SCHEDULE_RETENTION_APPROACH, false, SettingMetadata.ACCESS.RW),

            SettingMetadata.createNoRemote(SYSTEM_ACTIVE_DIRECTORY_DISCOVERY_FREQ, 3600),
            SettingMetadata.createWithRemote(SYSTEM_VMWARE_ESXI_SSH_PORT, 22, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_VMWARE_SKIP_OUTDATED_TOOLS_CHECKING, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_VMWARE_SKIP_TAG_DISCOVERY, false, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_VMWARE_API_INCOMING_REQUESTS, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_VMWARE_API_OUTGOING_REQUESTS, false, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_VMWARE_DISCOVERY_VM_DETECT_IPADDRESS_BY_DNS_SKIP, true, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_HYPERV_OPTIMIZE_QUERIES, true, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_HYPERV_DISCOVERY_HOST_THREAD_COUNT, 3, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_HYPERV_DISCOVERY_VM_THREAD_COUNT, 3, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_MS365_DISCOVERY_ROOT_OBJECTS_THREAD_COUNT, 3, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_NUTANIX_DISCOVERY_VM_THREAD_COUNT, 3, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_AWS_DISCOVERY_REGION_THREAD_COUNT, 4, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_AWS_DISCOVERY_OTHER_THREAD_COUNT, 4, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_TAPE_DISCOVERY_FREQ, 3600, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TAPE_AUTO_ERASE_EXPIRED, true, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TAPE_JOB_WAIT_FOR_TIMEOUT, 3600 * 24, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TAPE_JOB_EMAIL_WAIT_FOR_TIMEOUT, true, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_JOB_RUN_PHYSICAL_LVM_SNAPSHOT_ALLOCATION_SIZE, 1024, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_PHYSICAL_SKIP_OS_CHECKING, false, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_PHYSICAL_WORKSTATION_DETECTION_SKIP_INDICATORS, null, SettingMetadata.ACCESS.RW, PhysicalSettingRules.WORKSTATION_DETECTION_SKIP_INDICATORS),

            SettingMetadata.createWithRemote(SYSTEM_AZURE_OVERRIDE_BLOB_ENDPOINT, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_WASABI_OVERRIDE_HOSTNAME, null, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_PROXMOX_DISCOVERY_HOST_THREAD_COUNT, 3, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_PROXMOX_DISCOVERY_VM_THREAD_COUNT, 3, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_PROXMOX_JOB_ROOT_API_BEHAVIOR, CommonConstants.PROXMOX_API_BEHAVIOR.NORMAL, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_PROXMOX_ALLOW_SNAPSHOT_VOLUME_CHAIN_VMS, false, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_PROXMOX_FSFREEZE_API_TIMEOUT, 5, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_INVENTORY_ALLOW_DUPLICATED, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_INVENTORY_OPTIMIZE_DISCOVERY_TIME, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_INVENTORY_OFFICE365_SKIP_THROTTLED_ITEMS, false, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_MODERN_SETTINGS_SOURCE, CommonConstants.SETTINGS_SOURCE.CURRENT_TENANT, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_MODERN_MIN_HEAP_SIZE, 512, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_MODERN_MAX_HEAP_SIZE, 3 * 1024, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_MODERN_THREAD_STACK_SIZE, 512, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_MODERN_JOB_HANDLER_MAX_THREAD_COUNT, 10, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_MODERN_SERVICE_HANDLER_MAX_THREAD_COUNT, 10, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_MODERN_THREAD_POOL_SIZE, 1000, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_MODERN_IDLE_TIMEOUT, CommonConstants.MODERN_TRANSPORTER_IDLE_TIMEOUT, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_MODERN_ARGUMENTS, "-XX:+HeapDumpOnOutOfMemoryError", SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_JVM_RAM_REQUIREMENT, 1024l * 1024 * 1024 * 4, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_JOB_SKIP_ZERO_BYTE, true, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_SKIPPED_ITEMS_HIDE_NOTIFICATIONS, false, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_O365_MAILBOX_API_MODE, CommonConstants.O365_MAILBOX_API_TYPE.EWS_API, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_O365_SUPPRESS_THROTTLING_EVENT, false, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_EVENT_SKIP_CREATING_EVENT_LIST, null, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_EVENTS_STORE_DAYS, 30, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_USE_WINDOWS_EVENT_INTEGRATION, false, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_EVENTS_USE_SYSLOG_INTEGRATION, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SYSLOG_HOST, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SYSLOG_PORT, 514, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SYSLOG_TRANSPORT, SyslogIntegrationConstants.TRANSPORT.UDP, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SYSLOG_CONNECT_TIMEOUT, 1000, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SYSLOG_MESSAGE_FACILITY, Facility.USER.getCode(), SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SYSLOG_MESSAGE_APP_NAME, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SYSLOG_MESSAGE_HOSTNAME, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SYSLOG_MESSAGE_FORMAT, SyslogIntegrationConstants.DEFAULT_MESSAGE_FORMAT, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SYSLOG_MESSAGE_STYLE, SyslogIntegrationConstants.DEFAULT_MESSAGE_STYLE, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_EVENTS_USE_SNMP_INTEGRATION, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_HOST, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_PORT, 162, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_TRANSPORT, SnmpIntegrationConstants.TRANSPORT.UDP, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_REQUEST_TIMEOUT, 1000, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_REQUEST_RETRIES, 0, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_VERSION, SnmpIntegrationConstants.DEFAULT_VERSION, SettingMetadata.ACCESS.RW),
            SettingMetadata.createNoRemote(SYSTEM_EVENTS_SNMP_LOCAL_ENGINE_ID, null),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_SYS_NAME, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_SYS_CONTACT, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_SYS_LOCATION, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_SYS_DESCRIPTION, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_USERNAME, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createPasswordWithRemote(SYSTEM_EVENTS_SNMP_PASSWORD, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createPasswordWithRemote(SYSTEM_EVENTS_SNMP_ENCRYPTION_PASSWORD, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_COMMUNITY_STRING, "public", SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_SECURITY_LEVEL, SnmpIntegrationConstants.DEFAULT_SECURITY_LEVEL, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_AUTHENTICATION_PROTOCOL, SnmpIntegrationConstants.DEFAULT_AUTHENTICATION_PROTOCOL, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_PRIVACY_PROTOCOL, SnmpIntegrationConstants.DEFAULT_PRIVACY_PROTOCOL, SettingMetadata.ACCESS.RW),

            SettingMetadata.createNoRemote(SYSTEM_DATA_CONSISTENCY_CHECK_FINISHED, false),
            SettingMetadata.createWithRemote(SYSTEM_EXCHANGE_ENABLE_DIRECT_RECOVERY, false, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_OLR_DSAMAIN_MOUNT_PORT, 5_000, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_MSP_CONSOLE_LISTENING_PORT, 6702, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_STANDALONE_CONNECT_MSP_CONNECTED, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_MONITORING_AUTO_REMOVE_INACCESSIBLE_ITEM, false, SettingMetadata.ACCESS.RW),

            SettingMetadata.createNoRemote(SYSTEM_PRODUCT_ALIVE, null),
            SettingMetadata.createNoRemote(SYSTEM_DATABASE_PERFORMANCE_CAPABILITY_CHECKED, null),
            SettingMetadata.createNoRemote(SYSTEM_DATABASE_SIZE_CAPABILITY_CHECKED, null),
            SettingMetadata.createWithRemote(SYSTEM_TIME_CHANGED, false, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_VOLATILE_OBJECT_PROCESSING_TYPE, CommonConstants.VO_PROCESSING_TYPE.DEFAULT.name(), SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_VOLATILE_OBJECT_RETRY_COUNT, 7, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_VOLATILE_OBJECT_RETRY_INTERVAL, 60, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_VOLATILE_OBJECT_EXPONENTIAL_RETRY_INTERVAL_FACTOR, 2, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_VISUAL_NOTIFICATION_SERVICE_DISABLE, false, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_MONITORING_SERVICE_DISABLE, false, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_JOB_TEMPORARY_SNAPSHOTS_MAX_LIMIT, 10, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_TEMPORARY_SNAPSHOTS_EXIST_BEHAVIOR, CommonConstants.SNAPSHOTS_EXIST_BEHAVIOR.CLEAN_UP, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_VMWARE_API_TASK_CLIENT_TIMEOUT, 150, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_PROXMOX_FSFREEZE_API_TIMEOUT, 5, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(USER_USING_AWS_KEY_MANAGEMENT_SERVICE, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(KMS_AWS_ACCOUNT_ID, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(KMS_REGION_ID, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(KMS_KEY, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(IGNORE_ENCRYPTION_WARNING, false, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_MT_DATA_COLLECT_EVERY_MINUTES_CONFIG, 1,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_MT_DATA_COLLECT_MAX_THREAD_CONFIG, 10,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_MT_DATA_INSERT_TENANT_EVENT_BATCH_SIZE_CONFIG, 1000,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_MT_DATA_COLLECT_REMOTE_MAX_WAIT_TIME_CONFIG, 1,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_MT_DATA_COLLECT_EVENT_EVERY_TURN_LIMIT_CONFIG, 1_000,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_MT_DATA_COLLECT_EVENT_LIMIT_CONFIG, 10_000,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_MT_DATA_COLLECT_EVENT_FIRST_TIME_LIMIT_CONFIG, 100,
                    SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_VMWARE_API_TASK_CLIENT_TIMEOUT, 150, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_PROXMOX_FSFREEZE_API_TIMEOUT, 5, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_ALLOW_CONNECTIONS_ONLY_FROM_IPS, false, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_PRODUCT_QUEUE_SSL_CERTIFICATE_TYPE, CommonConstants.QUEUE_CERTIFICATE_TYPE.SELF_SIGNED, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_ACTIVE_DIRECT_CONNECT_LISTENING_PORT, 4442, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_DISABLE_ACTION_CONFIG, null, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(UI_HIDDEN_FEATURES, null, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_DEBUG_CONFIG, 100, SettingMetadata.ACCESS.RW));

    /**
     * Built by an anonymous HashMap subclass whose instance initializer runs when this static
     * field is set; it depends on defaultSettings already holding its list, which textual order
     * ensures.
     */
    public static Map<String, SettingMetadata> defaultSettingsMap = new HashMap<String, SettingMetadata>() {
        {
            // Iterates in list order, so a name listed more than once, such as
            // SYSTEM_PROXMOX_FSFREEZE_API_TIMEOUT three times, ends up mapped to the last
            // SettingMetadata put.
            for (SettingMetadata sm : SettingsConstants.defaultSettings) {
                // Keys on getName(), so lookups must use the exact string the entry was created
                // with; the value is the list's own object, not a copy.
                put(sm.getName(), sm);
            }
        }
    };

    // we may have many different experts only settings for each subsystem
    public static List<SettingMetadata> defaultExpertSettings = CollectionUtils.arl(
            SettingMetadata.createWithRemote(SYSTEM_EMAIL_SMTP_LOCAL_HOST_MODE, CommonConstants.SMTP_LOCAL_HOST_MODE.DEFAULT,
                    ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EMAIL_SMTP_LOCAL_HOST_NAME, null, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EMAIL_SMTP_TLS_VERSION, CommonConstants.SMTP_TLS_VERSION.DEFAULT,
                    ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EMAIL_NOTIFICATIONS_SKIP_EVENT_LIST, null,
                    ACCESS.RW),

            SettingMetadata.createWithRemote(HTTP_MAX_UPLOAD_SIZE, 1024 * 1024 * 1024, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_PRODUCT_FREE_MEMORY_THRESHOLD, 0.1f, ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_PQL_CUSTOM_FILE_NAME, null, ACCESS.RW),
            SettingMetadata.createWithRemote("system.update.check.url", null, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_PQL_CACHE_TTL_HOURS, 8, ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_BANDWIDTH_THROTTLING_FREQUENCY, 30, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_VMWARE_ESXI_SSH_PORT, 22, ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_HYPERV_OPTIMIZE_QUERIES, true, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_HYPERV_DISCOVERY_HOST_THREAD_COUNT, 3, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_HYPERV_DISCOVERY_VM_THREAD_COUNT, 3, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_NUTANIX_DISCOVERY_VM_THREAD_COUNT, 3, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_AWS_DISCOVERY_REGION_THREAD_COUNT, 4, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_AWS_DISCOVERY_OTHER_THREAD_COUNT, 4, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_PROXMOX_DISCOVERY_HOST_THREAD_COUNT, 3, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_PROXMOX_DISCOVERY_VM_THREAD_COUNT, 3, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_PROXMOX_FSFREEZE_API_TIMEOUT, 5, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_VMWARE_SKIP_TAG_DISCOVERY, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_INVENTORY_ALLOW_DUPLICATED, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_INVENTORY_OPTIMIZE_DISCOVERY_TIME, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_INVENTORY_OFFICE365_SKIP_THROTTLED_ITEMS, false,
                    SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_PHYSICAL_SKIP_OS_CHECKING, false, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_PHYSICAL_WORKSTATION_DETECTION_SKIP_INDICATORS, null,
                    SettingMetadata.ACCESS.RW, PhysicalSettingRules.WORKSTATION_DETECTION_SKIP_INDICATORS),
            SettingMetadata.createWithRemote(SYSTEM_AZURE_OVERRIDE_BLOB_ENDPOINT, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_WASABI_OVERRIDE_HOSTNAME, null, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_VMWARE_API_INCOMING_REQUESTS, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_VMWARE_API_OUTGOING_REQUESTS, false, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_VMWARE_DISCOVERY_VM_DETECT_IPADDRESS_BY_DNS_SKIP, true, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_MS365_DISCOVERY_ROOT_OBJECTS_THREAD_COUNT, 3, SettingMetadata.ACCESS.RW),

            // Auth CONFIG
            SettingMetadata.createWithRemote(SYSTEM_AUTH_USE_LOCKOUT, true, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_AUTH_MAX_LOGIN_ATTEMPT_COUNT, 5, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_AUTH_LOGIN_HISTORY_PERIOD, 5, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_AUTH_LOCKOUT_TIMEOUT, 15, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_AUTH_AD_INTEGRATION_FOLLOW_REFERRALS, "follow",
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_AUTH_AD_INTEGRATION_CONNECT_TIMEOUT, 2 * 1000,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_AUTH_AD_INTEGRATION_READ_TIMEOUT, 10 * 1000,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_AUTH_AD_INTEGRATION_RESOLVE_NESTED_GROUPS, false,
                    SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_DELETED_USERS_GROUPS_REMOVE_FREQ, 24 * 60 * 60,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_AUTH_MAX_LOGIN_2FA_ATTEMPT_COUNT, 5, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_AUTH_LOCKOUT_2FA_TIMEOUT, 15, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_JOB_POOL_QUEUE_LENGTH, 20, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_POOL_THREAD_MIN, 30, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_POOL_THREAD_MAX, 200, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_RUN_TEST_TREAT_IMMUTABLE_DAYS_AS_MINUTES, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_RUN_TEST_TREAT_KEEP_BACKUP_DAYS_AS_MINUTES, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_RESOLVE_HOST_HOSTNAME_ON_TRANSPORTER, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_RESOLVE_TRANSPORTER_HOSTNAME_ON_TRANSPORTER, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_BANDWIDTH_THROTTLING_SOURCE, true, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_BANDWIDTH_THROTTLING_TARGET, true, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_BANDWIDTH_THROTTLING_NETWORK, true, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_VMWARE_SKIP_OUTDATED_TOOLS_CHECKING, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EXCHANGE_ENABLE_DIRECT_RECOVERY, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_SKIP_MANUAL_TRANSPORTER_DATA_PATH_VALIDATION, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_MAP_NEW_SOURCE_ITEM_SCOPE, CommonConstants.MAP_NEW_SOURCE_ITEM_SCOPE.DEFAULT_LOCATION, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_ICT_SKIP_NEW_DISK, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_ICT_SKIP_NEW_SOURCE_ITEM, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_REPLICA_VM_SUFFIX, "-replica", SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_RECOVERED_VM_SUFFIX, "-recovered", SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_FORCE_NORMAL_SNAPSHOT_ON_QUIESCED_FAILURE, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_BANDWIDTH_THROTTLING_TARGET, true, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_HIDE_MESSAGE_SWITCH_SCHEDULER, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_BLOCK_SIZE, CommonConstants.DEFAULT_BLOCK_SIZE, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_DEFAULT_RETENTION_APPROACH, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_RUN_SKIP_INFRASTRUCTURE_REFRESH, false, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_PROXMOX_JOB_ROOT_API_BEHAVIOR, CommonConstants.PROXMOX_API_BEHAVIOR.NORMAL, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_PROXMOX_ALLOW_SNAPSHOT_VOLUME_CHAIN_VMS, false, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_OLR_DSAMAIN_MOUNT_PORT, 5_000, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_MSP_CONSOLE_LISTENING_PORT, 6702, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_STANDALONE_CONNECT_MSP_CONNECTED, false, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_METADATA_DISABLE_EC2_INSTANCE_ID_UPDATE, false, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_TASK_POOL_THREAD_MIN, 30, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TASK_POOL_THREAD_MAX, 200, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TASK_POOL_QUEUE_LENGTH, 20, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_REPOSITORY_EC2_MIN_FREE_SPACE_RESIZE_PERCENT, 10, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_REPOSITORY_EC2_MAX_FREE_SPACE_RESIZE_PERCENT, 15, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_REPOSITORY_MIN_FREE_SPACE_PERCENT, 5, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_REPOSITORY_MIN_FREE_SPACE_BYTE, 5L * 1024 * 1024 * 1024, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_REPOSITORY_MAINTENANCE_INTERRUPT_TIMEOUT_SECONDS, 300, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_REPOSITORY_REFRESH_BACKUP_SIZE_CALCULATION, true, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_REPOSITORY_REMOVE_BACKUPS_RECOVERY_POINTS, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_REPOSITORY_REMOVE_BACKUPS_RECOVERY_POINTS_THREADS, 10, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_REPOSITORY_DISABLE_EXPIRED_SAVEPOINT_BACKGROUND_REMOVAL, false, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_PRODUCT_MIN_FREE_SPACE_BYTE, 4L * 1024 * 1024 * 1024, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_PRODUCT_MIN_FREE_SPACE_ENFORCE, true, SettingMetadata.ACCESS.RW),

            // in seconds
            SettingMetadata.createWithRemote(SYSTEM_REPOSITORY_REFRESH_TIMEOUT_SECONDS, 30 * 60, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_REPOSITORY_SKIP_PERIODIC_REFRESH_ON_TRANSPORTER_BUSY_WITH_JOB, false, SettingMetadata.ACCESS.RW),

            // restrict upload download size
            SettingMetadata.createWithRemote(SYSTEM_REPOSITORY_S3_UPLOAD_CHUNK_SIZE, 5, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_REPOSITORY_S3_DOWNLOAD_CHUNK_SIZE, 512, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_REPOSITORY_S3_USE_CA_CERTIFICATE, false, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_REPOSITORY_S3_MIN_RETRY_DELAY, 0, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_REPOSITORY_S3_MAX_RETRY_COUNT, 10, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_PRODUCT_SKIP_UPDATE_SERVER_SSL_CERTIFICATE_VERIFICATION, false,
                    SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_PRODUCT_USAGE_ENABLE_DATA_COLLECTION, true,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_PRODUCT_USAGE_STATUS, null, SettingMetadata.ACCESS.RW),

            // self backup
            SettingMetadata.createWithRemote(SYSTEM_DATABASE_SCHEDULED_BACKUP_MAX_COUNT, 7, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_DATABASE_SCHEDULED_BACKUP_PATH, "userdata",
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_DATABASE_H2_MASTER_CACHE_SIZE, 0, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_DATABASE_H2_TENANT_CACHE_SIZE, 0, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_LOGGING_MAX_INDEX, 0, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_DEBUG_MODE_ENABLED, false, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_DEBUG_MODE_ENABLED_RESET_IN, 0, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_DEBUG_MODE_LOG_PASSWORDS, false, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_DEBUG_MODE_LOG_API_REQUESTS, false, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_DEBUG_MODE_LOG_SOCKET_REQUESTS, false, ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_LOAD_MAX_TIME_CREATED_STATE, 5,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_LOAD_PATH_COST_VARIATION_PERCENT, 10,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_LOAD_PATH_COST_VARIATION_THRESHOLD, 50,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_LOAD_PATH_COST_VARIATION_OPTION,
                    CommonConstants.TRANSPORTER_VARIATION_MODE.PERCENTAGE, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_ALLOW_OLD, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_ALLOW_NEW, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_AGENT_INJECTION_SKIP_VC_REDIST, false,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_AGENT_INJECTION_SCRIPT_TIMEOUT_SECONDS, 0,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_MIN_CONNECT_TIMEOUT_SECONDS, 0,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_MIN_WRITE_TIMEOUT_SECONDS, 0,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_MIN_IDLE_TIMEOUT_SECONDS, 0,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_ALLOW_DUPLICATE_UUID, false,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_USE_SINGLE_WITH_SAN, false,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_PLUGIN_FLR_OPERATION_TIMEOUT_SECONDS, 60 * 60,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_UOR_OPERATION_TIMEOUT_MINUTES, 12 * 60,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_FLR_RECOVER_RAW_FILES_TO_CUSTOM_LOCATION, false,
                    SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_MODERN_SETTINGS_SOURCE,
                    CommonConstants.SETTINGS_SOURCE.CURRENT_TENANT, SettingMetadata.ACCESS.RW),

            // max heap size, max threads, thread stack size
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_MODERN_MIN_HEAP_SIZE, 512, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_MODERN_MAX_HEAP_SIZE, 3 * 1024,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_MODERN_THREAD_STACK_SIZE, 512,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_MODERN_JOB_HANDLER_MAX_THREAD_COUNT, 10,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_MODERN_SERVICE_HANDLER_MAX_THREAD_COUNT, 10,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_MODERN_THREAD_POOL_SIZE, 1000,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_MODERN_IDLE_TIMEOUT,
                    CommonConstants.MODERN_TRANSPORTER_IDLE_TIMEOUT, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_MODERN_ARGUMENTS, "-XX:+HeapDumpOnOutOfMemoryError",
                    SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_TRANSPORTER_JVM_RAM_REQUIREMENT, 1024l * 1024 * 1024 * 4,
                    SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_JOB_SKIP_ZERO_BYTE, true, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_JOB_SKIPPED_ITEMS_HIDE_NOTIFICATIONS, false,
                    SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_O365_MAILBOX_API_MODE,
                    CommonConstants.O365_MAILBOX_API_TYPE.EWS_API, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_O365_SUPPRESS_THROTTLING_EVENT, false,
                    SettingMetadata.ACCESS.RW),

            // Integration settings
            SettingMetadata.createWithRemote(SYSTEM_EVENT_SKIP_CREATING_EVENT_LIST, null,
                    SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_EVENTS_USE_WINDOWS_EVENT_INTEGRATION, false,
                    SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_EVENTS_USE_SYSLOG_INTEGRATION, false,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SYSLOG_HOST, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SYSLOG_PORT, 514, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SYSLOG_TRANSPORT, SyslogIntegrationConstants.TRANSPORT.UDP,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SYSLOG_CONNECT_TIMEOUT, 1000,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SYSLOG_MESSAGE_FACILITY, Facility.USER.getCode(),
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SYSLOG_MESSAGE_APP_NAME, null,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SYSLOG_MESSAGE_HOSTNAME, null,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SYSLOG_MESSAGE_FORMAT,
                    SyslogIntegrationConstants.DEFAULT_MESSAGE_FORMAT, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SYSLOG_MESSAGE_STYLE,
                    SyslogIntegrationConstants.DEFAULT_MESSAGE_STYLE, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_EVENTS_USE_SNMP_INTEGRATION, false,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_HOST, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_PORT, 162, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_TRANSPORT, SnmpIntegrationConstants.TRANSPORT.UDP,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_REQUEST_TIMEOUT, 1000,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_REQUEST_RETRIES, 0,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_VERSION, SnmpIntegrationConstants.DEFAULT_VERSION,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_SYS_NAME, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_SYS_CONTACT, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_SYS_LOCATION, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_SYS_DESCRIPTION, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_USERNAME, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createPasswordWithRemote(SYSTEM_EVENTS_SNMP_PASSWORD, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createPasswordWithRemote(SYSTEM_EVENTS_SNMP_ENCRYPTION_PASSWORD, null,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_COMMUNITY_STRING, "public", SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_SECURITY_LEVEL, SnmpIntegrationConstants.DEFAULT_SECURITY_LEVEL, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_AUTHENTICATION_PROTOCOL, SnmpIntegrationConstants.DEFAULT_AUTHENTICATION_PROTOCOL, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_EVENTS_SNMP_PRIVACY_PROTOCOL, SnmpIntegrationConstants.DEFAULT_PRIVACY_PROTOCOL, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_VOLATILE_OBJECT_PROCESSING_TYPE, CommonConstants.VO_PROCESSING_TYPE.DEFAULT, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_VOLATILE_OBJECT_RETRY_COUNT, 7, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_VOLATILE_OBJECT_RETRY_INTERVAL, 60, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_VOLATILE_OBJECT_EXPONENTIAL_RETRY_INTERVAL_FACTOR, 2, SettingMetadata.ACCESS.RW),

            // Visual notifications service
            SettingMetadata.createWithRemote(SYSTEM_VISUAL_NOTIFICATION_SERVICE_DISABLE, false, SettingMetadata.ACCESS.RW),
            // Monitoring Service
            SettingMetadata.createWithRemote(SYSTEM_MONITORING_SERVICE_DISABLE, false, SettingMetadata.ACCESS.RW),

            // Temporary snapshots
            SettingMetadata.createWithRemote(SYSTEM_JOB_TEMPORARY_SNAPSHOTS_MAX_LIMIT, 10, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_JOB_TEMPORARY_SNAPSHOTS_EXIST_BEHAVIOR,
                    CommonConstants.SNAPSHOTS_EXIST_BEHAVIOR.CLEAN_UP, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_VMWARE_API_TASK_CLIENT_TIMEOUT, 150, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_PROXMOX_FSFREEZE_API_TIMEOUT, 5, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_MT_DATA_COLLECT_EVERY_MINUTES_CONFIG, 1,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_MT_DATA_COLLECT_MAX_THREAD_CONFIG, 10,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_MT_DATA_INSERT_TENANT_EVENT_BATCH_SIZE_CONFIG, 1000,
                    SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_VMWARE_API_TASK_CLIENT_TIMEOUT, 150, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_PROXMOX_FSFREEZE_API_TIMEOUT, 5, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_ALLOW_CONNECTIONS_ONLY_FROM_IPS, false, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_PRODUCT_QUEUE_SSL_CERTIFICATE_TYPE, CommonConstants.QUEUE_CERTIFICATE_TYPE.SELF_SIGNED, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_ACTIVE_DIRECT_CONNECT_LISTENING_PORT, 4442, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_MT_DATA_COLLECT_REMOTE_MAX_WAIT_TIME_CONFIG, 1,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_MT_DATA_COLLECT_EVENT_EVERY_TURN_LIMIT_CONFIG, 1_000,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_MT_DATA_COLLECT_EVENT_LIMIT_CONFIG, 10_000,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(SYSTEM_MT_DATA_COLLECT_EVENT_FIRST_TIME_LIMIT_CONFIG, 100,
                    SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_DISABLE_ACTION_CONFIG, null, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(UI_HIDDEN_FEATURES, null, ACCESS.RW),

            SettingMetadata.createWithRemote(SYSTEM_DEBUG_CONFIG, 100, SettingMetadata.ACCESS.RW));

    /**
     * Kept apart from defaultSettingsMap: a key in both, such as SYSTEM_TASK_POOL_THREAD_MIN, maps
     * to a createNoRemote entry there and to a createWithRemote RW entry here.
     */
    public static Map<String, SettingMetadata> defaultExpertSettingsMap = new HashMap<String, SettingMetadata>() {
        {
            // Same last-put rule as the main map; this list also holds the literal key
            // system.update.check.url, which has no constant in this class and no main-list entry.
            for (SettingMetadata sm : SettingsConstants.defaultExpertSettings) {
                // Stores the list element itself under its name, replacing any earlier entry with
                // that name.
                put(sm.getName(), sm);
            }
        }
    };

    // all ui configs + seen configs
    public static List<SettingMetadata> defaultUserSettings = CollectionUtils.arl(
            SettingMetadata.createWithRemote(USER_UI_JOB_INFO_PORTLET_ALARMS_IS_COLLAPSED, false,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(USER_UI_SB_CONTACT_EMAIL, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(USER_UI_SB_INCLUDE_TENANT_LOGS, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(USER_UI_SB_INCLUDE_TENANT_DATABASES, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(USER_UI_SB_INCLUDE_MAIN_DATABASE, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(USER_UI_SB_INCLUDE_REPOSITORY_METADATA, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(USER_MT_INFO_SCREEN_SEEN, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(USER_MT_TENANT_WIZARD_INFO_INVENTORY_STEP_SEEN, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(USER_MT_TENANT_WIZARD_INFO_TRANSPORTER_STEP_SEEN, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(USER_MT_TENANT_WIZARD_INFO_REPOSITORY_STEP_SEEN, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(USER_MT_TENANT_WIZARD_INFO_USER_STEP_SEEN, false, SettingMetadata.ACCESS.RW),

            SettingMetadata.createNoRemote(USER_AUTH_SEC_STRING_DATE, null),
            SettingMetadata.createNoRemote(USER_AUTH_SEC_STRING_VALUE, null),

            SettingMetadata.createWithRemote(USER_TRANSPORTER_INFO_SCREEN_SEEN, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(USER_FREE_LICENSE_MESSAGE_SEEN, false, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(USER_SELF_BACKUP_UPDATE_MESSAGE_SEEN, false, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(USER_SELF_FULL_BACKUP_FOR_GROUP_MAILBOX_AFTER_SWITCH_TO_EWS_API, true, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(USER_SELF_EWS_API_DEPRECATION_DISMISSED, false, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(USER_PRODUCT_UPDATE_SKIP_TO_BUILD, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(USER_PRODUCT_UPDATE_SEEN_UPDATE_BUILD, null, SettingMetadata.ACCESS.RW),

            // last saved column configs per user
            SettingMetadata.createWithRemote(USER_USER_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(USER_ROLE_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(USER_AD_GROUP_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(USER_AD_DOMAINS_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(BANDWIDTH_THROTTLING_RULE_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(EVENTS_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(OVERVIEW_EVENTS_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(JOB_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(INFRASTRUCTURE_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(FILE_FOLDER_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(INVENTORIES_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(TRANSPORTER_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(TRANSPORTER_POOL_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(REPOSITORIES_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(FEDERATED_REPOSITORIES_MEMBER_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(TAPE_DEVICE_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(TAPE_CARTRIDGE_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(TAPE_BACKUP_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(REPOSITORIES_DETAIL_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(BACKUP_OBJECT_DETAIL_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(TAPE_BACKUP_DETAIL_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(MONITORING_ALERT_HISTORY_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(MONITORING_ALERT_TEMPLATE_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(MONITORING_REPORT_OVERVIEW_TABLE_CONFIG, null, SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(MONITORING_REPORT_VCENTER_SERVER_TABLE_CONFIG, null,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(MONITORING_REPORT_HOST_ALLOCATION_TABLE_CONFIG, null,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(MONITORING_REPORT_DATASTORE_TABLE_CONFIG, null,
                    SettingMetadata.ACCESS.RW),
            SettingMetadata.createWithRemote(MONITORING_REPORT_PROTECTION_HOST_ALLOCATION_TABLE_CONFIG, null,
                    SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(USER_DATE_PICKER_CONFIG, null, SettingMetadata.ACCESS.RW),

            SettingMetadata.createWithRemote(TENANT_EVENTS_TABLE_CONFIG, null, ACCESS.RW),
            SettingMetadata.createWithRemote(TENANT_TABLE_CONFIG, null, ACCESS.RW),
            SettingMetadata.createWithRemote(TENANT_LICENSE_TABLE_CONFIG, null, ACCESS.RW));

    /**
     * Per-user defaults get their own map, so the shared string of the two transporter info-screen
     * constants resolves independently here and in defaultSettingsMap.
     */
    public static Map<String, SettingMetadata> defaultUserSettingsMap = new HashMap<String, SettingMetadata>() {
        {
            // Runs after defaultUserSettings is initialized, by textual order; every name in the
            // user list appears once, so the map holds as many entries as the list.
            for (SettingMetadata sm : SettingsConstants.defaultUserSettings) {
                // Keys by getName() and stores the list's own SettingMetadata object.
                put(sm.getName(), sm);
            }
        }
    };
}
