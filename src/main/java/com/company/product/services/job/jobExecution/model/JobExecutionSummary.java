/*
 * Holds the running and final figures of one job execution: progress, duration, speed, bytes
 * moved, per-VM outcome counts and the remote nodes used on each side. These are persisted in the
 * JobExecutionSummary table behind a read-write second-level cache. The constructor and field
 * initializers give every non-nullable column a starting value of zero, except scheduledRun, which
 * starts true, so a new summary can be saved before any figure is set. Most setters return this
 * for chaining. Two values are derived instead of stored: the running VM count and the compression
 * ratio.
 */
package com.company.product.services.job.jobExecution.model;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "JobExecutionSummary")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class JobExecutionSummary {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Progress", nullable = false)
    private Integer progress;

    /**
     * This field and dataTransferredUncompressed are the inputs of getCompressionRatio; both start
     * at 0, which keeps the ratio at 0 until uncompressed bytes are recorded.
     */
    @Basic
    @Column(name = "dataTransferred", nullable = false)
    private Long dataTransferred = 0L;

    @Basic
    @Column(name = "dataTransferredUncompressed", nullable = false)
    private Long dataTransferredUncompressed = 0L;

    @Basic
    @Column(name = "duration", nullable = false)
    private Long duration;

    @Basic
    @Column(name = "speed", nullable = false)
    private Long speed;

    /**
     * Defaults to true, so a run counts as scheduled unless a caller sets it to false.
     */
    @Basic
    @Column(name = "scheduledRun", nullable = false)
    private Boolean scheduledRun = true;

    @Basic
    @Column(name = "vmWaitingCount", nullable = false)
    private Integer vmWaitingCount;

    /**
     * The per-VM outcome counters start at 0, change only through their setters, and are all
     * subtracted in getVmRunningCount.
     */
    @Basic
    @Column(name = "vmPlannedCount", nullable = false)
    private Integer vmPlannedCount = 0;

    @Basic
    @Column(name = "vmOkCount", nullable = false)
    private Integer vmOkCount = 0;

    @Basic
    @Column(name = "vmStoppedCount", nullable = false)
    private Integer vmStoppedCount = 0;

    @Basic
    @Column(name = "vmFailedCount", nullable = false)
    private Integer vmFailedCount = 0;

    @Basic
    @Column(name = "vmSkippedCount", nullable = false)
    private Integer vmSkippedCount = 0;

    @Basic
    @Column(name = "ScheduleName", nullable = true)
    private String scheduleName;

    @ElementCollection
    @CollectionTable(name = "JobExecutionSummaryToSourceRemoteNodes", joinColumns = @JoinColumn(name = "JESid"))
    @Column(name = "SourceRnId")
    @OrderColumn
    private List<Long> usedSourceNodes;

    @ElementCollection
    @CollectionTable(name = "JobExecutionSummaryToTargetRemoteNodes", joinColumns = @JoinColumn(name = "JESid"))
    @Column(name = "SourceRnId")
    @OrderColumn
    private List<Long> usedTargetNodes;

    /**
     * Progress, duration, speed and vmWaitingCount get their zeros here instead of from
     * initializers; either way they are non-null before the first persist. The capacity of 2 is
     * only an initial size, and the lists grow as nodes are added.
     */
    public JobExecutionSummary() {
        this.vmWaitingCount = 0;
        this.progress = 0;
        this.duration = 0L;
        this.speed = 0L;
        this.usedSourceNodes = new ArrayList<>(2);
        this.usedTargetNodes = new ArrayList<>(2);
    }

    public Long getDataTransferredUncompressed() {
        return dataTransferredUncompressed;
    }

    public JobExecutionSummary setDataTransferredUncompressed(Long dataTransferredUncompressed) {
        this.dataTransferredUncompressed = dataTransferredUncompressed;
        return this;
    }

    /**
     * Returns the held list itself, and no setter exists, so callers record nodes by adding to the
     * returned list; getUsedTargetNodes works the same way.
     */
    public List<Long> getUsedSourceNodes() {
        return usedSourceNodes;
    }

    public List<Long> getUsedTargetNodes() {
        return usedTargetNodes;
    }

    public Long getDuration() {
        return this.duration;
    }

    public JobExecutionSummary setDuration(Long duration) {
        this.duration = duration;
        return this;
    }

    public Long getId() {
        return id;
    }

    public Integer getVmPlannedCount() {
        return vmPlannedCount;
    }

    public JobExecutionSummary setVmPlannedCount(Integer vmPlannedCount) {
        this.vmPlannedCount = vmPlannedCount;
        return this;
    }

    public Long getSpeed() {
        return speed;
    }

    public void setSpeed(Long speed) {
        this.speed = speed;
    }

    public Integer getVmOkCount() {
        return vmOkCount;
    }

    public JobExecutionSummary setVmOkCount(Integer vmOkCount) {
        this.vmOkCount = vmOkCount;
        return this;
    }

    public Integer getProgress() {
        return progress;
    }

    public JobExecutionSummary setProgress(Integer progress) {
        this.progress = progress;
        return this;
    }

    public Integer getVmStoppedCount() {
        return vmStoppedCount;
    }

    public JobExecutionSummary setVmStoppedCount(Integer vmStoppedCount) {
        this.vmStoppedCount = vmStoppedCount;
        return this;
    }

    public Integer getVmFailedCount() {
        return vmFailedCount;
    }

    public JobExecutionSummary setVmFailedCount(Integer vmFailedCount) {
        this.vmFailedCount = vmFailedCount;
        return this;
    }

    public Integer getVmSkippedCount() {
        return vmSkippedCount;
    }

    public JobExecutionSummary setVmSkippedCount(Integer vmSkippedCount) {
        this.vmSkippedCount = vmSkippedCount;
        return this;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getDataTransferred() {
        return dataTransferred;
    }

    public JobExecutionSummary setDataTransferred(Long dataTransferred) {
        this.dataTransferred = dataTransferred;
        return this;
    }

    public Boolean getScheduledRun() {
        return scheduledRun;
    }

    public JobExecutionSummary setScheduledRun(Boolean scheduledRun) {
        this.scheduledRun = scheduledRun;
        return this;
    }

    public Integer getVmWaitingCount() {
        return vmWaitingCount;
    }

    public JobExecutionSummary setVmWaitingCount(Integer vmWaitingCount) {
        this.vmWaitingCount = vmWaitingCount;
        return this;
    }

    /**
     * Counts whatever is planned but not yet ok, failed, skipped, stopped or waiting. For example,
     * planned 10, ok 3, failed 1, skipped 0, stopped 0 and waiting 2 give 4. Unboxing throws
     * NullPointerException if any count was set to null, and nothing keeps the result from going
     * below zero.
     */
    public int getVmRunningCount() {
        return vmPlannedCount - vmOkCount - vmFailedCount - vmSkippedCount - vmStoppedCount - vmWaitingCount;
    }

    public String getScheduleName() {
        return scheduleName;
    }

    public JobExecutionSummary setScheduleName(String scheduleName) {
        this.scheduleName = scheduleName;
        return this;
    }

    /**
     * Gives the percent of bytes saved multiplied by 100. Long integer division makes it move only
     * in steps of 100: transferred 333 of 1000 uncompressed gives 33300 / 1000 = 33, then 100 - 33
     * = 67, then 6700. Either value null, or uncompressed 0, returns 0, and transferred above
     * uncompressed gives a negative result.
     */
    public int getCompressionRatio() {
        return dataTransferredUncompressed == null || dataTransferred == null || dataTransferredUncompressed == 0
                ? 0
                : (int) (100 * (100 - (dataTransferred * 100 / dataTransferredUncompressed)));
    }

    @Override
    public String toString() {
        return "JSE id=" + id +
                ", scheduledRun=" + scheduledRun +
                ", scheduleName=" + scheduleName;
    }
}
