/*
 * Describes one file-recovery request: the session it belongs to, the items to recover, where they
 * go, how clashes with existing files are handled, and a credential. Three nested enums fix the
 * allowed choices, and chaining setters fill the fields.
 */
package com.company.product.services.rts.rts.core.events.dto;

import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.api.services.recovery.call.FileRecoverPathObjects;

import java.util.List;

public class FileRecoveryRequestDto {


        /**
         * These enum types are nested in this class, so they are distinct from the same-named
         * enums in SqlRecoveryRequestDto even where the constants match; converting between them
         * needs an explicit mapping, for example valueOf applied to name().
         */
        public enum RECOVERY_TYPE {
            ORIGINAL, CUSTOM
        }

        public enum OVERWRITE_BEHAVIOUR {
            RENAME, SKIP, OVERWRITE
        }

        public enum LOCATION {
            LOCAL, CIFS, NFS
        }

        private String sessionUuid;
        /**
         * Paths are held as plain strings here, while pathObjects below holds structured entries;
         * both lists are stored as given, without copying.
         */
        private List<String> paths;

        private RECOVERY_TYPE recoveryType;
        private OVERWRITE_BEHAVIOUR overwriteBehaviour;
        private LOCATION location;

        private CredentialDto credentialDto;

        private String path;
        private List<FileRecoverPathObjects> pathObjects;

        public String getSessionUuid() {
            return sessionUuid;
        }

        /**
         * Each setter returns this so calls chain; none checks its argument, so null or empty
         * values pass straight through.
         */
        public FileRecoveryRequestDto setSessionUuid(String sessionUuid) {
            this.sessionUuid = sessionUuid;
            return this;
        }

        public List<String> getPaths() {
            return paths;
        }

        public FileRecoveryRequestDto setPaths(List<String> paths) {
            this.paths = paths;
            return this;
        }

        public RECOVERY_TYPE getRecoveryType() {
            return recoveryType;
        }

        public FileRecoveryRequestDto setRecoveryType(RECOVERY_TYPE recoveryType) {
            this.recoveryType = recoveryType;
            return this;
        }

        public OVERWRITE_BEHAVIOUR getOverwriteBehaviour() {
            return overwriteBehaviour;
        }

        public FileRecoveryRequestDto setOverwriteBehaviour(OVERWRITE_BEHAVIOUR overwriteBehaviour) {
            this.overwriteBehaviour = overwriteBehaviour;
            return this;
        }

        public LOCATION getLocation() {
            return location;
        }

        public FileRecoveryRequestDto setLocation(LOCATION location) {
            this.location = location;
            return this;
        }

        public CredentialDto getCredentialDto() {
            return credentialDto;
        }

        public FileRecoveryRequestDto setCredentialDto(CredentialDto credentialDto) {
            this.credentialDto = credentialDto;
            return this;
        }

        public String getPath() {
            return path;
        }

        public FileRecoveryRequestDto setPath(String path) {
            this.path = path;
            return this;
        }

        public List<FileRecoverPathObjects> getPathObjects() {
            return pathObjects;
        }

        public FileRecoveryRequestDto setPathObjects(List<FileRecoverPathObjects> pathObjects) {
            this.pathObjects = pathObjects;
            return this;
        }

        /**
         * Starts each field on a new line when printed; null fields print as the text null.
         */
        @Override
        public String toString() {
            return "FileRecoveryRequestDto{" +
					"\nsessionUuid='" + sessionUuid + '\'' +
					",\n paths=" + paths +
					",\n recoveryType=" + recoveryType +
					",\n overwriteBehaviour=" + overwriteBehaviour +
					",\n location=" + location +
					",\n credentialDto=" + credentialDto +
					",\n path='" + path + '\'' +
					'}';
        }
    }
