package com.company.product.services.autoupdate.core.operation;

import com.company.product.services.autoupdate.core.AutoUpdateService;
import com.company.product.services.autoupdate.core.AutoUpdateServiceException;
import com.company.product.services.autoupdate.core.dto.AutoUpdateState;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;

/**
 * Base of the automatic update operations: the shared services, the lock under which the state
 * is checked and changed, and the vid the running update is registered under.
 */
public abstract class AbstractOperation {

    /** The vid the running update operation is registered under (a vid is a type name and a number). */
    public static final String AUTO_UPDATE_VID = "auto_update-1";

    /** Shared by every update operation, so one state change happens at a time. */
    protected static final Object LOCK = new Object();

    @Autowired
    @Qualifier("AlerterAutoUpdate")
    protected Alerter alerter;

    @Autowired
    @Lazy
    protected AutoUpdateService autoUpdateService;

    @Autowired
    protected OperationService operationService;

    @Autowired
    protected GenericResolver gr;

    /**
     * Refuses to start while an update is running.
     */
    protected void ensureValidStateForCreate() throws AutoUpdateServiceException {
        AutoUpdateState state = autoUpdateService.getStateCopy();
        if (state.getState().isRunning()) {
            throw new AutoUpdateServiceException(Lang.get("autoupdate.already.running"));
        }
    }

    protected ProgressListener getProgressListener() {
        return ProgressListener.create(0, 100, null);
    }
}
