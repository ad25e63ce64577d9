/*
 * Checks a source object of a job for ICT changes, but only for backup copy jobs and jobs that
 * recover backups from tape. The request's parent must be a Job, and the job type chooses the
 * branch. The base class's updateSourceBo fills the response for the source vid and gives back one
 * CheckResult. postprocessCheckResponse then runs on that same response together with the result.
 * Any failure, including an unsupported case, reaches the caller as an IctServiceException.
 */
package com.company.product.services.ict.integration.operation;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.integration.AbstractCollectIctChangesOperation;
import com.company.product.services.ict.utility.CheckResult;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * The explicit bean name lets lookups by that name resolve to this class.
 */
@Component("DefaultCollectJobIctChangesOperation")
public class CollectJobIctChangesOperation extends AbstractCollectIctChangesOperation {
    
    /**
     * Reports the resource type enum as the enum class this operation treats as valid.
     */
    @Override
    protected Class<? extends Enum> getValidTypeClass() {
        return ResourceConstants.TYPE.class;
    }
    
    @Override
    protected RunIctOnSourceObjectResponse doCheckSourceObjectForIct(RunIctOnSourceObjectRequest request) throws IctServiceException {
        // The catch at the end wraps every Throwable, including the FeatureNotSupportedException
        // thrown here, so callers only ever see IctServiceException.
        try {
            RunIctOnSourceObjectResponse response = new RunIctOnSourceObjectResponse();
            
            SourceObject sourceObject = request.getSourceObject();
            Identifiable sourceObjectParent = request.getSourceObjectParent();
            EventConstants.ACTIVITY activity = request.getActivity();
            
            // instanceof is false for null, so a missing parent is rejected the same way as a
            // parent that is not a job.
            if (!(sourceObjectParent instanceof Job)) {
                throw new FeatureNotSupportedException();
            }
            
            Job job = (Job) sourceObjectParent;

            
            List<CheckResult> checkResultList;
            
            // A null job type makes this enum switch throw NullPointerException, which the catch
            // also wraps.
            switch(job.getType()){
                case BACKUP_COPY:
                case RECOVERY_BACKUPS_FROM_TAPE:
                    // The source object must be non-null here for its vid to be read; the single
                    // result is put into a list so postprocessing gets the form it takes.
                    checkResultList=CollectionUtils.arl(updateSourceBo(job, sourceObject.getSourceVid(), activity, response));
                    break;
                default:
                    throw new FeatureNotSupportedException();
            }
            
            // Receives the response that updateSourceBo already wrote into, together with the
            // results.
            postprocessCheckResponse(response, checkResultList);
            
            return response;
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }
}
