/*
 * Reports the outcome of one load assignment: a result code, the allocated load keyed by a Long,
 * the request id and its description. The full constructor stores what it is given, while the
 * short one leaves the id null and the allocation empty. getTotalLoad adds up every load unit
 * across all allocated holders.
 */
package com.company.product.services.transporter.loadBalancing.call;

import com.company.product.services.transporter.core.dto.RequestDescription;
import com.company.product.services.transporter.loadBalancing.dto.LoadDetailsHolder;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.Collections;
import java.util.Map;

public class AssignLoadResponse {

    public enum RESULT {
        SATISFIED,
        STOPPED,
        CANCELLED,
        TIMED_OUT,
        ERROR,
        OTHER,
        REQUEST_EXPIRED
    }

    private RESULT result;
    private Map<Long, LoadDetailsHolder> allocatedLoad;
    private Long requestId;
    private RequestDescription requestDescription;

    public AssignLoadResponse(Long requestId, RequestDescription requestDescription, RESULT result, Map<Long, LoadDetailsHolder> allocatedLoad) {
        this.result = result;
        this.allocatedLoad = allocatedLoad;
        this.requestId = requestId;
        this.requestDescription = requestDescription;
    }

    /**
     * Used when nothing was allocated, so getTotalLoad on such a response returns 0.
     */
    public AssignLoadResponse(RequestDescription requestDescription, RESULT result) {
        this.result = result;
        this.requestId = null;
        this.allocatedLoad = Collections.emptyMap();
        this.requestDescription = requestDescription;
    }

    public Long getRequestId() {
        return requestId;
    }

    public RequestDescription getRequestDescription() {
        return requestDescription;
    }

    public RESULT getResult() {
        return result;
    }

    public Map<Long, LoadDetailsHolder> getAllocatedLoad() {
        return allocatedLoad;
    }

    /**
     * Sums every Integer in each holder's per-type maps; for example, a holder whose one type maps
     * two keys to 2 and 3 adds 5 to the total.
     */
    public int getTotalLoad() {
        int result = 0;
        for (LoadDetailsHolder loadDetailsHolder : allocatedLoad.values()) {
            Map<TransporterHost.LOAD_TYPE, Map<Long, Integer>> allocatedLoadMap = loadDetailsHolder.getLoadMap();
            // Holders with no load map add nothing to the total.
            if(allocatedLoadMap == null){
                continue;
            }
            for (Map<Long, Integer> loadValue : allocatedLoadMap.values()) {
                result += loadValue.values().stream().mapToInt(t -> t).sum();
            }
        }
        return result;
    }
}
