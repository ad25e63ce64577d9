package com.company.product.services.savepoint.util;

/**
 * Why automatic retention kept a recovery point that its expiration date would let go: the last
 * full recovery point of a chain, one still protected (kept forever or protected until a later
 * date), one kept immutable by the repository, or one another job still uses.
 */
public enum RetentionPolicy {
    KeepOnlyFullSavePoint,
    ProtectedSavePoint,
    KeepImmutableCount,
    UsedByOtherJob
}
