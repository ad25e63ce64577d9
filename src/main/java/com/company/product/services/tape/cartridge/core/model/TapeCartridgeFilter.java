/*
 * Maps tape cartridge filter keys to query field paths and turns raw filter strings into typed
 * values for those paths. Each constant carries a dotted path such as "tapeCartridge.barcode".
 * getByValue finds a constant by that path through LOOKUP_MAP, and castValue picks its conversion
 * through the same lookup. Plain fields become numbers, Joda dates or enum constants, while
 * status, contents and type text is matched against display strings and may yield a set.
 * getSortableMap gives a lowercase-to-actual path table for the sortable subset.
 */
package com.company.product.services.tape.cartridge.core.model;

import com.company.product.services.core.dao.BasicFilter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public enum TapeCartridgeFilter implements BasicFilter {

    BARCODE("tapeCartridge.barcode"),
    LABEL("tapeCartridge.label"),
    NAME("tapeCartridge.name"),
    LAST_WRITTEN("tapeCartridge.lastWritten"),
    OVER_WRITABLE_AFTER("tapeCartridge.overwritableAfter"),
    LOCATION_NAME("location.name"),
    LOCATION_ID("location.id"),
    MEDIAPOOL_NAME("mediaPool.name"),
    MEDIAPOOL_ID("mediaPool.id"),
    DEVICE_NAME("device.name"),
    DEVICE_ID("device.id"),
    SLOT_INDEX("librarySlot.index"),
    DRIVE_INDEX("libraryDrive.index"),
    STATUS("tapeCartridge.status"),
    STATUS_TEXT("tapeCartridge.status"),
    TYPE("tapeCartridge.type"),
    TYPE_TEXT("tapeCartridge.type"),
    BACKUP_NAME("bo.name"),
    CONTENTS("tapeCartridge.contents"),
    CONTENT_TEXT("tapeCartridge.contents"),
    CAPACITY("tapeCartridge.capacity"),
    FREE_SPACE("tapeCartridge.freeSpace"),
    USED_SPACE("tapeCartridge.usedSpace");

    /**
     * Filled once in the static block, then wrapped read-only. Because put overwrites, a path
     * shared by two constants resolves to the one declared later: "tapeCartridge.status" to
     * STATUS_TEXT, "tapeCartridge.type" to TYPE_TEXT and "tapeCartridge.contents" to CONTENT_TEXT.
     */
    private static Map<String, TapeCartridgeFilter> LOOKUP_MAP = new HashMap<>();

    static {
        for (TapeCartridgeFilter filter : TapeCartridgeFilter.values()) {
            LOOKUP_MAP.put(filter.getField(), filter);
        }
        LOOKUP_MAP = Collections.unmodifiableMap(LOOKUP_MAP);
    }

    /**
     * Keys are lowercased paths, so "tapecartridge.lastwritten" yields
     * "tapeCartridge.lastWritten". Collectors.toMap throws on a repeated key, so each listed
     * constant needs a distinct path.
     */
    private static final Map<String, String> SORTABLE_MAP = Collections.unmodifiableMap(Stream.of(
            TapeCartridgeFilter.NAME,
            TapeCartridgeFilter.STATUS,
            TapeCartridgeFilter.CAPACITY,
            TapeCartridgeFilter.LABEL,
            TapeCartridgeFilter.DEVICE_NAME,
            TapeCartridgeFilter.SLOT_INDEX,
            TapeCartridgeFilter.LAST_WRITTEN,
            TapeCartridgeFilter.OVER_WRITABLE_AFTER,
            TapeCartridgeFilter.MEDIAPOOL_NAME,
            TapeCartridgeFilter.LOCATION_NAME,
            TapeCartridgeFilter.CONTENTS,
            TapeCartridgeFilter.TYPE)
            .collect(Collectors.toMap(f -> f.getField().toLowerCase(), TapeCartridgeFilter::getField)));

    private String field;

    TapeCartridgeFilter(String field) {
        this.field = field;
    }

    @Override
    public String getField() {
        return field;
    }

    @Override
    public String getSubField() {
        return null;
    }

    public static TapeCartridgeFilter getByValue(String field) {
        return LOOKUP_MAP.get(field);
    }

    public static Map<String, String> getSortableMap() {
        return SORTABLE_MAP;
    }

    /**
     * Dispatches on the constant LOOKUP_MAP returns for this path, not on this constant itself.
     * Bad input propagates as NumberFormatException or IllegalArgumentException, and an unlisted
     * path returns the string unchanged.
     */
    @Override
    public Object castValue(String o) {
        if(LOOKUP_MAP.get(field) == MEDIAPOOL_ID || LOOKUP_MAP.get(field) == DEVICE_ID || LOOKUP_MAP.get(field) == LOCATION_ID) {
            return Long.parseLong(o);
        } else if(LOOKUP_MAP.get(field) == LAST_WRITTEN || LOOKUP_MAP.get(field) == OVER_WRITABLE_AFTER) {
            return DateTime.parse(o);
        } else if (LOOKUP_MAP.get(field) == STATUS) {
            return Enum.valueOf(TapeCartridge.TAPE_CARTRIDGE_STATUS.class, o);
        }  else if(LOOKUP_MAP.get(field) == STATUS_TEXT) {
            return castValueStatus(o);
        } else if(LOOKUP_MAP.get(field) == CONTENTS) {
            return Enum.valueOf(TapeCartridge.TAPE_CARTRIDGE_CONTENTS.class, o);
        } else if(LOOKUP_MAP.get(field) == CONTENT_TEXT) {
            return castValueContents(o);
        } else if(LOOKUP_MAP.get(field) == TYPE || LOOKUP_MAP.get(field) == TYPE_TEXT) {
            // An exact TapeTypes name such as "READ_ONLY" is looked up by that same name in the
            // cartridge type enum; other text falls back to substring matching.
            if(Arrays.stream(TapeTypes.values()).anyMatch(r -> r.name().equals(o))) {
                return Enum.valueOf(TapeCartridge.TAPE_CARTRIDGE_TYPE.class, o);
            } else {
                return castValueType(o);
            }
        } else if(LOOKUP_MAP.get(field) == SLOT_INDEX || LOOKUP_MAP.get(field) == DRIVE_INDEX) {
            return Integer.parseInt(o);
        } else if(LOOKUP_MAP.get(field) == CAPACITY || LOOKUP_MAP.get(field) == FREE_SPACE || LOOKUP_MAP.get(field) == USED_SPACE) {
            return Long.parseLong(o);
        } else {
            return o;
        }
    }

    /**
     * Returns the first status in declaration order whose text contains the trimmed input,
     * ignoring case, or null if none does.
     */
    private Object castValueStatus(String o) {
        for(TapeCartridge.TAPE_CARTRIDGE_STATUS s : TapeCartridge.TAPE_CARTRIDGE_STATUS.values()) {
            if(s.toString().toLowerCase().contains(o.toLowerCase().trim())) {
                return s;
            }
        }

        return null;
    }

    private Object castValueContents(String o) {
        // Splits at the first space only, so "3 incomplete backups" gives ["3", "incomplete
        // backups"].
        List<String> arrOfStr = Arrays.asList(o.trim().split(" ", 2));
        HashSet<Object> contents = new HashSet<>();
        // A leading count is kept as a string, then each part is matched against content texts.
        // For "3 backups" the set is "3" and BACKUPS, since "backup" lacks "backups". Without a
        // count the whole text is matched: "backup" picks BACKUP, BACKUPS and INCOMPLETE_BACKUPS.
        boolean firstValIsNumber = StringUtils.isNumeric(arrOfStr.get(0));
        if(firstValIsNumber) {
            contents.add(arrOfStr.get(0));
        }

        for(TapeContents c : TapeContents.values()) {
            if (firstValIsNumber) {
                boolean isMatch = arrOfStr.stream().anyMatch(s -> c.toString().toLowerCase().contains(s.toLowerCase()));
                if (isMatch) {
                    contents.add(c);
                }
            } else if(c.toString().toLowerCase().contains(o.toLowerCase().trim())) {
                contents.add(c);
            }
        }

        return contents;
    }

    /**
     * Collects every type whose text contains the input, ignoring case: "write" gives RW and
     * READ_ONLY. The set is empty if nothing matches.
     */
    private Object castValueType(String o) {
        HashSet<Object> types = new HashSet<>();
        for(TapeTypes t : TapeTypes.values()) {
            if(t.toString().toLowerCase().contains(o.toLowerCase().trim())) {
                types.add(t);
            }
        }

        return types;
    }

    /**
     * toString returns the display text that castValueType searches, while name() is what
     * castValue compares exactly.
     */
    public enum TapeTypes {
        RW("Read/Write Tape"),
        READ_ONLY("Write Protected Tape"),
        CLEANING("Cleaning Tape");

        private String value;

        TapeTypes(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * castValueContents searches these display texts through toString.
     */
    public enum TapeContents {
        EMPTY("Empty"),
        ALIEN("Third party data"),
        UNKNOWN("Unknown"),
        BACKUP("backup"),
        BACKUPS("backups"),
        UNDENTIFY("Unidentified"),
        INCOMPLETE_BACKUPS("Incomplete backup(s)"),
        MARKED_AS_FREE("Marked as free"),
        CLEANING_CARTRIDGE("Cleaning cartridge");

        private String value;

        TapeContents(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
