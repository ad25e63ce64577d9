/*
 * Mutable holder, with Lombok getters and chained setters, for one file-indexing search: its
 * timing, progress counters, sorted results, the running task, a scheduled check-alive job and the
 * parameters it was started with.
 */
package com.company.product.services.globalsearch.facade.filesystem.call;

import com.company.product.api.services.globalsearch.dto.filesystem.FileSystemInfoItemDto;
import com.company.product.services.globalsearch.facade.filesystem.GlobalSearchFileIndexingTask;
import com.company.product.services.globalsearch.facade.filesystem.dto.FileIndexingSearchParamDto;

import java.util.TreeSet;
import java.util.concurrent.ScheduledFuture;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class GlobalSearchFileIndexingData {

	private long updateTime;
	private long timeStartSearch;
	/**
	 * Both counters start at 100, so processed equals total until a search sets them.
	 */
	private int searchProgressFilesTotal = 100;
	private int searchProgressFilesProcessed = 100;
	/**
	 * A TreeSet with natural ordering keeps only one of any items that compare equal.
	 */
	private TreeSet<FileSystemInfoItemDto> foundItems = new TreeSet<>();
	private GlobalSearchFileIndexingTask task;
	private ScheduledFuture checkAliveJob;
	private FileIndexingSearchParamDto searchParamDto = null;

}
