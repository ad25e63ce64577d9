/*
 * Adds no fields; it carries exactly what the start-verification request does.
 */
package com.company.product.services.backup.core.call;

import lombok.Data;

@Data
public class ResumeBackupObjectVerificationRequest extends StartBackupObjectVerificationRequest {}
