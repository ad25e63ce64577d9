/*
 * Carries the result of collecting replica states: a list of entries, each pairing a target vid
 * with whether it is in failover replication state.
 */
package com.company.product.services.job.management.core.call;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class CollectReplicaStatesResponse {

    private List<State> states;

    @AllArgsConstructor
    @Getter
    public static class State {

        private String targetVid;

        private boolean isInFailoverReplicationState;
    }
}
