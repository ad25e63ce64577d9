/*
 * A field-less event registered through @EventObject as transient and silent; toEnglishString
 * returns the inherited Object.toString, the class name plus a hash code.
 */
package com.company.product.services.security.role.core.event;

import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.BasicEvent;

/**
 * A role was created
 */
@EventObject(uuid = "KUI0DIEO49F78E82017681238CIO9001", id = "role.created", isTransient = true, isSilent = true)
public class RoleCreatedEvent implements BasicEvent
{
	public String toEnglishString()
	{
		return toString();
	}
}
