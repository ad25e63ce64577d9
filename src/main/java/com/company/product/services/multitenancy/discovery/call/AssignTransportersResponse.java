/*
 * Collects one per-type result for each transporter type handled and answers, across all types,
 * whether any failed and which transporters did.
 */
package com.company.product.services.multitenancy.discovery.call;

import com.company.product.api.services.transporter.dto.TransporterHostDto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The outcome of assigning transporters to a tenant, per transporter type.
 */
public class AssignTransportersResponse {

    /**
     * LinkedHashMap keeps the types in insertion order, and adding a type again replaces its
     * earlier result.
     */
    private final Map<TransporterHostDto.TYPE, AssignTransportersPerTypeResponse> responses = new LinkedHashMap<>();

    public AssignTransportersResponse addResponse(TransporterHostDto.TYPE type, AssignTransportersPerTypeResponse response) {
        responses.put(type, response);
        return this;
    }

    public Map<TransporterHostDto.TYPE, AssignTransportersPerTypeResponse> getResponses() {
        return responses;
    }

    /**
     * An empty map reports no error.
     */
    public boolean hasError() {
        return responses.values().stream().anyMatch(AssignTransportersPerTypeResponse::hasError);
    }

    /**
     * The transporters that could not be assigned or unassigned (used by other objects, or another failure).
     */
    public List<TransporterHostDto> getTransporterUnassignedFailed() {
        // For each type, blocked transporters come first, then other failures; duplicates are not
        // removed.
        List<TransporterHostDto> result = new ArrayList<>();
        for (AssignTransportersPerTypeResponse response : responses.values()) {
            result.addAll(response.getAssignResult(AssignTransportersPerTypeResponse.ASSIGN_RESULT.BLOCKING_BY_OTHERS));
            result.addAll(response.getAssignResult(AssignTransportersPerTypeResponse.ASSIGN_RESULT.OTHER_ERROR));
        }
        return result;
    }
}
