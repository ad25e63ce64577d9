package com.company.product.api.services.recovery.dto;

import java.util.List;

import org.joda.time.DateTime;

/**
 * An item of a recovery session as the console lists it (a disk, partition, folder, file, mailbox,
 * mail, database, table...): its name and id in the session, its type code, size (bytes), flags and,
 * for containers listed with their content, its children. The setters return the item for chaining.
 */
public abstract class RecoverableItemDto {

    private String name;
    private String uuid;
    /**
     * The item's type code (e.g. 1 disk, 2 partition, 3 folder, 4 file, 5-14 Exchange items).
     */
    private Float type;
    private Long size;
    private float flags;
    private String parentPath;
    private boolean disabledSelection;
    private DateTime modified;
    /**
     * The partition (file system) type, for partitions.
     */
    private String pType;
    /**
     * Why the item cannot be opened (e.g. a partition that failed to mount).
     */
    private String reason;
    private List<RecoverableItemDto> children;

    public String getName() {
        return name;
    }

    public RecoverableItemDto setName(String name) {
        this.name = name;
        return this;
    }

    public String getUuid() {
        return uuid;
    }

    public RecoverableItemDto setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public Float getType() {
        return type;
    }

    public RecoverableItemDto setType(Float type) {
        this.type = type;
        return this;
    }

    public Long getSize() {
        return size;
    }

    public RecoverableItemDto setSize(Long size) {
        this.size = size;
        return this;
    }

    public float getFlags() {
        return flags;
    }

    public RecoverableItemDto setFlags(float flags) {
        this.flags = flags;
        return this;
    }

    public String getParentPath() {
        return parentPath;
    }

    public RecoverableItemDto setParentPath(String parentPath) {
        this.parentPath = parentPath;
        return this;
    }

    public boolean isDisabledSelection() {
        return disabledSelection;
    }

    public RecoverableItemDto setDisabledSelection(boolean disabledSelection) {
        this.disabledSelection = disabledSelection;
        return this;
    }

    public DateTime getModified() {
        return modified;
    }

    public RecoverableItemDto setModified(DateTime modified) {
        this.modified = modified;
        return this;
    }

    /**
     * The modification time in milliseconds since the epoch; null for unknown.
     */
    public RecoverableItemDto setModified(Long modifiedMillis) {
        this.modified = modifiedMillis == null ? null : new DateTime(modifiedMillis.longValue());
        return this;
    }

    public String getpType() {
        return pType;
    }

    public RecoverableItemDto setpType(String pType) {
        this.pType = pType;
        return this;
    }

    public String getReason() {
        return reason;
    }

    public RecoverableItemDto setReason(String reason) {
        this.reason = reason;
        return this;
    }

    public List<RecoverableItemDto> getChildren() {
        return children;
    }

    public RecoverableItemDto setChildren(List<RecoverableItemDto> children) {
        this.children = children;
        return this;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name='" + name + "', uuid='" + uuid + "', type=" + type + ", size=" + size + '}';
    }
}
