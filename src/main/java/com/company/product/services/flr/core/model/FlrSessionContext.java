package com.company.product.services.flr.core.model;

import com.company.product.api.services.credential.dto.CredentialDto;

/**
 * The context of a file-level recovery session on a backup: the backup opened through a transporter,
 * browsed, downloaded from, forwarded or exported to a share (with {@code cifsCredentials}).
 */
public class FlrSessionContext extends AbstractFlrSessionContext<FlrSessionContext> {

    /**
     * Credentials of the share an export writes to; kept only in memory.
     */
    private volatile CredentialDto cifsCredentials;

    @Override
    protected FlrSessionContext me() {
        return this;
    }

    public CredentialDto getCifsCredentials() {
        return cifsCredentials;
    }

    public FlrSessionContext setCifsCredentials(CredentialDto cifsCredentials) {
        this.cifsCredentials = cifsCredentials;
        return this;
    }
}
