package com.company.product.services.job.management.core.dto;

import lombok.Generated;

public class RealtimeSavepoint {
    private Long time;
    private String name;
    private int appAware;
    private int journalExtentId;

    @Generated
    public Long getTime() {
        return this.time;
    }

    @Generated
    public String getName() {
        return this.name;
    }

    @Generated
    public int getAppAware() {
        return this.appAware;
    }

    @Generated
    public int getJournalExtentId() {
        return this.journalExtentId;
    }

    @Generated
    public RealtimeSavepoint setTime(final Long time) {
        this.time = time;
        return this;
    }

    @Generated
    public RealtimeSavepoint setName(final String name) {
        this.name = name;
        return this;
    }

    @Generated
    public RealtimeSavepoint setAppAware(final int appAware) {
        this.appAware = appAware;
        return this;
    }

    @Generated
    public RealtimeSavepoint setJournalExtentId(final int journalExtentId) {
        this.journalExtentId = journalExtentId;
        return this;
    }
}
