/*
 * Runs at most one background file-index search for each tenant and user pair, stored in a
 * concurrent map under key(). start drops the pair's earlier search, stores the new data,
 * schedules a keep-alive check and queues search on the task executor. search reads the zip
 * archive of each savepoint and one CSV entry per disk volume from it, appending matches and
 * counting progress while holding the data's monitor. progress copies the counters and matches
 * under that same monitor and renews the update time. The checker drops a search that has not been
 * polled for ALIVE_TIMEOUT_MS.
 */
package com.company.product.services.globalsearch.facade.filesystem;

import com.company.product.api.services.globalsearch.dto.filesystem.FileSystemInfoDetailDto;
import com.company.product.api.services.globalsearch.dto.filesystem.FileSystemInfoItemDto;
import com.company.product.api.services.globalsearch.dto.filesystem.FileSystemSearchResponse;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.globalsearch.facade.filesystem.call.GlobalSearchFileIndexingData;
import com.company.product.services.globalsearch.facade.filesystem.dto.FileIndexingDriveInfoDto;
import com.company.product.services.globalsearch.facade.filesystem.dto.FileIndexingSavepointDto;
import com.company.product.services.globalsearch.facade.filesystem.dto.FileIndexingSearchParamDto;
import com.company.product.services.indexing.core.FileIndexingService;
import com.company.product.services.indexing.core.FileIndexingUtils;
import com.company.product.services.indexing.core.FileSystemIndexWriterSession;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.task.TaskExecutorService;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The searches of the file index that the console runs, one per user: a search reads, in the background, the index
 * archive of each disk volume of the file-indexing recovery points that the dao gives (rows as
 * FileSystemIndexWriterSession writes them: status, full name, modified, size, type) and keeps the files and folders
 * whose name holds the text. A search the console has not asked about for a while is stopped and dropped.
 */
@Service
public class GlobalSearchFileIndexingService {

    /**
     * The check first runs a full timeout after start and then every quarter timeout after each
     * run. A search is therefore dropped between 60 and about 75 seconds after its last poll.
     */
    private static final long ALIVE_TIMEOUT_MS = 60_000;

    /**
     * One daemon thread runs the keep-alive checks of every search, so it never keeps the JVM
     * running.
     */
    private final ScheduledExecutorService aliveChecker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "global-search-file-alive");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Concurrent because request threads and the checker thread add and remove entries at the same
     * time.
     */
    private final Map<String, GlobalSearchFileIndexingData> searches = new ConcurrentHashMap<>();

    @Autowired
    private GlobalSearchFileSystemDao globalSearchFileSystemDao;

    @Autowired
    private FileIndexingService fileIndexingService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    /**
     * Starts a search, in place of the user's previous one (also of the same parameters); answers its state.
     */
    public FileSystemSearchResponse start(FileIndexingSearchParamDto param) {
        // The key is computed here, on the request thread, and captured by the checker below,
        // which has no user of its own.
        String key = key();
        GlobalSearchFileIndexingData data = searches.get(key);
        // The earlier search is stopped, its check is cancelled and it is removed before the new
        // one is stored.
        drop(key, data);
        param.calculateClientZoneTimeRange();
        // The update time starts at the start time, so the first timeout counts from start until
        // the first poll.
        long now = System.currentTimeMillis();
        GlobalSearchFileIndexingData started = new GlobalSearchFileIndexingData().setTimeStartSearch(now).setUpdateTime(now)
                .setSearchParamDto(param.setTimeStartSearch(now)).setTask(new GlobalSearchFileIndexingTask());
        // drop removes the entry only while the key still maps to this data, so the check of a
        // replaced search leaves the newer one in place.
        started.setCheckAliveJob(aliveChecker.scheduleWithFixedDelay(() -> {
            if (System.currentTimeMillis() - started.getUpdateTime() > ALIVE_TIMEOUT_MS) {
                drop(key, started);
            }
        }, ALIVE_TIMEOUT_MS, ALIVE_TIMEOUT_MS / 4, TimeUnit.MILLISECONDS));
        // The data is stored before the task is queued, so the progress call at the end and any
        // early poll can find it.
        searches.put(key, started);
        // The future is set only after queueing; a stop that comes before then still sets the
        // flag, and search checks it.
        started.getTask().setFuture(taskExecutorService.queue("global-search-files", factory -> search(started)).getFuture());
        return progress();
    }

    /**
     * The progress of the user's search and the items found so far; no search answers an empty result.
     */
    public FileSystemSearchResponse progress() {
        // A user with no search, or whose search has been dropped, gets a finished, empty answer.
        GlobalSearchFileIndexingData data = searches.get(key());
        if (data == null) {
            return new FileSystemSearchResponse().setFinished(true).setList(new ArrayList<>());
        }
        // The update time is renewed outside the lock because this alone keeps the checker from
        // dropping the search.
        data.setUpdateTime(System.currentTimeMillis());
        // The same monitor as in search; the found items are copied so that the answer does not
        // change as the search adds to it.
        synchronized (data) {
            return new FileSystemSearchResponse().setTotal(data.getSearchProgressFilesTotal())
                    .setProcessed(data.getSearchProgressFilesProcessed()).setFinished(data.getTask().isDone())
                    .setList(new ArrayList<>(data.getFoundItems()));
        }
    }

    /**
     * Stops the user's search; what it found is kept.
     */
    public FileSystemSearchResponse stop() {
        GlobalSearchFileIndexingData data = searches.get(key());
        if (data != null) {
            // The data stays in the map, so its matches are returned until the timeout or the next
            // start drops it.
            data.getTask().stop();
        }
        return progress();
    }

    /**
     * Runs on the executor thread. Stop is checked between savepoints and between disks, and
     * cancel(true) interrupts the thread in between.
     */
    private void search(GlobalSearchFileIndexingData data) throws Exception {
        FileIndexingSearchParamDto param = data.getSearchParamDto();
        // Matching is case-insensitive in the root locale; an empty text is contained in every
        // name, so it keeps every live row.
        String text = StringUtils.trimToEmpty(param.getSearchText()).toLowerCase(Locale.ROOT);
        synchronized (data) {
            // processed counts disk volumes, one for each disk handled below, checked against this
            // dao total.
            data.setSearchProgressFilesTotal(globalSearchFileSystemDao.getCountDiskVolumeInfoForSearch(param))
                    .setSearchProgressFilesProcessed(0);
        }
        File folder = fileIndexingService.getFileIndexingFolder();
        for (FileIndexingSavepointDto sp : globalSearchFileSystemDao.getFileIndexingSavepoints(param)) {
            if (data.getTask().isStopped()) {
                return;
            }
            // Read once per savepoint for the backup object name and hypervisor type shown on each
            // match.
            FileSystemInfoDetailDto detail = globalSearchFileSystemDao.getDetailById(sp.getFileIndexingSavepointId());
            // The archive path comes from the indexing folder, the repository and object uuids and
            // the index uuid; try-with-resources closes the zip.
            File archive = FileIndexingUtils.generateFileIndexingIndexArchiveFile(FileIndexingUtils.getDataFolderForBackupObject(
                    folder, sp.getBackupRepositoryUuid(), sp.getBackupObjectUuid()), sp.getIndexUuid());
            try (ZipFile zip = new ZipFile(archive)) {
                for (FileIndexingDriveInfoDto disk : globalSearchFileSystemDao.getDiskVolumesByFileIndexingSavepointId(sp.getFileIndexingSavepointId())) {
                    if (data.getTask().isStopped()) {
                        return;
                    }
                    // Each disk volume's rows are the entry named after its uuid with .csv; a
                    // missing entry still counts as processed.
                    ZipEntry entry = zip.getEntry(disk.getDiskUuid() + ".csv");
                    if (entry != null) {
                        for (CSVRecord row : CSVFormat.DEFAULT.parse(new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8))) {
                            String fullName = row.get(1);
                            // The last separator of either kind, or -1 when there is none, so the
                            // name is the whole string.
                            int i = Math.max(fullName.lastIndexOf('\\'), fullName.lastIndexOf('/'));
                            String name = fullName.substring(i + 1);
                            // Only rows whose status begins with '+' can match.
                            if (row.get(0).charAt(0) == '+' && name.toLowerCase(Locale.ROOT).contains(text)) {
                                // Path examples: for C:\dir\a.txt, i is 6 and the path is C:\dir.
                                // For C:\a.txt, i is 2 and the char before it is ':', so the
                                // root's separator is kept as C:\. For /a the path is /, and with
                                // no separator it is empty.
                                FileSystemInfoItemDto item = new FileSystemInfoItemDto().setId(sp.getFileIndexingSavepointId())
                                        .setName(name).setPath(i < 0 ? "" : fullName.substring(0, i == 0 || fullName.charAt(i - 1) == ':' ? i + 1 : i))
                                        .setDirectory(row.get(4).charAt(0) != FileSystemIndexWriterSession.TYPE_FILE)
                                        .setModified(row.get(2).isEmpty() ? null : Long.valueOf(row.get(2)))
                                        .setSize(row.get(3).isEmpty() ? null : Long.valueOf(row.get(3)))
                                        .setSavepointId(sp.getSavepointId()).setSavepointName(detail.getBackupObjectName())
                                        .setHvType(detail.getHvType());
                                // Locked because progress copies this list from another thread.
                                synchronized (data) {
                                    data.getFoundItems().add(item);
                                }
                            }
                        }
                    }
                    // Counted after every disk volume, whether or not it had an entry.
                    synchronized (data) {
                        data.setSearchProgressFilesProcessed(data.getSearchProgressFilesProcessed() + 1);
                    }
                }
            }
        }
    }

    /**
     * cancel(false) does not interrupt the check job, which may itself be the caller. Removal
     * takes place only while the key still maps to this data.
     */
    private void drop(String key, GlobalSearchFileIndexingData data) {
        if (data != null) {
            data.getTask().stop();
            data.getCheckAliveJob().cancel(false);
            searches.remove(key, data);
        }
    }

    /**
     * Tenant and user together, so the same user id in two tenants keeps two separate searches.
     */
    private static String key() {
        return MultitenancyInfoService.getTenantIdentifierEvenIfEmpty() + "/" + AuthenticationInfoService.getCurrentUserId();
    }
}
