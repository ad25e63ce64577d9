/*
 * Defines the Oracle RMAN type identifiers, the two ways a script can be run, the commands the
 * integration issues, and the script resource name for each command. The type enum links into the
 * platform's typed-model contract through HasTypeId. The command-to-script map and the two
 * type-name sets are built once, when the class initializes.
 */
package com.company.product.hypervisors.oraclerman.constants;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.utils.CollectionUtils;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

/**
 * Type names of the Oracle RMAN integration, and the RMAN/SQL*Plus scripts it runs on a database
 * host (resources under oraclerman/, uploaded by AbstractOracleRmanExecuteScriptService).
 */
public class OracleRmanConstants {

    public enum TYPE implements HasTypeId {
        ORACLE_RMAN_DISCOVERY_ITEM("ORACLE_RMAN_DISCOVERY_ITEM"),
        ORACLE_RMAN_DATABASE_GROUP("ORACLE_RMAN_DATABASE_GROUP"),
        ORACLE_RMAN_DATABASE("ORACLE_RMAN_DATABASE"),
        ORACLE_RMAN_SAVEPOINT("ORACLE_RMAN_SAVEPOINT");

        private final String value;

        TYPE(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public Long getTypeUuid() {
            // The id is the 32-bit String.hashCode of the value widened to long, so it always lies
            // in int range. String.hashCode is fixed by the language specification, so the same
            // constant yields the same id in every JVM.
            return (long) value.hashCode();
        }

        @Override
        public String getTypeName() {
            // This returns the constant name, not the value field. Both are equal for all four
            // constants, so getTypeName, getValue and toString currently give the same string.
            return name();
        }
    }

    /** How a script is run: by RMAN (rman target /) or by SQL*Plus (sqlplus / as sysdba). */
    public enum COMMAND_TYPE {
        RMAN,
        SQLPLUS
    }

    /** The scripts the integration runs. */
    public enum COMMAND {
        GET_DATABASE_STATE,
        GET_DATABASE_INFO,
        LIST_BACKUP,
        LIST_BACKUP_CONTROLFILE,
        LIST_INCARNATION,
        CHECK_CONTROLFILE,
        BACKUP_DATABASE,
        BACKUP_ARCHIVELOG,
        DELETE_ARCHIVELOG,
        DELETE_BACKUP,
        RESTORE_CONTROLFILE,
        RESTORE_DATABASE,
        RECOVER_DATABASE,
        OPEN_RESETLOGS
    }

    /** Script resource (under oraclerman/) of each command. */
    public static final Map<COMMAND, String> COMMAND_SCRIPT_MAP;

    static {
        // EnumMap keeps entries in COMMAND declaration order. All fourteen commands get exactly
        // one entry below. A command added to the enum without a matching put here makes get
        // return null for it.
        Map<COMMAND, String> map = new EnumMap<>(COMMAND.class);
        // Two entries use a .sql resource (GET_DATABASE_INFO and CHECK_CONTROLFILE), and every
        // other entry uses .rman.
        map.put(COMMAND.GET_DATABASE_STATE, "database-state.rman");
        map.put(COMMAND.GET_DATABASE_INFO, "database-info.sql");
        map.put(COMMAND.LIST_BACKUP, "list-backup.rman");
        map.put(COMMAND.LIST_BACKUP_CONTROLFILE, "list-backup-controlfile.rman");
        map.put(COMMAND.LIST_INCARNATION, "list-incarnation.rman");
        map.put(COMMAND.CHECK_CONTROLFILE, "check-controlfile.sql");
        map.put(COMMAND.BACKUP_DATABASE, "backup-database.rman");
        map.put(COMMAND.BACKUP_ARCHIVELOG, "backup-archivelog.rman");
        map.put(COMMAND.DELETE_ARCHIVELOG, "delete-archivelog.rman");
        map.put(COMMAND.DELETE_BACKUP, "delete-backup.rman");
        map.put(COMMAND.RESTORE_CONTROLFILE, "restore-controlfile.rman");
        map.put(COMMAND.RESTORE_DATABASE, "restore-database.rman");
        map.put(COMMAND.RECOVER_DATABASE, "recover-database.rman");
        map.put(COMMAND.OPEN_RESETLOGS, "open-resetlogs.rman");
        // The map is published only through an unmodifiable view, so any put or remove on
        // COMMAND_SCRIPT_MAP throws UnsupportedOperationException. The local EnumMap is not
        // reachable from outside the block.
        COMMAND_SCRIPT_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * The set holds type-name strings, not TYPE constants, so membership checks must pass
     * getTypeName(), for example "ORACLE_RMAN_DISCOVERY_ITEM".
     */
    public static final Set<String> DISCOVERY_ITEMS = CollectionUtils.set(
            TYPE.ORACLE_RMAN_DISCOVERY_ITEM.getTypeName()
    );

    public static final Set<String> ORACLE_RMAN_DATABASES = CollectionUtils.set(
            TYPE.ORACLE_RMAN_DATABASE.getTypeName()
    );
}
