package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.flr.core.ItemRecoveryResolverService;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * What the operations of item recovery sessions share: the session store (contexts live in the
 * ephemeral store under {@link #SESSION_STORE}), the task executor, and the checks and list-cache
 * helpers they run with.
 *
 * @param <T> the session context type
 * @param <S> the session type
 */
public abstract class AbstractItemRecoveryOperation<T extends AbstractSessionContext<T, S>, S extends Session> {

    /**
     * The ephemeral store source item recovery session contexts are kept under.
     */
    public static final String SESSION_STORE = "ITEM_RECOVERY_SERVICE";

    /**
     * Listings of at most this many items are cached in the session.
     */
    public static final long MAX_CACHED_LIST_SIZE = 10_000L;

    @Autowired
    @Qualifier("AlerterFlr")
    protected Alerter alerter;

    @Autowired
    @Qualifier("AlerterDump")
    protected Alerter alerterDump;

    @Autowired
    protected EphemeralDataService ephemeralDataService;

    @Autowired
    protected TaskExecutorService taskExecutorService;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected IntegrationLocatorService integrationLocatorService;

    @Autowired
    protected ItemRecoveryResolverService itemRecoveryResolverService;

    @Autowired
    protected SavepointEncryptionOptionsService savepointEncryptionOptionsService;

    /**
     * The context of the session, prolonging the session's expiry; fails when there is no such
     * session.
     */
    protected T retrieveContext(String sessionUuid) throws ItemRecoveryServiceException {
        T context = ephemeralDataService.getAndProlong(SESSION_STORE, sessionUuid);
        if (Objects.isNull(context)) {
            throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.session", sessionUuid));
        }
        return context;
    }

    /**
     * Puts the recovery point the session opens into its context, with the encryption info built
     * from the stored password of an encrypted point ({@code savepointEncryptionPasswordId}).
     */
    protected void setupSavepointInfo(Long spId, Long savepointEncryptionPasswordId, T sessionContext) throws ItemRecoveryServiceException {
        try {
            Savepoint[] savepoint = new Savepoint[1];
            if (spId != null) {
                gr.read(() -> savepoint[0] = gr.get(Savepoint.class, spId));
            }
            sessionContext.setSavepointInfo(spId == null ? 0L : spId, savepoint[0] == null ? null : savepoint[0].getUuid());
            if (savepointEncryptionPasswordId != null) {
                sessionContext.setBackupEncryptionInfo(savepointEncryptionOptionsService.createSavepointEncryptionInfo(savepointEncryptionPasswordId));
            }
        } catch (Exception e) {
            throw new ItemRecoveryServiceException(e);
        }
    }

    /**
     * Fails unless the session is open (ACTIVE) and not about to close. Call under the session lock.
     */
    protected void assertActive(T context) throws ItemRecoveryServiceException {
        if (context.getState() != AbstractSessionContext.RECOVERY_SESSION_STATE.ACTIVE || context.isClosePending()) {
            throw new ItemRecoveryServiceException(Lang.get("services.flr.error.session.not.active", context.getUuid()));
        }
    }

    /**
     * Fails when a call returned no result.
     */
    protected void assertHasResult(Object result) throws ItemRecoveryServiceException {
        if (Objects.isNull(result)) {
            throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.result"));
        }
    }

    /**
     * Whether a listing of this many items is small enough to be cached.
     */
    protected boolean willBeCached(long total) {
        return total <= MAX_CACHED_LIST_SIZE;
    }

    /**
     * Keeps the listing of the path in the session's cache; results other than listings are not
     * cached. Call under the session lock.
     */
    protected void addResultToCache(AbstractSessionContext<?, ?> context, String path, Result result) {
        if (path != null && result instanceof FlrSessionListResult listResult) {
            context.getListResultCache().put(path, listResult);
        }
    }

    /**
     * Drops the cached listings of the path and of everything under it. Call under the session lock.
     */
    protected void removeResultFromCache(AbstractSessionContext<?, ?> context, String path) {
        if (path == null) {
            return;
        }
        context.getListResultCache().keySet().removeIf(key -> key.equals(path) || key.startsWith(path));
    }
}
