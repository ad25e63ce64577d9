package com.company.product.services.core.request;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.util.logging.core.AlerterImpl;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.logging.log4j.Level;

/**
 * Abstract request that needs to be implemented for particular changes.
 */
@Accessors(chain = true)
@Getter
@Setter
public abstract class AbstractRequest implements SupportsSkipOnLockFail {

    /**
     * Chooses how a failure is reported; requests default to ALARM.
     */
    public enum ERROR_TARGET {

        ALERT,

        ALARM;

        /**
         * Checks if we should raise an alarm. If false we should raise an alert.
         *
         * @return Checks if we should alarm.
         */
        public boolean isAlarm() {
            // Anything other than ALARM means an alert should be raised.
            return this == ALARM;
        }
    }

    /**
     * Initiator of the event.
     */
    private INITIATOR initiator = INITIATOR.SYSTEM;

    /**
     * User that initiated event.
     */
    private AccountInfo initiatorUser = BasicAccountInfo.createEvenIfEmpty();

    /**
     * Whether events are silent.
     */
    private boolean silent = false;

    /**
     * In case we should raise error or alert for failure.
     */
    private ERROR_TARGET preferredErrorTarget = ERROR_TARGET.ALARM;

    /**
     * In case request locking is enabled and a job can not aquire lock skip it.
     */
    private boolean skipOnLockFail = false;

    /**
     * Content of failure handle of the abstract request.
     *
     * @param throwable Throwable that happened.
     */
    public void failure(final Throwable throwable) {
        // The base failure only logs at ERROR level; subclasses override this to react further.
        AlerterImpl.logExceptionStatic(Level.ERROR, throwable);
    }

    /**
     * Content of success handle.
     */
    public void success() {
        // We don't do anything.
    }

    /**
     * Copy request into another abstract request.
     *
     * @param target Request into which we will copy.
     * @return Same request.
     */
    public <T extends AbstractRequest> T copyTo(final T target) {
        // Copies every base setting. A field added to this class must also be added here, or
        // copies silently keep the target's default.
        target
                .setInitiator(initiator)
                .setInitiatorUser(initiatorUser)
                .setPreferredErrorTarget(preferredErrorTarget)
                .setSilent(silent)
                .setSkipOnLockFail(skipOnLockFail);
        // Returning the same target keeps its subclass type for further chained setters.
        return target;
    }

    /**
     * Checks if initiator of the request is a schedule task.
     *
     * @return False if initiator is not schedule otherwise True.
     */
    public boolean isScheduleInitiator() {
        // The constant comes first, so a null initiator gives false instead of throwing.
        return INITIATOR.SCHEDULE.equals(initiator);
    }

    /**
     * Checks if initiator if user.
     *
     * @return True if user initiated, False otherwise.
     */
    public boolean isUserInitiator() {
        return INITIATOR.USER.equals(initiator);
    }

    /**
     * New requests start as SYSTEM unless a caller sets another initiator.
     */
    public enum INITIATOR {

        /**
         * Event is initiated by the system.
         */
        SYSTEM,

        /**
         * Event is initiated by user.
         */
        USER,

        /**
         * Event is initiated by schedule task.
         */
        SCHEDULE

    }

}
