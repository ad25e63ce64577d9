/*
 * Update step from 11.2.0 to 11.2.1 that adds nothing to AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition(
    from = "11.2.0",
    to = "11.2.1",
    description = "Dummy."
)
public class Update_1120_to_1121 extends AbstractUpdateStep {}
