package com.company.product.services.msp.standalone.core;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.msp.standalone.model.MSPInfo;
import com.company.product.services.util.logging.Alerter;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps the one MSP console this standalone installation is linked to.
 */
@Service
public class MspService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterMSPConnection")
    private Alerter alerter;

    /**
     * @return the linked MSP console, or null when none is linked
     */
    @Transactional(readOnly = true)
    public MSPInfo getMSP() {
        List<MSPInfo> all = gr.getAll(MSPInfo.class);
        return all.isEmpty() ? null : all.getFirst();
    }

    /**
     * Links this installation to the console: the given record replaces any stored one.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public MSPInfo saveMSP(MSPInfo mspInfo) {
        MSPInfo stored = getMSP();
        if (stored != null) {
            mspInfo.setId(stored.getId());
        }
        MSPInfo saved = gr.save(mspInfo);
        alerter.l7info("services.st.msp.saved", saved.getHost(), saved.getPort(), saved.getListeningPort());
        return saved;
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void removeMSP() {
        for (MSPInfo msp : gr.getAll(MSPInfo.class)) {
            gr.remove(msp);
            alerter.l7info("services.st.msp.removed", msp.getHost(), msp.getPort());
        }
    }

    /**
     * The console now listens on another port for its tenants' connections.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updatePortChanged(int listeningPort) {
        MSPInfo msp = getMSP();
        if (msp != null && msp.getListeningPort() != listeningPort) {
            msp.setListeningPort(listeningPort);
            gr.save(msp);
            alerter.l7info("services.st.msp.port.changed", msp.getHost(), listeningPort);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateMSPInfo(String name, String contactEmail, String contactPhone, String website) {
        MSPInfo msp = getMSP();
        if (msp != null) {
            msp.setName(name).setContactEmail(contactEmail).setContactPhone(contactPhone).setWebsite(website);
            gr.save(msp);
        }
    }

    /**
     * The MSP user's credentials changed at the console: the stored ones no longer authenticate
     * until the link is saved again.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateMSPCredentialChanged() {
        MSPInfo msp = getMSP();
        if (msp != null) {
            msp.setIsUserCredentialChanged(true);
            gr.save(msp);
        }
    }

    /**
     * The console installed a new SSL certificate: the stored one must be fetched again before
     * the next connection.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateMSPCertificateChanged() {
        MSPInfo msp = getMSP();
        if (msp != null) {
            msp.setIsNewSSLCertificateInstalled(true);
            gr.save(msp);
        }
    }
}
