/*
 * Holds the string identities used across the Microsoft 365 integration: owner kinds, and the TYPE
 * enum that gives each object kind a value, a numeric type id and a type name. It also holds
 * single-name sets built from those type names, for grouping items by kind.
 */
package com.company.product.hypervisors.office365.constants;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

/**
 * Type names and shared constants of the Microsoft 365 integration.
 */
public class Office365Constants {

    /**
     * Owner of a mailbox, OneDrive or site: a user or a (Microsoft 365) group.
     */
    public enum OWNER_TYPE {
        USER("User"),
        GROUP("Group");

        private final String value;

        OWNER_TYPE(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum TYPE implements HasTypeId {
        OFFICE365_DISCOVERY_ITEM("OFFICE365_DISCOVERY_ITEM"),
        OFFICE365_TYPE_GROUP("OFFICE365_TYPE_GROUP"),
        OFFICE365_EXCHANGE_MAILBOX("OFFICE365_EXCHANGE_MAILBOX"),
        OFFICE365_EXCHANGE_FOLDER("OFFICE365_EXCHANGE_FOLDER"),
        OFFICE365_ONE_DRIVE("OFFICE365_ONE_DRIVE"),
        OFFICE365_SHARE_POINT("OFFICE365_SHARE_POINT"),
        OFFICE365_TEAM("OFFICE365_TEAM"),
        OFFICE365_TEAM_CHANNEL("OFFICE365_TEAM_CHANNEL"),
        OFFICE365_GROUP("OFFICE365_GROUP"),
        OFFICE365_EXCHANGE_BACKUP_OBJECT_PHY("OFFICE365_EXCHANGE_BACKUP_OBJECT_PHY"),
        /** A licensed user, the unit that Microsoft 365 licensing counts. */
        OFFICE365_USER("OFFICE365_USER");

        private final String value;

        TYPE(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

        public String getValue() {
            return value;
        }

        /**
         * This is an overload taking a String, not an override of Object.equals.
         * TYPE.OFFICE365_TEAM.equals("OFFICE365_TEAM") is true, while comparing two constants
         * still uses identity.
         */
        public boolean equals(String val) {
            return value.equals(val);
        }

        /**
         * Matches on the value string; null when nothing matches.
         */
        public static TYPE getByValue(String t) {
            // Linear scan over all constants; a null or unknown string matches none and gives
            // null.
            for (TYPE val : TYPE.values()) {
                if (val.getValue().equals(t)) {
                    return val;
                }
            }
            return null;
        }

        @Override
        public Long getTypeUuid() {
            // The numeric id is the String.hashCode of the value widened to long, so it is the
            // same on every run and lies in the int range, negative values included.
            return (long) value.hashCode();
        }

        @Override
        public String getTypeName() {
            // Every constant's name equals its value, so getTypeName, getValue and toString all
            // return the same string.
            return name();
        }
    }

    /**
     * Each set holds exactly one type name, built through getTypeName.
     */
    public static final Set<String> DISCOVERY_ITEMS = CollectionUtils.set(
            TYPE.OFFICE365_DISCOVERY_ITEM.getTypeName()
    );

    public static final Set<String> MAILBOX_ITEMS = CollectionUtils.set(
            TYPE.OFFICE365_EXCHANGE_MAILBOX.getTypeName()
    );

    public static final Set<String> ONE_DRIVE_ITEMS = CollectionUtils.set(
            TYPE.OFFICE365_ONE_DRIVE.getTypeName()
    );

    public static final Set<String> SHARE_POINT_ITEMS = CollectionUtils.set(
            TYPE.OFFICE365_SHARE_POINT.getTypeName()
    );

    public static final Set<String> TEAM_ITEMS = CollectionUtils.set(
            TYPE.OFFICE365_TEAM.getTypeName()
    );
}
