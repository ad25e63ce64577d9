/*
 * Update step from 11.2.1 to 11.2.2 that adds nothing to AbstractUpdateStep.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;

@UpdateStepDefinition(
    from = "11.2.1",
    to = "11.2.2",
    description = "Dummy."
)
public class Update_1121_to_1122 extends AbstractUpdateStep {}
