package com.company.product.services.job.run.processing.action.siteRecoveryAction.events;

import com.company.product.services.event.core.interfaces.CustomInfoAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;

import java.util.List;

/**
 * Base of the site recovery alarms whose text ends with a "more" link listing the verdicts of the
 * action's items. The verdicts travel serialized in the custom info; the live list is transient.
 */
public abstract class AbstractSiteRecoveryMoreLinkEvent extends AbstractJobEvent implements CustomInfoAware {

    /**
     * What the "more" link shows: the verdicts and the name of the kind of source object.
     */
    public static class Custom {
        private short v = 1;
        private List<RunSiteRecoveryActionResponse.Verdict> verdicts;
        private String sourceObjectName;

        public Custom(List<RunSiteRecoveryActionResponse.Verdict> verdicts, String sourceObjectName) {
            this.verdicts = verdicts;
            this.sourceObjectName = sourceObjectName;
        }

        public List<RunSiteRecoveryActionResponse.Verdict> getVerdicts() {
            return verdicts;
        }

        public String getSourceObjectName() {
            return sourceObjectName;
        }
    }

    protected transient List<RunSiteRecoveryActionResponse.Verdict> verdicts;

    private byte[] customInfo;

    public List<RunSiteRecoveryActionResponse.Verdict> getVerdicts() {
        return verdicts;
    }

    @Override
    public byte[] getCustomInfo() {
        return customInfo;
    }

    @Override
    public void setCustomInfo(byte[] customInfo) {
        this.customInfo = customInfo;
    }
}
