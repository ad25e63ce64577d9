/*
 * Holds the state shared across one site recovery action run: the action, its activity, the source
 * objects it acts on, the replication and realtime replication job objects, and a map of state
 * objects keyed by class. Setters return the context so calls can be chained. Lists are stored as
 * given, not copied, so later changes made by the caller show through.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call;

import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RunSiteRecoveryActionContext {
    private SiteRecoveryAction action;
    /**
     * Keyed by each state object's runtime class, so only one instance per class is kept; adding a
     * second object of the same class replaces the first.
     */
    private Map<Class, Object> actionStates = new HashMap<>(5);
    private List<SourceObject> actionObjects;
    private List<JobObject> replicationJobObjects;
    private List<JobObject> realtimeReplicationJobObjects;
    private EventConstants.ACTIVITY activity;


    /**
     * A null argument fails with a NullPointerException on getClass.
     */
    public void addActionState(Object actionState) {
        actionStates.put(actionState.getClass(), actionState);
    }


    public boolean hasActionState(Class clazz) {
        return actionStates.containsKey(clazz);
    }


    @SuppressWarnings("unchecked")
    public <T> T getActionState(Class<T> stateClass) {
        // Lookup uses the exact class, so a subclass instance is not found under its superclass
        // key, and an absent key returns null. The cast holds because each value is stored under
        // its own class.
        return (T) actionStates.get(stateClass);
    }


    public List<SourceObject> getActionObjects() {
        return actionObjects;
    }


    public RunSiteRecoveryActionContext setActionObjects(List<SourceObject> actionObjects) {
        this.actionObjects = actionObjects;
        return this;
    }


    public List<JobObject> getReplicationJobObjects() {
        return replicationJobObjects;
    }


    public RunSiteRecoveryActionContext setReplicationJobObjects(List<JobObject> replicationJobObjects) {
        this.replicationJobObjects = replicationJobObjects;
        return this;
    }


    public List<JobObject> getRealtimeReplicationJobObjects() {
        return realtimeReplicationJobObjects;
    }


    public RunSiteRecoveryActionContext setRealtimeReplicationJobObjects(final List<JobObject> realtimeReplicationJobObjects) {
        this.realtimeReplicationJobObjects = realtimeReplicationJobObjects;
        return this;
    }


    public EventConstants.ACTIVITY getActivity() {
        return activity;
    }


    public RunSiteRecoveryActionContext setActivity(EventConstants.ACTIVITY activity) {
        this.activity = activity;
        return this;
    }


    public SiteRecoveryAction getAction() {
        return action;
    }


    public RunSiteRecoveryActionContext setAction(SiteRecoveryAction action) {
        this.action = action;
        return this;
    }
}
