package com.company.product.hypervisors.oraclerman.rman.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * One incarnation of a database as RMAN's LIST INCARNATION reports it.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class OracleRmanDatabaseIncarnation {

    /** Status column of LIST INCARNATION; anything else reads as UNKNOWN. */
    public enum STATUS {
        CURRENT,
        PARENT,
        ORPHAN,
        UNKNOWN
    }

    private Long incKey;
    private Long resetScn;
    private DateTime resetTime;
    private STATUS status;
}
