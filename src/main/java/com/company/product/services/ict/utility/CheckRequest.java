/*
 * Holds the inputs for one ICT check as a mutable bean: source object and vid, parent entity,
 * reason, activity, and a flag for ignoring the parent's state.
 */
package com.company.product.services.ict.utility;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.ict.IctService;
import com.company.product.services.job.management.core.model.SourceObject;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Lombok generates getters, setters, equals, hashCode and toString; chain = true makes each setter
 * return this, as in new CheckRequest().setSourceVid(v).setActivity(a).
 */
@Data
@Accessors(chain = true)
public class CheckRequest 
{
   private SourceObject sourceObject;
   private String sourceVid;
   private Identifiable sourceObjectParent;
   private boolean ignoreParentEntityStateDuringIct;
   private IctService.REASON reason;
   private EventConstants.ACTIVITY activity;
}
