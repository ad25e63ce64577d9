/*
 * Two constructors pick the outcome: one stores the data and leaves failed false, the other stores
 * an error code and sets failed true.
 */
package com.company.product.services.rts.rts.core.call;

import com.company.product.services.rts.rts.core.model.DatabaseInfo;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Holds a DatabaseInfo, or an error when it could not be obtained.
 */
@Getter
@Setter
@Accessors(chain = true)
@EqualsAndHashCode
@ToString
public class DatabaseInfoResult {

    private DatabaseInfo databaseInfo;
    private ERROR error;
    private boolean failed;

    /**
     * A bare null argument is ambiguous between the two constructors, so callers must cast it.
     */
    public DatabaseInfoResult(DatabaseInfo databaseInfo) {
        this.databaseInfo = databaseInfo;
    }

    public DatabaseInfoResult(ERROR error) {
        this.error = error;
        this.failed = true;
    }

    public enum ERROR {
        PERMISSIONS,
        STOPPED_INSTANCE
    }
}
