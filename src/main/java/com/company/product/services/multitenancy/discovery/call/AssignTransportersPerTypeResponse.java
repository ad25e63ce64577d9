/*
 * Records the result of assigning the transporters of one hypervisor type. Each transporter DTO
 * maps to an ASSIGN_RESULT, and a separate flag marks a failure of the whole call, which the
 * service sets when an integration throws. hasError combines both.
 */
package com.company.product.services.multitenancy.discovery.call;

import com.company.product.api.services.transporter.dto.TransporterHostDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class AssignTransportersPerTypeResponse {


    public static enum ASSIGN_RESULT {
        OK,
        BLOCKING_BY_OTHERS,
        OTHER_ERROR,
    }

    /**
     * Created on the first addTrans; adding an equal DTO again replaces its earlier result.
     */
    private Map<TransporterHostDto, ASSIGN_RESULT> transProcessed;

    private boolean hasCriticalError; //all the trans assigned error!



    public void addTrans(TransporterHostDto trans, ASSIGN_RESULT assignResult) {
        if (transProcessed==null) {
            transProcessed = new HashMap<>();
        }
        transProcessed.put(trans, assignResult);
    }

    /**
     * Scans every entry and returns a new list of the DTOs whose result equals the given one.
     * Before any addTrans it returns an empty immutable list.
     */
    public List<TransporterHostDto> getAssignResult(ASSIGN_RESULT assignResult) {
        if (transProcessed == null) {
            return Collections.emptyList();
        }

        Set<TransporterHostDto> trans = transProcessed.keySet();
        List<TransporterHostDto> result = new ArrayList<>(transProcessed.size());
        for (TransporterHostDto tran : trans) {
            if (transProcessed.get(tran)==assignResult) {
                result.add(tran);
            }
        }

        return result;
    }

    public AssignTransportersPerTypeResponse setHasCriticalError(final boolean hasCriticalError) {
        this.hasCriticalError = hasCriticalError;
        return this;
    }

    public boolean isHasCriticalError() {
        return hasCriticalError;
    }

    /**
     * True when the whole call failed or any transporter ended as BLOCKING_BY_OTHERS or
     * OTHER_ERROR. A response with only OK entries, or with none, has no error.
     */
    public boolean hasError() {
        return (hasCriticalError) || hasItem(ASSIGN_RESULT.BLOCKING_BY_OTHERS) || hasItem(ASSIGN_RESULT.OTHER_ERROR);
    }

    private boolean hasItem(ASSIGN_RESULT assignResult) {
        return CollectionUtils.isNotEmpty(getAssignResult(assignResult));
    }
}
