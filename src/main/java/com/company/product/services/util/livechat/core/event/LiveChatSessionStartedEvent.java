/*
 * Defines a data-free event marking that a live chat session has started, registered under the
 * uuid and id in its annotation.
 */
package com.company.product.services.util.livechat.core.event;

import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.BasicEvent;

@EventObject(uuid = "2C90498C94A77E0E0194A77E0ED90000", id = "live.chat.session.started", isTransient = true, isSilent = true)
public class LiveChatSessionStartedEvent implements BasicEvent {

    @Override
    public String toEnglishString() {
        // Nothing here overrides toString, so this yields Object's default: the class name, '@'
        // and the hash code in hex.
        return this.toString();
    }

}
