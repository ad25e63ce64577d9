/*
 * Result of a connection test: an ok flag, a reason and, on success, a product version. The
 * private constructor limits creation to fail and succeed.
 */
package com.company.product.services.externaldatabase.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@ToString
public class TestConnectionResponse {

    private boolean isOk;
    private String reason;
    /**
     * Only succeed sets this, so it stays null on failed results.
     */
    private String productVersion;

    private TestConnectionResponse() {
    }

    public static TestConnectionResponse fail(String reason) {
        return new TestConnectionResponse().setOk(false).setReason(reason);
    }

    public static TestConnectionResponse succeed(String productVersion) {
        // Success stores an empty reason instead of null.
        return new TestConnectionResponse().setOk(true).setReason("").setProductVersion(productVersion);
    }
}
