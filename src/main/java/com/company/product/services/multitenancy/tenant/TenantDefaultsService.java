package com.company.product.services.multitenancy.tenant;

import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.util.logging.Alerter;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The working folders every tenant has: its temporary folder (uploads, exports) below userdata/temp. Made when the
 * tenant is enabled; removed with the tenant when its data is destroyed.
 */
@Service("tenantDefaultsService")
public class TenantDefaultsService implements TenantLifecycleAware {

    public static final String TEMP_FOLDER = "userdata/temp";

    @Autowired
    @Qualifier("AlerterMt")
    private Alerter alerter;

    /**
     * The tenant's temporary folder (the master tenant's is the temporary folder itself).
     */
    public static File getTempFolder(String tid) {
        return "0".equals(tid) ? new File(TEMP_FOLDER) : new File(TEMP_FOLDER, tid);
    }

    @Override
    public void tenantEnable(TenantLifecycleRequest request) {
        File folder = getTempFolder(request.getTid());
        if (!folder.isDirectory() && !folder.mkdirs()) {
            alerter.l7warn("services.mt.tenant.folder.not.created", folder.getAbsolutePath());
        }
    }

    @Override
    public void tenantRemove(TenantRemoveLifecycleRequest request) {
        if (request.isDestroy() && !request.isMasterTenant()) {
            FileUtils.deleteQuietly(getTempFolder(request.getTid()));
        }
    }
}
