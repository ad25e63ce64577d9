/*
 * Carries the outcome of an encryption check: whether something is encrypted, its encryption and
 * password states as a pair, and whether a password can be supplied. The fields are final, so
 * Lombok @Data gives getters but no setters.
 */
package com.company.product.services.savepoint.core.call;

import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;

import lombok.Data;

@Data
public class CheckEncryptionStateResponse {

    private final boolean isEncrypted;

    private final Pair<RepositoryConstants.ENCRYPTION_STATE, RepositoryConstants.ENCRYPTION_PASSWORD_STATE> encryptionState;

    private final boolean canProvidePassword;

    /**
     * Defaults to the unencrypted case: NOT_ENCRYPTED paired with NOT_APPLICABLE, and no password
     * can be provided.
     */
    public CheckEncryptionStateResponse() {
        this.isEncrypted = false;
        this.encryptionState = new ImmutablePair<>(RepositoryConstants.ENCRYPTION_STATE.NOT_ENCRYPTED, RepositoryConstants.ENCRYPTION_PASSWORD_STATE.NOT_APPLICABLE);
        this.canProvidePassword = false;
    }

    public CheckEncryptionStateResponse(boolean isEncrypted, Pair<RepositoryConstants.ENCRYPTION_STATE, RepositoryConstants.ENCRYPTION_PASSWORD_STATE> encryptionState, boolean canProvidePassword) {
        this.isEncrypted = isEncrypted;
        // The pair is kept as given, with no null check.
        this.encryptionState = encryptionState;
        this.canProvidePassword = canProvidePassword;
    }
}
