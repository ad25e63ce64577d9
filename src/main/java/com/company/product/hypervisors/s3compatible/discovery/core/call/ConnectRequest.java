/*
 * Holds a name and endpoint; Lombok generates getters and setters that return this for chaining.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ConnectRequest {

    private String name;
    private String endpoint;

}
