/*
 * Looks up the session's context, puts a new operation into its operation map and marks it
 * started, then asks MsAdRecoveryService for the object's properties in the calling thread. The
 * properties decoded from the script response become the operation's result and the operation is
 * marked succeeded. On any throwable the operation is marked failed with the message and the error
 * is rethrown. Every change to the map or the operation is made under context.getLOCK(), the lock
 * shared by the session's other operations. The id is returned only after the work ends, so its
 * result or failure is already set.
 */
package com.company.product.services.rts.msad.core.operations;

import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoResult;
import com.company.product.api.plugin.features.olr.msad.model.ItemExtendedInfo;
import com.company.product.api.plugin.features.olr.msad.model.Property;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.msad.core.MsAdRecoveryService;
import com.company.product.services.rts.msad.core.call.ItemInfoRequest;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.rts.core.recovery.ScriptResponse;
import com.company.product.services.rts.rts.core.recovery.ScriptResponseData;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Reads the properties of one Active Directory object of a virtual mount session through the AD
 * script on the agent. The operation is registered in the session and its id returned; its result
 * is an extended-info result holding the properties.
 */
@Component
public class MsAdItemInfoOperation extends AbstractMsAdOperation {

    @Autowired
    private MsAdRecoveryService msAdRecoveryService;

    public String run(ItemInfoRequest request) throws RtsItemRecoveryServiceException {
        try {
            // A session uuid with no context gives null here and is reported as an error; that
            // exception is then wrapped again by the outer catch.
            VirtualMountSessionContext context = (VirtualMountSessionContext) getSessionContext(request.getSessionUuid());
            if (Objects.isNull(context)) {
                throw new RtsItemRecoveryServiceException(Lang.get("services.flr.error.no.session", request.getSessionUuid()));
            }

            ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
            synchronized (context.getLOCK()) {
                context.getOperations().put(operation.getId(), operation);
                operation.setStarted();
            }

            try {
                // The agent call runs in this thread, so run blocks until the script answers.
                ScriptResponse scriptResponse = msAdRecoveryService.getObjectProperties(context.getAgentSessionContext(), request.getPath());
                ScriptResponseData<Property> data = scriptResponse.getResult(Property.class);
                ItemExtendedInfo info = new ItemExtendedInfo();
                // A response with no data gives an info with no properties instead of a failure.
                if (data != null && data.getData() != null) {
                    info.getProperties().addAll(data.getData());
                }
                synchronized (context.getLOCK()) {
                    operation.setResult(new OlrCollectExtendedInfoResult(info)).setSucceeded();
                }
            } catch (Throwable t) {
                synchronized (context.getLOCK()) {
                    operation.setFailed().setReason(t.getMessage());
                }
                throw t;
            }
            return operation.getId();
        } catch (Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        }
    }
}
