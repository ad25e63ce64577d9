package com.company.product.services.ict.call;

import com.company.product.services.event.core.interfaces.BasicEvent;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * What ICT found for one source object before (or after) a run: whether the object may run
 * (RUN), whether a failed object may be retried (RETRY), facts about the source (FLAG), and the
 * changes to apply to the job (modifications: events such as a new disk or a removed source).
 */
public class RunIctOnSourceObjectResponse {

    /**
     * Decision about the run of the object. NEUTRAL means no check objected; FORCE_INITIAL asks
     * for a full (initial) run; SKIP leaves the object out; FAIL fails it. The stronger decision
     * wins when checks disagree: FAIL over SKIP over FORCE_INITIAL over NEUTRAL.
     */
    public enum RUN {
        NEUTRAL,
        FORCE_INITIAL,
        SKIP,
        FAIL
    }

    /**
     * Whether a failed object may be retried; PROHIBITED from any check wins.
     */
    public enum RETRY {
        NEUTRAL,
        PROHIBITED
    }

    public enum FLAG {
        SOURCE_ITEM_DOES_NOT_EXIST,
        SOURCE_ITEM_INVALID,
        SOURCE_VOLATILE_PRESENT,
        SOURCE_VOLATILE_SNAPSHOTS_PRESENT
    }

    private RUN run = RUN.NEUTRAL;

    private RETRY retry = RETRY.NEUTRAL;

    private final Set<FLAG> flags = EnumSet.noneOf(FLAG.class);

    private final List<BasicEvent> modifications = new ArrayList<>();

    public RUN getRun() {
        return run;
    }

    public RunIctOnSourceObjectResponse setRun(RUN run) {
        this.run = run == null ? RUN.NEUTRAL : run;
        return this;
    }

    public RETRY getRetry() {
        return retry;
    }

    public RunIctOnSourceObjectResponse setRetry(RETRY retry) {
        this.retry = retry == null ? RETRY.NEUTRAL : retry;
        return this;
    }

    /**
     * A failed or skipped object may be run again unless a check prohibited it.
     */
    public boolean shouldRetry() {
        return retry != RETRY.PROHIBITED;
    }

    public void addToFlags(FLAG flag) {
        flags.add(flag);
    }

    public boolean hasFlag(FLAG flag) {
        return flags.contains(flag);
    }

    public Set<FLAG> getFlags() {
        return flags;
    }

    public void addToModification(BasicEvent modification) {
        modifications.add(modification);
    }

    public List<BasicEvent> getModifications() {
        return modifications;
    }

    @Override
    public String toString() {
        return "RunIctOnSourceObjectResponse{run=" + run + ", retry=" + retry + ", flags=" + flags
                + ", modifications=" + modifications.size() + '}';
    }
}
