package com.company.product.updater.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What a running update knows about its target: the tenant whose database it changes, whether that
 * is the master tenant, and the build being installed. {@link DatabaseManagementService} sets it
 * for the running thread (CHANGESET_CONTEXT) while scripts and custom updates run, so Liquibase
 * custom changes can read it; when changesets are tracked it also collects the ids of the
 * changesets that ran.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DatabaseChangeContext {

    private String tid;
    private boolean masterTenant;
    private String currentBuild;
    private boolean trackUpdateChangesets;

    @Setter(lombok.AccessLevel.NONE)
    private final List<String> executedChangesets = Collections.synchronizedList(new ArrayList<>());

    public DatabaseChangeContext() {
    }

    public DatabaseChangeContext(String tid, boolean masterTenant) {
        this.tid = tid;
        this.masterTenant = masterTenant;
    }

    public void addExecutedChangeset(String changesetId) {
        executedChangesets.add(changesetId);
    }

    @Override
    public String toString() {
        return "DatabaseChangeContext{tid='" + tid + "', masterTenant=" + masterTenant + ", currentBuild='" + currentBuild
                + "', executedChangesets=" + executedChangesets + "}";
    }
}
