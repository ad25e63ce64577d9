/*
 * Signals an unreachable recovery server. recover catches it first, before its superclass, and
 * marks the response interrupted.
 */
package com.company.product.services.rts.file.recovery;

public class RecoveryServerUnreachableException extends FileRecoveryServiceException
{
    public RecoveryServerUnreachableException(String message)
    {
        super(message);
    }

    public RecoveryServerUnreachableException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
