/*
 * Holds counts of running and waiting tasks; Lombok generates getters and setters that return this
 * for chaining.
 */
package com.company.product.services.transporter.loadBalancing.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@Setter
public class TransporterLoadStatisticResponse {

    private int runningTasks;

    private int waitingTasks;
}
