/*
 * Carries one removed source item as a basic event: its vid, its name and the reason for removal.
 * Only name is final, and none of the fields has a setter.
 */
package com.company.product.services.ict.model;

import com.company.product.services.event.core.interfaces.BasicEvent;

/**
 * Removal of a source item, together with the cause of the removal.
 */
public class RemoveSourceItemModification implements BasicEvent {
    
    public enum CAUSE {

        INACCESSIBLE_ON_HOST,
        MISSING_IN_DB,
        CONVERTED_TO_TEMPLATE,
        SOURCE_ITEM_INVALID
    }
    private final String name;
    private String vid;
    private CAUSE cause;

    /**
     * The vid comes first in the arguments, even though name is declared first among the fields,
     * so callers must not swap the two strings.
     */
    public RemoveSourceItemModification(String sourceVid, String name, CAUSE cause) {
        this.vid = sourceVid;
        this.name = name;
        this.cause = cause;
    }

    public CAUSE getCause() {
        return cause;
    }

    public String getName() {
        return name;
    }
    
    public String getVid() {
        return vid;
    }
    
    @Override
    public String toEnglishString() {
        return toString();
    }
}
