package com.company.product.services.core.dao;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a query: the rows and the total number of matching rows (or -1 when the total was
 * not counted).
 */
public class ListResult {

	private final Long totalCount;
	@SuppressWarnings("rawtypes")
	private final List list;
	private boolean hasMore;

	@SuppressWarnings("rawtypes")
	public ListResult(long totalCount, List list) {
		this.totalCount = totalCount;
		this.list = list == null ? new ArrayList<>() : list;
		this.hasMore = totalCount > this.list.size();
	}

	@SuppressWarnings("rawtypes")
	public ListResult(long totalCount, List list, boolean hasMore) {
		this(totalCount, list);
		this.hasMore = hasMore;
	}

	public Long getTotalCount() {
		return totalCount;
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> getList() {
		return list;
	}

	public boolean isHasMore() {
		return hasMore;
	}

	@Override
	public String toString() {
		return "ListResult{totalCount=" + totalCount + ", size=" + list.size() + ", hasMore=" + hasMore + "}";
	}
}
