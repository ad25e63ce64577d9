/*
 * Holds an agent close request and a disk-mount close request; Lombok generates chained setters,
 * getters and toString.
 */
package com.company.product.services.flr.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@ToString
@Accessors(chain = true)
public class ExpandCloseContextRequest {
    private CloseContextRequest agentCloseRequest;
    private CloseContextRequest diskMountCloseRequest;
}
