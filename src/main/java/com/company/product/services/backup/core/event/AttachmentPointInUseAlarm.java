/*
 * Builds a transient, silent alarm about any inventory item: the title names the item and the
 * given type name, the caller's reason becomes the description, and the parameters are the item's
 * id and the UUID of its inventory type.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(
	uuid = "20E7952FAAAA46039DD0253416DDBE84",
	id = "services.backup.attachment.point.in.use",
	isTransient = true, 
	isSilent = true, 
	supportedSeverities = {
		PlatformEventConstants.SEVERITY.INFO, 
		PlatformEventConstants.SEVERITY.WARNING, 
		PlatformEventConstants.SEVERITY.ERROR
	}
)
public class AttachmentPointInUseAlarm extends AbstractEvent implements ParameterAware {

	private final Long lParam;
	
	private final Long rParam;

	// item must be non-null, since its name and id are read at once; reason is used as the
	// description as is.
	public AttachmentPointInUseAlarm(Identifiable item, String itemTypeName, String reason) {
		setL7Title("services.backup.attachment.point.in.use.title", item.getName(), itemTypeName);
		setL7Description(reason);
		this.lParam = item.getId();
		// Unlike the repository events, the right parameter comes from the item's own inventory
		// type, so the id pair points at whatever kind of item was passed.
		this.rParam = InventoryTypeService.getTypeInfoFromInstance(item).getType().getTypeUuid();
	}

	@Override
	public Long getLParam() {
		return lParam;
	}

	@Override
	public Long getRParam() {
		return rParam;
	}
}
