package com.company.product.services.registration.core.operations;

import com.company.product.services.home.server.CallHomeDialogService;
import com.company.product.services.home.server.call.SendToUpdateServerRequest;
import com.company.product.services.registration.core.RegistrationServiceException;
import com.company.product.services.registration.core.call.SendCrmBundleRequest;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Uploads a CRM bundle to the maker's CRM server (the address the product update information
 * names) and deletes the file afterwards, sent or not.
 */
@Component
public class SendCrmBundleOperation {

    @Autowired
    private CallHomeDialogService callHomeDialogService;

    public void run(SendCrmBundleRequest request) throws RegistrationServiceException {
        try {
            callHomeDialogService.sendToUpdateServer(new SendToUpdateServerRequest(null, request.getBundleFile(),
                    SendToUpdateServerRequest.ENDPOINT_TYPE.CRM_BUNDLE));
        } catch (Throwable t) {
            throw new RegistrationServiceException(t);
        } finally {
            FileUtils.deleteQuietly(request.getBundleFile());
        }
    }
}
