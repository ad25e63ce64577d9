package com.company.product.services.transporter.loadBalancing.dto;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.transporter.core.dto.RequestDescription;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.joda.time.DateTime;

/**
 * A load request moves through FLOW states. Threads blocked in waitOn() are released only through
 * advance() or closeAndWake().
 */
public class LoadRequest {

    public enum FLOW {
        CREATED,//brand new request just created and not yet handled by the load balancer
        WAITING_OTHERS,//this request is waiting because some other job request which it depends on holds needed transporters
        WAITING,//this request can not be satisfied because it points at some transporters holding other job's request and is waiting to gain those transporters
        SATISFIED,//request has been satisfied but client does not yet know it
        CLOSED//request was satisfied and it has been handled by client and is ready for being destroyed
    }

    public enum CLOSE_REASON {
        DONE,//Load request has been satisfied successfully
        REQUEST_TIMEOUT,//Load request has timed out
        GLOBAL_TIMEOUT,//Load request has not been satisfied before all transporters for this tenant are disabled and there is no chance it will happen
        STOP,//External actor has set a stop signal on this request
        CANCEL//Request has been cancelled internally
    }

    private long id;
    private RequestDescription requestDescription;
    //When created for other request which is waiting, this value might be null
    private Long jobIdentifier;
    private Long actionIdentifier;
    private Map<Long, LoadDetailsHolder> requestedLoad;
    private Map<Long, LoadDetailsHolder> allocatedLoad;
    /**
     * Volatile so the unlocked isX() and dumpFlow() readers see changes made by the synchronized
     * setters.
     */
    private volatile FLOW flow;
    private volatile CLOSE_REASON closeReason;
    private DateTime createdTimestamp;
    private Integer waitingTimeoutSeconds;
    private StopListener stopListener;
    private boolean waitingStateReported;
    private Long[] busyTransporters;
    //This value holds max transporter load value to which the transporter that does this load should be limited to
    private Integer limitedTransporterLoad;
    private boolean limited;
    private boolean highPriorityLoad;
    private Integer jobPriority;

    /**
     * Shared by every instance, so ids are unique across all requests in the process. The first id
     * is 1.
     */
    private static AtomicLong idGenerator = new AtomicLong(0);

    //When this constructor is invoked, jobId has not yet been assigned
    public LoadRequest(RequestDescription requestDescription, @N Integer waitingTimeoutSeconds, @N StopListener stopListener,
                       boolean highPriorityLoad, @N Integer jobPriority) {
        // Job id, action id and limited load are all null, so this is neither a job request nor an
        // action request.
        this(null, requestDescription, waitingTimeoutSeconds, stopListener, null, highPriorityLoad, jobPriority);
    }

    //When this constructor is invoked, it is used for a new job already created, jobId is already assigned to the job self and not the request
    public LoadRequest(Long jobIdentifier, RequestDescription requestDescription, @N Integer waitingTimeoutSeconds,
                       @N StopListener stopListener, @N Integer limitedTransporterLoad, boolean highPriorityLoad, @N Integer jobPriority) {
        // actionIdentifier stays null, so a non-null jobIdentifier makes this a job request.
        this(jobIdentifier, null, requestDescription, waitingTimeoutSeconds, stopListener, limitedTransporterLoad, highPriorityLoad, jobPriority);
    }

    public LoadRequest(Long jobIdentifier, Long actionIdentifier, RequestDescription requestDescription, @N Integer waitingTimeoutSeconds,
                       @N StopListener stopListener, @N Integer limitedTransporterLoad, boolean highPriorityLoad, @N Integer jobPriority) {
        this.jobIdentifier = jobIdentifier;
        this.actionIdentifier = actionIdentifier;
        this.stopListener = stopListener;

        this.id = idGenerator.incrementAndGet();
        this.requestDescription = requestDescription;
        this.waitingTimeoutSeconds = waitingTimeoutSeconds;
        // Every request starts as CREATED. requestedLoad and allocatedLoad stay null until
        // initialize() runs.
        this.flow = FLOW.CREATED;
        this.createdTimestamp = DateTime.now();
        this.limitedTransporterLoad = limitedTransporterLoad;
        this.limited = false;
        this.highPriorityLoad = highPriorityLoad;
        this.jobPriority = jobPriority;
    }

    public boolean isCreated() {
        return flow.equals(FLOW.CREATED);
    }

    public boolean isWaiting() {
        return flow.equals(FLOW.WAITING);
    }

    public boolean isWaitingOthers() {
        return flow.equals(FLOW.WAITING_OTHERS);
    }

    public boolean isSatisfied() {
        return flow.equals(FLOW.SATISFIED);
    }

    public boolean isClosed() {
        return flow.equals(FLOW.CLOSED);
    }

    public DateTime getCreatedTimestamp() {
        return createdTimestamp;
    }

    public Integer getWaitingTimeoutSeconds() {
        return waitingTimeoutSeconds;
    }

    /**
     * Copies requestedLoad, so later changes to the caller's map do not reach this request. A null
     * map fails here. Clears any earlier allocation but leaves flow unchanged.
     */
    public synchronized void initialize(@N Integer waitingTimeoutSeconds, @N StopListener stopListener, Map<Long, LoadDetailsHolder> requestedLoad, boolean highPriorityLoad) {
        this.waitingTimeoutSeconds = waitingTimeoutSeconds;
        this.stopListener = stopListener;
        this.requestedLoad = new HashMap<>(requestedLoad);
        this.allocatedLoad = null;
        this.highPriorityLoad = highPriorityLoad;
    }

    public StopListener getStopListener() {
        return stopListener;
    }

    public synchronized LoadRequest setSatisfied() {
        flow = FLOW.SATISFIED;
        return this;
    }

    /**
     * busyTransporters is kept as the given array, not copied.
     */
    public synchronized LoadRequest setWaiting(Long[] busyTransporters, boolean limited) {
        this.flow = FLOW.WAITING;
        this.busyTransporters = busyTransporters;
        this.limited = limited;
        return this;
    }

    public synchronized LoadRequest setWaitingOthers() {
        this.flow = FLOW.WAITING_OTHERS;
        return this;
    }

    /**
     * Only WAITING and WAITING_OTHERS block, and any other state returns at once. The loop
     * re-checks after every wakeup, so a notify alone does not release a waiter while flow is
     * still a waiting state.
     */
    public synchronized void waitOn() throws InterruptedException {
        while (flow.equals(FLOW.WAITING_OTHERS) || flow.equals(FLOW.WAITING)) {
            //Released when advance() notifies the waiting threads
            wait();
        }
    }

    /**
     * Does not change flow. Waiters wake, re-check flow and go back to sleep unless flow has
     * already left the waiting states.
     */
    public synchronized void advance(Map<Long, LoadDetailsHolder> allocatedLoad) {
        allocateLoad(allocatedLoad);
        notifyAll();//Wakes every thread blocked in waitOn()
    }

    public synchronized void allocateLoad(Map<Long, LoadDetailsHolder> allocatedLoad) {
        this.allocatedLoad = allocatedLoad;
    }

    /**
     * Every call overwrites closeReason. flow is set to CLOSED before waking, so released waiters
     * leave the loop. Only a waiting request gets its allocation replaced by an empty map. In
     * other states the current allocation is kept.
     */
    public synchronized void closeAndWake(CLOSE_REASON reason) {
        this.closeReason = reason;
        if (flow.equals(FLOW.WAITING) || flow.equals(FLOW.WAITING_OTHERS)) {
            flow = FLOW.CLOSED;
            advance(Collections.emptyMap());
        } else {
            flow = FLOW.CLOSED;
        }
    }

    public Map<Long, LoadDetailsHolder> getRequestedLoad() {
        return requestedLoad;
    }

    public Map<Long, LoadDetailsHolder> getAllocatedLoad() {
        return allocatedLoad;
    }

    public long getId() {
        return id;
    }

    public boolean isWaitingStateReported() {
        return waitingStateReported;
    }

    /**
     * Not synchronized, unlike the flow setters.
     */
    public LoadRequest setWaitingStateReported(boolean waitingStateReported) {
        this.waitingStateReported = waitingStateReported;
        return this;
    }

    public Long getJobIdentifier() {
        return jobIdentifier;
    }

    public Long getActionIdentifier() {
        return actionIdentifier;
    }

    public Integer getLimitedTransporterLoad() {
        return limitedTransporterLoad;
    }

    public boolean hasLimitedTransporterLoad() {
        return limitedTransporterLoad != null;
    }

    /**
     * A job request has a job id and no action id. Any request with an action id is an action
     * request, whether or not it has a job id.
     */
    public boolean isJobRequest() {
        return (jobIdentifier != null && actionIdentifier == null);
    }

    public boolean isActionRequest() {
        return (actionIdentifier != null);
    }

    public RequestDescription getRequestDescription() {
        return requestDescription;
    }

    public Long[] getBusyTransporters() {
        return busyTransporters;
    }

    public boolean isLimited() {
        return limited;
    }

    public CLOSE_REASON getCloseReason() {
        return closeReason;
    }

    public boolean isHighPriorityLoad() {
        return highPriorityLoad;
    }

    /**
     * A missing priority reads as 0, but toString() shows the raw null.
     */
    public Integer getJobPriority() {
        if(jobPriority == null) {
            return 0;
        }
        return jobPriority;
    }

    public synchronized LoadRequest setJobPriority(Integer jobPriority) {
        this.jobPriority = jobPriority;
        return this;
    }

    public String dumpFlow() {
        return String.valueOf(flow);
    }

    @Override
    public String toString() {
        return "LoadRequest{" +
                "id=" + id +
                ", jobId=" + jobIdentifier +
                ", limitedTransporterLoad=" + limitedTransporterLoad +
                ", requestDescription=" + requestDescription +
                ", requestedLoad=" + (requestedLoad != null ? new SerializationUtils.PrettyPrintingMap<>(requestedLoad).toStringNoNewline() : "null") +
                ", allocatedLoad=" + (allocatedLoad != null ? new SerializationUtils.PrettyPrintingMap<>(allocatedLoad).toStringNoNewline() : "null") +
                ", flow=" + flow +
                ", closeReason=" + closeReason +
                ", createdTimestamp=" + createdTimestamp +
                ", waitingTimeoutSeconds=" + waitingTimeoutSeconds +
                ", waitingStateReported=" + waitingStateReported +
                ", busyTransporters=" + Arrays.toString(busyTransporters) +
                ", limited=" + limited +
                ", highPriorityLoad=" + highPriorityLoad +
                ", jobPriority=" + jobPriority +
                '}';
    }
}
