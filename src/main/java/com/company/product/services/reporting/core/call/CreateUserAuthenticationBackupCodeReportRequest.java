/*
 * Immutable request holding a user id with a secret key, QR code and backup codes. The generated
 * toString leaves out those three values and shows only userId.
 */
package com.company.product.services.reporting.core.call;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@RequiredArgsConstructor
@ToString(exclude = {"secretKey", "qrCode", "backupCodes"})
public class CreateUserAuthenticationBackupCodeReportRequest {
    @Getter
    private final Long userId;

    @Getter
    private final String secretKey;

    @Getter
    private final String qrCode;

    @Getter
    private final String backupCodes;
}
