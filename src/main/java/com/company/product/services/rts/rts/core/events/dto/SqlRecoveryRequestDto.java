/*
 * Describes one SQL recovery request: the session, the items to recover and the scope of what is
 * restored, where the result goes (original, custom or an export), how name clashes are handled,
 * and whether whole databases or single tables are recovered. Export settings, a target database
 * and a custom instance sit beside these. The class only stores values, and each setter returns
 * this for chaining.
 */
package com.company.product.services.rts.rts.core.events.dto;

import com.company.product.api.services.credential.dto.CredentialDto;

import java.util.List;

public class SqlRecoveryRequestDto {

        /**
         * Chooses between the schema alone and the schema together with its data.
         */
        public enum SCOPE {
            SCHEMA, SCHEMA_DATA
        }

        /**
         * Shares a name with FileRecoveryRequestDto.LOCATION but is a different type with
         * different constants; EXPORT appears only here.
         */
        public enum LOCATION {
            ORIGINAL, CUSTOM, EXPORT
        }

        /**
         * Same constants as the file-recovery OVERWRITE_BEHAVIOUR, yet the two types are not
         * assignable to each other.
         */
        public enum OVERWRITE_BEHAVIOUR {
            RENAME, SKIP, OVERWRITE
        }

        /**
         * Export destinations are LOCAL and CIFS only, one fewer than the file-recovery LOCATION,
         * which also has NFS.
         */
        public enum EXPORT_TYPE {
            LOCAL, CIFS
        }

        public enum RECOVERY_LEVEL{
            DATABASE, TABLE
        }

        private String sessionUuid;
        private SCOPE scope;

        private List<String> paths;

        private LOCATION location;
        private OVERWRITE_BEHAVIOUR overwriteBehaviour;
        /**
         * exportType and exportPath sit beside location; nothing in this class ties them to the
         * EXPORT choice, so callers decide when they are read.
         */
        private EXPORT_TYPE exportType;

        private String exportPath;

        private CredentialDto credentialDto;
        private String targetDatabase;
        /**
         * Like targetDatabase and customInstance, this field has no default and stays null until
         * set.
         */
        private RECOVERY_LEVEL recoveryLevel;
        private String customInstance;

        public String getSessionUuid() {
            return sessionUuid;
        }

        public SqlRecoveryRequestDto setSessionUuid(String sessionUuid) {
            this.sessionUuid = sessionUuid;
            return this;
        }

        public SCOPE getScope() {
            return scope;
        }

        public SqlRecoveryRequestDto setScope(SCOPE scope) {
            this.scope = scope;
            return this;
        }

        public List<String> getPaths() {
            return paths;
        }

        /**
         * Stores the caller's list itself, so later changes to it show in getPaths.
         */
        public SqlRecoveryRequestDto setPaths(List<String> paths) {
            this.paths = paths;
            return this;
        }

        public LOCATION getLocation() {
            return location;
        }

        public SqlRecoveryRequestDto setLocation(LOCATION location) {
            this.location = location;
            return this;
        }

        public OVERWRITE_BEHAVIOUR getOverwriteBehaviour() {
            return overwriteBehaviour;
        }

        public SqlRecoveryRequestDto setOverwriteBehaviour(OVERWRITE_BEHAVIOUR overwriteBehaviour) {
            this.overwriteBehaviour = overwriteBehaviour;
            return this;
        }

        public EXPORT_TYPE getExportType() {
            return exportType;
        }

        public SqlRecoveryRequestDto setExportType(EXPORT_TYPE exportType) {
            this.exportType = exportType;
            return this;
        }

        public String getExportPath() {
            return exportPath;
        }

        public SqlRecoveryRequestDto setExportPath(String exportPath) {
            this.exportPath = exportPath;
            return this;
        }

        public CredentialDto getCredentialDto() {
            return credentialDto;
        }

        public SqlRecoveryRequestDto setCredentialDto(CredentialDto credentialDto) {
            this.credentialDto = credentialDto;
            return this;
        }

        public String getTargetDatabase() {
            return targetDatabase;
        }

        public SqlRecoveryRequestDto setTargetDatabase(String targetDatabase) {
            this.targetDatabase = targetDatabase;
            return this;
        }

        public RECOVERY_LEVEL getRecoveryLevel() {
            return recoveryLevel;
        }

        public SqlRecoveryRequestDto setRecoveryLevel(RECOVERY_LEVEL recoveryLevel) {
            this.recoveryLevel = recoveryLevel;
            return this;
        }

        public String getCustomInstance() {
            return customInstance;
        }

        public SqlRecoveryRequestDto setCustomInstance(String customInstance) {
            this.customInstance = customInstance;
            return this;
        }

        /**
         * Prints every field on its own line; string fields are quoted and null ones print as
         * null.
         */
        @Override
        public String toString() {
            return "SqlRecoveryRequestDto{" +
					"\nsessionUuid='" + sessionUuid + '\'' +
					",\n scope=" + scope +
					",\n paths=" + paths +
					",\n location=" + location +
					",\n overwriteBehaviour=" + overwriteBehaviour +
					",\n exportType=" + exportType +
					",\n exportPath='" + exportPath + '\'' +
					",\n credentialDto=" + credentialDto +
					",\n targetDatabase='" + targetDatabase + '\'' +
					",\n recoveryLevel=" + recoveryLevel +
					",\n customInstance='" + customInstance + '\'' +
					'}';
        }
    }
