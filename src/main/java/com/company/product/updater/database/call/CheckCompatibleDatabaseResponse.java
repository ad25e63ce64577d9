package com.company.product.updater.database.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Whether a database can serve this product: an empty database always can; otherwise the stored
 * product version must not be newer than this build's, the stored encryption test value must
 * decrypt with this installation's key, and the stored tenancy mode must match.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class CheckCompatibleDatabaseResponse {

    public enum COMPATIBLE_TYPE {
        /** The database fits this product. */
        COMPATIBLE,
        /** The database was written by a newer product version; nothing can make it fit. */
        NONE,
        /** A single-tenant database offered to a multi-tenant product. */
        SINGLE_TO_MULTI,
        /** A multi-tenant database offered to a single-tenant product. */
        MULTI_TO_SINGLE
    }

    private boolean compatible;
    /** The product version stored in an incompatible database, when that version is the reason. */
    private String version;
    /** True when the stored encryption test value does not decrypt with the current key. */
    private boolean invalidKey;
    private COMPATIBLE_TYPE state = COMPATIBLE_TYPE.COMPATIBLE;
}
