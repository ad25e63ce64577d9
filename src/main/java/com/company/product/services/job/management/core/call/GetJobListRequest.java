/*
 * Holds paging, sorting, filter and group parameters for listing jobs, with chained setters, plus
 * helpers that map free text onto a last-run state and test whether sorting is on the last-run
 * status column.
 */
package com.company.product.services.job.management.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@Setter
public class GetJobListRequest {
    
    private String sortColumnName;
    private boolean sortAsc;
    
    private int count;
    private int start;
    
    private String all;

    private static final String lastRunStatusColumn = "lastRunStatus";

    private Long groupId;

    public GetJobListRequest() { }

    /** Returns the last state whose display text contains the given value, or null if none does. */
    public GetJobListRequest.lastRunJobStates castValueState(String value) {

        GetJobListRequest.lastRunJobStates state = null;

        for (GetJobListRequest.lastRunJobStates type : GetJobListRequest.lastRunJobStates.values()){

            // Matching ignores case and runs against the display text, and later constants
            // overwrite earlier matches; for example "ed" hits "Not executed yet", "Stopped",
            // "Failed" and "Skipped", so SKIPPED is returned. A null value throws
            // NullPointerException.
            if (type.toString().toLowerCase().contains(value.toLowerCase().trim())){
                state = type;
            }
        }

        return state;

    }

    public boolean isSortByLastRunStatus(){
        // Substring test that ignores case; a null sortColumnName throws NullPointerException.
        return sortColumnName
                .toLowerCase()
                .contains(lastRunStatusColumn.toLowerCase());
    }
    public enum lastRunJobStates {
        CREATED("Not executed yet"),
        RUNNING("Running"),
        STOPPED("Stopped"),
        FAILED("Failed"),
        SUCCEEDED("Successful"),
        SKIPPED("Skipped");

        private String value;

        lastRunJobStates(String value) { this.value = value; }

        @Override
        public String toString() { return value; }
    };
}
