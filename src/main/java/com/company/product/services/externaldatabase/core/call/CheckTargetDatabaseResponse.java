/*
 * Four flags that describe a checked target database; each is false until set, and Lombok names
 * the accessors isExisting(), setExisting() and so on.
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
public class CheckTargetDatabaseResponse {
    private boolean isExisting;
    private boolean isEmpty;
    private boolean isCompatible;
    private boolean isUpdateCredentials;
}
