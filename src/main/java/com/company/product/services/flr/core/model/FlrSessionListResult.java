package com.company.product.services.flr.core.model;

import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.services.flr.FlrConstants;

import java.util.Arrays;

/**
 * A listing (or search result) of an item recovery session as it is cached and returned to the
 * console: the items under {@code path}, the page they are ({@code start} and {@code count}, null
 * for a whole listing) of {@code total}, and how the listing went.
 */
public class FlrSessionListResult extends Result {

    private final RestorableItem[] objects;
    private final String path;
    /**
     * Whether the session supports object-level (application item) recovery.
     */
    private final boolean olrSupport;
    /**
     * Whether the items are containers to be opened (disks, partitions, databases, application roots)
     * rather than plain files.
     */
    private final boolean containers;
    private final FlrConstants.LIST_RESULT listResult;
    private final boolean hasMore;
    private final boolean searchResult;
    private final boolean olrSearch;
    private final Integer start;
    private final Integer count;
    private final long total;

    /**
     * A listing of {@code path}.
     */
    public FlrSessionListResult(RestorableItem[] objects, String path, boolean olrSupport, boolean containers,
            FlrConstants.LIST_RESULT listResult, Integer start, Integer count, long total) {
        this(objects, path, false, olrSupport, containers, false, false, listResult, start, count, total);
    }

    /**
     * A search result under {@code path}; {@code hasMore}: the search found more than it returned,
     * {@code olrSearch}: it searched an application session.
     */
    public FlrSessionListResult(RestorableItem[] objects, String path, boolean hasMore, boolean olrSupport, boolean containers,
            boolean olrSearch, Integer start, Integer count, long total) {
        this(objects, path, hasMore, olrSupport, containers, true, olrSearch, FlrConstants.LIST_RESULT.OK, start, count, total);
    }

    private FlrSessionListResult(RestorableItem[] objects, String path, boolean hasMore, boolean olrSupport, boolean containers,
            boolean searchResult, boolean olrSearch, FlrConstants.LIST_RESULT listResult, Integer start, Integer count, long total) {
        this.objects = objects == null ? new RestorableItem[0] : objects;
        this.path = path;
        this.hasMore = hasMore;
        this.olrSupport = olrSupport;
        this.containers = containers;
        this.searchResult = searchResult;
        this.olrSearch = olrSearch;
        this.listResult = listResult;
        this.start = start;
        this.count = count;
        this.total = total;
    }

    public RestorableItem[] getObjects() {
        return objects;
    }

    public int getObjectCount() {
        return objects.length;
    }

    public String getPath() {
        return path;
    }

    public boolean isOlrSupport() {
        return olrSupport;
    }

    public boolean isContainers() {
        return containers;
    }

    public FlrConstants.LIST_RESULT getListResult() {
        return listResult;
    }

    /**
     * The outcome of the listing; the same as {@link #getListResult()}.
     */
    public FlrConstants.LIST_RESULT getResult() {
        return listResult;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public boolean isSearchResult() {
        return searchResult;
    }

    public boolean isOlrSearch() {
        return olrSearch;
    }

    public Integer getStart() {
        return start;
    }

    public Integer getCount() {
        return count;
    }

    public long getTotal() {
        return total;
    }

    @Override
    public String toString() {
        return "FlrSessionListResult{path='" + path + "', objects=" + objects.length + ", total=" + total + ", start=" + start
                + ", count=" + count + ", listResult=" + listResult + ", hasMore=" + hasMore + '}';
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof FlrSessionListResult other && Arrays.equals(objects, other.objects)
                && java.util.Objects.equals(path, other.path) && total == other.total && java.util.Objects.equals(start, other.start)
                && java.util.Objects.equals(count, other.count));
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(path, total, start, count, objects.length);
    }
}
