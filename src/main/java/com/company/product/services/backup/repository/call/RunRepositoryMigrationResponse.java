/*
 * Outcome of one repository migration: OK, FAILED or STOPPED, an optional reason text, a
 * localisation key for federated repositories, and flags. The flags cover retry, continuing to
 * other backups (true by default) and relation to the target repository. Responses are built by
 * the succeeded, failed and stopped factories and extended through chainable setters.
 */
package com.company.product.services.backup.repository.call;

import com.company.product.services.i18n.keys.I18nKey;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RunRepositoryMigrationResponse {
    public enum ERROR_TYPE {
        BM001, BM002, BM003, BM005, BM006,
        BM007, BM008, BM009, BM009REPO, BM012,
        BM013, BM014, BM015, BM016, BM017, BM018
    }

    /**
     * RESULT is package-private, so code in other packages tests the outcome through isSuccess,
     * isStopped and isFailed.
     */
    enum RESULT {
        OK,
        FAILED,
        STOPPED
    }

    private RESULT result;
    private String reason;
    private I18nKey federatedRepositoryReason;
    private boolean retry;
    private boolean continueToOtherBackups = true;
    private boolean relatedToTargetRepository = false;

    public static RunRepositoryMigrationResponse succeeded() {
        return new RunRepositoryMigrationResponse().setResult(RESULT.OK);
    }
    /**
     * Only a failed response takes the retry flag; succeeded and stopped leave it false.
     */
    public static RunRepositoryMigrationResponse failed(boolean retry) {
        return new RunRepositoryMigrationResponse().setResult(RESULT.FAILED).setRetry(retry);
    }
    public static RunRepositoryMigrationResponse stopped() {
        return new RunRepositoryMigrationResponse().setResult(RESULT.STOPPED);
    }

    /**
     * These checks compare against the constant, so a response with no result set answers false to
     * all three.
     */
    public boolean isSuccess() {
        return RESULT.OK.equals(getResult());
    }
    public boolean isStopped() {
        return RESULT.STOPPED.equals(getResult());
    }
    public boolean isFailed() {
        return RESULT.FAILED.equals(getResult());
    }

    @Override
    public String toString() {
        // The text leaves out federatedRepositoryReason, and it prints null for an unset reason.
        return "RunRepositoryMigrationResponse{" +
                "result=" + result +
                ", reason=" + reason +
                ", retry=" + retry +
                ", continueToOtherBackups=" + continueToOtherBackups +
                ", relatedToTargetRepository=" + relatedToTargetRepository +
                '}';
    }
}
