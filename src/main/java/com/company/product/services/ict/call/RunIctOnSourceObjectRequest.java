/*
 * Mutable request for one ICT run on a source object. It carries the parent, the reason, the
 * activity and whether parent entity state is ignored. Lombok generates the accessors, and chain =
 * true makes each setter return this, so a request can be built in one expression.
 */
package com.company.product.services.ict.call;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.ict.IctService;
import com.company.product.services.job.management.core.model.SourceObject;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class RunIctOnSourceObjectRequest {

    private SourceObject sourceObject;

    private Identifiable sourceObjectParent;

    /**
     * This is a primitive, so a request that never sets it reads as false rather than null.
     */
    private boolean ignoreParentEntityStateDuringIct;

    private IctService.REASON reason;

    private EventConstants.ACTIVITY activity;
}
