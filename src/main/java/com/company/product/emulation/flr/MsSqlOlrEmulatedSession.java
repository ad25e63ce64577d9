/*
 * Emulates an online restore session for a SQL database with no real backend. Open and root
 * listings return four fixed table items, while a deeper path yields a randomly sized array of
 * empty record slots, cached per path and filter so later pages see the same total. The list
 * method slices that array using the request's start and count. Search returns 10 to 19 empty
 * slots, and download writes the optional comment and then throttled batches of repeated text
 * before closing the caller's stream.
 */
package com.company.product.emulation.flr;

import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoRequest;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoResult;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.api.plugin.features.olr.call.OlrListResult;
import com.company.product.api.plugin.features.olr.call.OlrOpenRequest;
import com.company.product.api.plugin.features.olr.call.OlrOpenResult;
import com.company.product.api.plugin.features.olr.call.OlrSearchRequest;
import com.company.product.api.plugin.features.olr.call.OlrSearchResult;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import com.company.product.api.plugin.features.olr.mssql.model.MsSqlItem;
import com.company.product.api.plugin.features.olr.mssql.model.Record;
import com.company.product.api.plugin.features.olr.mssql.model.Table;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.utils.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class MsSqlOlrEmulatedSession implements OlrSession {
	/**
	 * Exclusive upper bound for the random folder size, so a listing holds 0 to 14999 records.
	 */
	private static final int MAX_FOLDER_ITEM_COUNT = 15000;
	private static final int MAX_COLUMN_COUNT = 20;

	private static final boolean EMULATE_OPEN_HARD_FAIL = false;
	private static final boolean EMULATE_OPEN_SOFT_FAIL = false;
	private static final boolean EMULATE_SEARCH_LONG = false;
	private static final boolean EMULATE_DOWNLOAD_LONG = true;

	public static final String TABLE_1 = "2C90509E574325660157432566FD0003";
	public static final String TABLE_2 = "2C90509E574325660157432566FD0004";
	public static final String TABLE_3 = "2C90509E574325660157432566FD0005";
	public static final String TABLE_4 = "2C90509E574325660157432566FD0006";

	public static final Table TABLE_1_INSTANCE = new Table(TABLE_1, "Table 1");
	public static final Table TABLE_2_INSTANCE = new Table(TABLE_2, "Table 2");
	public static final Table TABLE_3_INSTANCE = new Table(TABLE_3, "Table 3");
	public static final Table TABLE_4_INSTANCE = new Table(TABLE_4, "Table 4");

	/**
	 * Shared by open and root listings; the same array instance is handed out each time.
	 */
	public static final MsSqlItem[] ROOT_APPLICATION_ITEMS = {TABLE_1_INSTANCE, TABLE_2_INSTANCE, TABLE_3_INSTANCE, TABLE_4_INSTANCE};

	private final String dbPath;

	/**
	 * Keyed by the request path concatenated with its filter; it grows with each distinct path and
	 * filter and is kept for the session's lifetime.
	 */
	private Map<String, Record[]> cache = new HashMap<>(100);

	public MsSqlOlrEmulatedSession(String path) {
		dbPath = path;
	}

	@Override
	public OlrOpenResult open(OlrOpenRequest request) throws GenericException {
		MsSqlItem[] rootData = ROOT_APPLICATION_ITEMS;
		return new OlrOpenResult(rootData);
	}

	@Override
	public OlrListResult list(ListRequest request) throws GenericException {
		String path = request.getPath();
		// Null, empty, or exactly "/" all select the root listing.
		if (path == null || path.isEmpty() || (path.length() == 1 && "/".equals(path))) {
			return new OlrListResult(ROOT_APPLICATION_ITEMS, ROOT_APPLICATION_ITEMS.length);
		}

		String[] parts = path.split("/");
		// For "/a/b", split gives ["", "a", "b"], so parts[1] is "a" and the last element is "b".
		String uuid = parts[1];
		Random random = new Random();
		String tableUuid = parts[parts.length-1];
		Integer start = request.getStart() == null ? 0 : request.getStart();
		Integer count = request.getCount();
		Record[] cachedData;
		MsSqlItem[] items;

		try {
			String cacheKey = request.getPath() + request.getFilter();
			cachedData = cache.get(cacheKey);
			if(cachedData == null) {
				// Container-only requests get a fresh empty array that is never cached.
				if(request.getFilter() == ListRequest.FILTER.CONTAINERS_ONLY) {
					cachedData = new Record[0];
				} else {
					// The size may be 0, which produces an empty listing, and that empty array is
					// cached too.
					cachedData = new Record[random.nextInt(MAX_FOLDER_ITEM_COUNT)];
					cache.put(cacheKey, cachedData);
				}
			}

			if (cachedData.length > 0) {
				// With 100 cached records, start 90 and count 20, 90 + 20 exceeds 100, so 10 are
				// copied; a null count copies everything from start to the end.
				int countToCopy = count == null ?
						cachedData.length - start :
						start + count > cachedData.length ?
								cachedData.length - start :
								count;

				items = new MsSqlItem[countToCopy];
				System.err.println(MessageFormat.format("OLR emulator: start={0}, count={1}, total={2}", start, countToCopy, cachedData.length));
				// The cached array is never filled, so every returned item is a null slot.
				System.arraycopy(cachedData, start, items, 0, countToCopy);
			} else {
				items = cachedData;
			}
		} catch (Throwable t) {
			throw new GenericException(t);
		}

		// The total reports the whole cached page set, not just the returned slice
		return new OlrListResult(items, cachedData.length);
	}

	@Override
	public OlrSearchResult search(OlrSearchRequest request) throws GenericException {
		String[] parts = request.getPath().split("/");
		String tableUuid = parts[parts.length-1];
		Random random = new Random();
		// nextInt(10) yields 0 to 9, giving 10 to 19 results regardless of the path or query.
		int itemsFound = 10 + random.nextInt(10);
		Record[] items = new Record[itemsFound];
		// The more-results flag is random and independent of the request.
		boolean hasMore = random.nextBoolean();
		return new OlrSearchResult(hasMore, items);
	}

	@Override
	public OlrCollectExtendedInfoResult collectExtendedInfo(OlrCollectExtendedInfoRequest request) throws GenericException {
		// No extended information is produced; the result always carries null.
		return new OlrCollectExtendedInfoResult(null);
	}

	@Override
	public void download(OlrDownloadRequest request) throws GenericException {
		request.getPaths();
		OutputStream stream = request.getStream();

		try {
			// The listener is told the download started before any bytes are written.
			request.getListener().downloadStarted();
			if(request.getComment() != null) {
				stream.write(request.getComment().getBytes(StandardCharsets.UTF_8));
			}

			// 100 batches of 1000 writes of the 11-byte string give 11,000 bytes per batch and 1.1
			// MB total, with a flush and a 300 ms pause after each batch, so at least about 30
			// seconds in all.
			for (int k = 0; k < 100; k++) {
				for (int i = 0; i < 1000; i++) {
					stream.write("test string".getBytes(StandardCharsets.UTF_8));
				}
				stream.flush();
				Utils.sleepPeacefully(300);
			}
			// The stream is closed here on success, so the caller cannot write to it afterwards.
			stream.close();
		} catch (IOException e) {
			throw new GenericException(e);
		}
	}

	@Override
	public void close() {
	}
}
