/*
 * Holds the state of one agent virtual mount session: the mount session object, the agent session
 * context, an app-scan flag, a single cached listing result, a searcher, an opening-in-progress
 * flag and three keyed caches of listing results. The setters for the mount session, agent context
 * and app scan return this, and me() returns this, so the base class's fluent setters yield the
 * concrete type. Each cache is a LinkedHashMap in access order that drops its least recently used
 * entry once it grows past a constant limit. The volatile keyword covers only the field
 * references, not the contents of the maps.
 */
package com.company.product.services.rts.rts.core.model;

import com.company.product.api.plugin.features.virtualmount.VirtualMountSession;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.model.AbstractFlrSessionContext;
import com.company.product.services.flr.core.model.FlrSessionListResult;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Session context data related to agent virtual mount operation.
 *
 */
public class VirtualMountSessionContext extends AbstractFlrSessionContext<VirtualMountSessionContext> {

    /**
     * Volatile, so a mount session set by one thread is seen by other threads that call
     * getVirtualMountSession.
     */
    private volatile VirtualMountSession virtualMountSession;
    
    private AgentSessionContext agentSessionContext;
    
    /**
     * Boxed Boolean, so it stays null until setAppScan is called, and getAppScan hands that null
     * to callers.
     */
    private volatile Boolean appScan;

    /**
     * A single listing result held apart from the keyed caches below, and only replaced through
     * its setter.
     */
    private FlrSessionListResult virtualMountSessionListResult;
    
    private VirtualMountContextSearcher virtualMountContextSearcher;
    
    /**
     * Reading and setting this flag are separate calls, so a check followed by a set in a caller
     * is not atomic.
     */
    private volatile boolean isOpeningInProgress;
    /**
     * Cache for session content browsing.
     */
    private volatile Map<String, FlrSessionListResult> listResultCache =
            new LinkedHashMap< String, FlrSessionListResult >(10, 0.75f, true) {
                // The constructor's third argument true selects access order, so get() moves an
                // entry to the end and the eldest entry is the least recently used one.
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, FlrSessionListResult> eldest) {
                    // Called after each insertion; returning true removes the eldest entry, so
                    // with a limit of N the N+1-th distinct key evicts the least recently read or
                    // written entry.
                    return size() > FlrConstants.CACHE_MAX_ENTRIES; // max size
                }
            };
            

    /**
     * Uses the same LRU layout for filesystem listings, kept separate so evictions here never
     * touch listResultCache.
     */
    private volatile Map<String, FlrSessionListResult> listFilesystemResultCache =
            new LinkedHashMap< String, FlrSessionListResult >(10, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, FlrSessionListResult> eldest) {
                    return size() > FlrConstants.CACHE_MAX_ENTRIES; // max size
                }
            };
            
    /**
     * Starts with a larger initial capacity of 30 and is bounded by its own limit,
     * AD_LIST_CACHE_MAX_ENTRIES.
     */
    private volatile Map<String, FlrSessionListResult> msAdListResultCache =
    		new LinkedHashMap< String, FlrSessionListResult >(30, 0.75f, true) {
    			@Override
                protected boolean removeEldestEntry(Map.Entry<String, FlrSessionListResult> eldest) {
                    return size() > FlrConstants.AD_LIST_CACHE_MAX_ENTRIES; // max size
                }
            };
            
    
    /**
     * Returns cached result of agent virtual mount listing.
     *
     * @return cached result of agent virtual mount.
     */
    public FlrSessionListResult getVirtualMountSessionListResult() {
        return virtualMountSessionListResult;
    }

    /**
     * Caches the result of agent virtual mount listing.
     * 
     * @param virtualMountSessionListResult the result to store in the context.
     */
    public void setVirtualMountSessionListResult(FlrSessionListResult virtualMountSessionListResult) {
        this.virtualMountSessionListResult = virtualMountSessionListResult;
    }
    
    /**
     * Constructs session context with specified id.
     *
     * @param sessionUuid session id.
     */
    public VirtualMountSessionContext(String sessionUuid) {
        // This is the only constructor; it sets the inherited uuid directly, and the remaining
        // state stays null or false until a setter runs.
        this.uuid = sessionUuid;
    }
    
    /**
     * Returns virtual mount context searcher.
     *
     * @return context searcher previously stored in the context.
     */
    public VirtualMountContextSearcher getVirtualMountContextSearcher() {
        return virtualMountContextSearcher;
    }

    /**
     * Caches the context specific search information.
     *
     * @param virtualMountContextSearcher context search information.
     */
    public void setVirtualMountContextSearcher(VirtualMountContextSearcher virtualMountContextSearcher) {
        this.virtualMountContextSearcher = virtualMountContextSearcher;
    }

    /**
     * Clears context searcher.
     */
    public void clearVirtualMountContextSearcher() {
        // Afterwards getVirtualMountContextSearcher returns null until a new searcher is set.
        setVirtualMountContextSearcher(null);
    }
 

    @Override
    protected VirtualMountSessionContext me() {
        return this;
    }

    public VirtualMountSession getVirtualMountSession() {
        return virtualMountSession;
    }

    public VirtualMountSessionContext setVirtualMountSession(VirtualMountSession virtualMountSession) {
        this.virtualMountSession = virtualMountSession;
        return this;
    }

	/**
	 * Returns the live map rather than a copy, so a caller that clears or fills it changes this
	 * context's cache.
	 */
	@Override
	public Map<String, FlrSessionListResult> getListResultCache() {
		return listResultCache;
	}
	
	@Override
	public AgentSessionContext getAgentSessionContext() {
		return agentSessionContext;
	}

	@Override
	public VirtualMountSessionContext setAgentSessionContext(AgentSessionContext agentSessionContext) {
		this.agentSessionContext = agentSessionContext;
		return this;
	}
	
	@Override
	public Boolean getAppScan() {
		return appScan;
	}

	@Override
	public VirtualMountSessionContext setAppScan(Boolean appScan) {
		this.appScan = appScan;
		return this;
	}

	public Map<String, FlrSessionListResult> getListFilesystemResultCache() {
		return listFilesystemResultCache;
	}

	public Map<String, FlrSessionListResult> getMsAdListResultCache() {
		return msAdListResultCache;
	}

	public boolean isOpeningInProgress() {
		return isOpeningInProgress;
	}

	/**
	 * Only writes the flag; nothing in this class reads it except isOpeningInProgress.
	 */
	public void setOpeningInProgress(boolean isOpeningInProgress) {
		this.isOpeningInProgress = isOpeningInProgress;
	}	

}
