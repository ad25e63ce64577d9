/*
 * Event raised when a group leaves its parent. A null oldGroup stands for the root group, so the
 * description gets the localized root label instead of a group name.
 */
package com.company.product.services.group.group.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.group.group.model.Group;

@EventObject(uuid = "2C90509E78E9A2AA0178E9A470080001", id = "group.moved.from", supportedSeverities = PlatformEventConstants.SEVERITY.INFO)
public class GroupMovedFromEvent extends AbstractEvent {

    public GroupMovedFromEvent(final Group group, final @N Group oldGroup) {
        // Typed as Object because the root case passes an i18n key rather than a plain name.
        final Object oldGroupName = (oldGroup == null ? i18nKey("common.root.group") : oldGroup.getName());

        setL7Title("event.group.moved.from.title");
        setL7Description("event.group.moved.from.text", group.getName(), oldGroupName);
    }
}
