package com.company.product.services.backup.core;

import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.exception.ImportApprovalPendingException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.CollectionUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Rejects a savepoint batch when any of its savepoints belongs to a repository whose import is
 * still awaiting approval.
 */
@Component("RetentionImportApprovalGuard")
public class RetentionImportApprovalGuard {

    /**
     * Number of savepoint ids looked up per pass.
     */
    private static final int CHUNK_SIZE = 1000;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private BackupRepositoryService repositoryService;

    /**
     * Throws an {@link ImportApprovalPendingException} when any of the given savepoints belongs,
     * through its own repository or through its backup object's repository, to a repository whose
     * import is pending approval, or when a backup object cannot be resolved while any import is
     * pending.
     * @throws BackupServiceException when the lookup itself fails
     */
    public void assertImportApproved(List<Long> savepointIds) throws BackupServiceException {
        if (CollectionUtils.isNullOrEmpty(savepointIds)) {
            // nothing to check
            return;
        }
        Map<Long, String> pending;
        RetentionOwnership ownership;
        // Throwables from the lookups, including Errors, are wrapped as BackupServiceException;
        // the refusals below are thrown outside this try and reach the caller unwrapped.
        try {
            pending = repositoryService.getImportApprovalPendingIdsAndNames();
            // With no pending imports, the savepoints are never loaded.
            if (pending.isEmpty()) {
                return;
            }
            ownership = collectOwnership(savepointIds);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }

        // Backup-object repositories are checked before actual repositories, and the sets are
        // sorted, so the refusal names the lowest pending id of the first set that has one.
        for (Long repositoryId : ownership.parentIds) {
            if (pending.containsKey(repositoryId)) {
                throw refusal(pending.get(repositoryId));
            }
        }
        for (Long repositoryId : ownership.memberIds) {
            if (pending.containsKey(repositoryId)) {
                throw refusal(pending.get(repositoryId));
            }
        }
        // Checked last, so a known pending repository is reported by name in preference to this
        // generic message.
        if (ownership.unowned) {
            /* some backup objects could not be resolved, so their owning repository is unknown
             * while an import is pending */
            throw new ImportApprovalPendingException(Lang.get("services.backup.repo.is.not.ready"));
        }
    }

    private static ImportApprovalPendingException refusal(String repositoryName) {
        // String.valueOf turns a null name into the text "null" instead of failing.
        return new ImportApprovalPendingException(Lang.get("services.backup.savepoint.retention.repo.import.pending",
                String.valueOf(repositoryName)));
    }

    private RetentionOwnership collectOwnership(List<Long> savepointIds) {
        RetentionOwnership ownership = new RetentionOwnership();
        // null ids are skipped before batching
        List<Long> ids = savepointIds.stream().filter(Objects::nonNull).collect(Collectors.toList());
        // For example, 2500 ids give chunks [0,1000), [1000,2000) and [2000,2500), with the last
        // one shorter.
        for (int from = 0; from < ids.size(); from += CHUNK_SIZE) {
            collectChunk(ids.subList(from, Math.min(from + CHUNK_SIZE, ids.size())), ownership);
        }
        return ownership;
    }

    /** At most two queries: the savepoints, then their backup objects. */
    private void collectChunk(List<Long> chunkIds, RetentionOwnership ownership) {
        Set<Long> backupObjectIds = new HashSet<>();
        for (Savepoint savepoint : gr.get(Savepoint.class, chunkIds)) {
            if (savepoint.getActualRepositoryId() != null) {
                ownership.memberIds.add(savepoint.getActualRepositoryId());
            }
            if (savepoint.getBackupObjectSavepointId() != null) {
                backupObjectIds.add(savepoint.getBackupObjectSavepointId());
            }
        }
        if (backupObjectIds.isEmpty()) {
            return;
        }
        for (BackupObject backupObject : gr.get(BackupObject.class, backupObjectIds)) {
            // Found ids are removed, so whatever stays in the set was not returned by the lookup.
            backupObjectIds.remove(backupObject.getId());
            if (backupObject.getBackupRepositoryId() != null) {
                ownership.parentIds.add(backupObject.getBackupRepositoryId());
            }
        }
        /* any id left here belongs to a backup object that was not found */
        ownership.unowned |= !backupObjectIds.isEmpty();
    }

    /**
     * What a selection resolves to: the repository of each backup object, plus the actual
     * repository of each savepoint. {@link #unowned} records backup objects that were not found.
     */
    private static final class RetentionOwnership {

        /**
         * TreeSet removes duplicate ids across chunks and iterates in ascending order.
         */
        private final Set<Long> parentIds = new TreeSet<>();
        private final Set<Long> memberIds = new TreeSet<>();
        private boolean unowned;
    }
}
