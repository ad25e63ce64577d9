/*
 * Describes one listing call: which uuid and path to list, the list mode and filter to apply, and
 * an optional window given by start and limit. The setters return this, so the request is built in
 * one chain.
 */
package com.company.product.services.flr.core.call;

import com.company.product.services.flr.FlrConstants;

public class ListPathRequest {
    private String uuid;
    private String path;
    private FlrConstants.LIST_MODE listMode;
    private FlrConstants.LIST_FILTER listFilter;
    /**
     * Boxed so both can stay null when unset; null is distinct from a start of 0 or a limit of 0.
     */
    private Integer start;
    private Integer limit;

    public FlrConstants.LIST_FILTER getListFilter() {
        return listFilter;
    }

    public ListPathRequest setListFilter(FlrConstants.LIST_FILTER listFilter) {
        this.listFilter = listFilter;
        return this;
    }

    public String getUuid() {
        return uuid;
    }

    public ListPathRequest setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getPath() {
        return path;
    }

    public ListPathRequest setPath(String path) {
        this.path = path;
        return this;
    }

    public FlrConstants.LIST_MODE getListMode() {
        return listMode;
    }

    public ListPathRequest setListMode(FlrConstants.LIST_MODE listMode) {
        this.listMode = listMode;
        return this;
    }

    public Integer getStart() {
        return start;
    }

    public ListPathRequest setStart(Integer start) {
        this.start = start;
        return this;
    }

    public Integer getLimit() {
        return limit;
    }

    public ListPathRequest setLimit(Integer limit) {
        this.limit = limit;
        return this;
    }

    /**
     * Includes all six fields, with uuid and path in single quotes. A null path prints as 'null'.
     */
    @Override
    public String toString() {
        return "ListPathRequest{" +
                "uuid='" + uuid + '\'' +
                ", path='" + path + '\'' +
                ", listMode=" + listMode +
                ", listFilter=" + listFilter +
                ", start=" + start +
                ", limit=" + limit +
                '}';
    }
}
