package com.company.product.services.licensing.status;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.licensing.core.model.LicensingState;
import com.company.product.services.licensing.status.model.LicensingStatus;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps the single LicensingStatus row of a tenant: the uuid of the licence the counters belong
 * to, its time worked and its install date.
 */
@Service
public class LicensingStatusService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * @return the stored status, or null when none was stored yet
     */
    @Transactional(readOnly = true)
    public LicensingStatus getStatus() {
        return gr.get(LicensingStatus.class, LicensingStatus.ITEM_ID);
    }

    /**
     * Stores the counters of the state. A state without a licence stores no uuid and no install
     * date.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void save(LicensingState state) {
        LicensingStatus status = gr.get(LicensingStatus.class, LicensingStatus.ITEM_ID);
        if (status == null) {
            status = new LicensingStatus();
        }
        status.setLicenseUuid(state.hasLicenseInstalled() ? state.getLicense().getUuid() : null)
                .setWorkTime(state.getTimeWorkedMillis() == null ? 0L : state.getTimeWorkedMillis())
                .setLicenseInstallDate(state.hasLicenseInstalled() ? state.getLicenseInstallDate() : null);
        // A new row carries the preset id ITEM_ID, which saveOrUpdate would take for an existing
        // row; merge inserts it when the row does not exist.
        sessionFactory.getCurrentSession().merge(status);
    }
}
