package com.company.product.hypervisors.office365.discovery.core.call;

import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.services.core.progress.StopListener;

import java.util.Map;

/**
 * Refresh of a single team. The mailbox type map (user id to mailbox type) is filled as members
 * are looked at.
 */
public class RefreshTeamRequest {

    private final Team team;
    private final Map<String, String> mailboxTypeMap;
    private final StopListener stopListener;

    public RefreshTeamRequest(final Team team, final Map<String, String> mailboxTypeMap, final StopListener stopListener) {
        this.team = team;
        this.mailboxTypeMap = mailboxTypeMap;
        this.stopListener = stopListener;
    }

    public Team getTeam() {
        return team;
    }

    public Map<String, String> getMailboxTypeMap() {
        return mailboxTypeMap;
    }

    public StopListener getStopListener() {
        return stopListener;
    }
}
