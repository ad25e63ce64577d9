/*
 * Event raised when a group is placed under a new parent. A null newGroup stands for the root
 * group, whose localized label replaces the parent name in the description.
 */
package com.company.product.services.group.group.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.group.group.model.Group;

@EventObject(uuid = "2C90509E78E9A2AA0178E9A2AA410000", id = "group.moved.to", supportedSeverities = PlatformEventConstants.SEVERITY.INFO)
public class GroupMovedToEvent extends AbstractEvent {

    public GroupMovedToEvent(final Group group, final @N Group newGroup) {

        // Held as Object because the root case supplies an i18n key, not a name string.
        final Object newGroupName = (newGroup == null ? i18nKey("common.root.group") : newGroup.getName());

        setL7Title("event.group.moved.to.title");
        setL7Description("event.group.moved.to.text", group.getName(), newGroupName);
    }
}
