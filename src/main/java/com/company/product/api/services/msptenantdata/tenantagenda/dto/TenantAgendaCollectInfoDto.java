/*
 * A flat transport record of one tenant agenda entry. The entry fields, the schedule fields
 * prefixed sch, the job schedule fields prefixed jobSch and the finished-run fields prefixed
 * finishedExecution sit side by side. Every field is an object or wrapper type, so any group that
 * is not set stays null.
 */
package com.company.product.api.services.msptenantdata.tenantagenda.dto;

import java.sql.Time;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * One agenda entry (a scheduled or finished job, repository maintenance or activity) of a tenant as it travels to the MSP console; enum values travel by name.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class TenantAgendaCollectInfoDto {

    private String vid;
    private String type;
    private String name;
    private DateTime createdTime;
    private Boolean running;
    private DateTime autoCreatedTime;
    private String autoTimezoneStr;
    /**
     * vid is the entry's string identifier, and schUuid and schName name its schedule.
     */
    private String schUuid;
    private Boolean schSilent;
    private Boolean schCalculateFromNow;
    private Boolean schRunNow;
    private Boolean schRunOnce;
    private String schRepoMaintenanceType;
    private String schName;
    private DateTime schReferenceTime;
    private DateTime schEffectiveDate;
    private String schType;
    /**
     * schStartTime and schEndTime are java.sql.Time values, a time of day, whereas the other
     * instants are Joda DateTime values.
     */
    private Time schStartTime;
    private Time schEndTime;
    private String schEveryType;
    private Integer schEvery;
    private String schTriggerItem;
    private Long schTriggerItemSchedule;
    private String schTriggerRunType;
    private String[] schTriggerEvents;
    private String schMonthlyEveryType;
    private Integer schDayOfWeek;
    private Integer schDayOfMonth;
    private Integer schMonth;
    private String schTimezone;
    private Long jobId;
    private String jobType;
    /**
     * jobSchId, vid and type also appear in TenantAgendaDeletableDto.
     */
    private Long jobSchId;
    private Boolean jobSchEnabled;
    private String jobSchRetentionType;
    private Integer on;
    private DateTime jobSchNextTriggeredRun;
    private String jobSchNextTriggeredRunType;
    private DateTime jobSchNextRun;
    private DateTime jobSchPreviousNextRun;
    private Integer jobSchPosition;
    private Integer jobSchCustomKeepSavepointCount;
    private String jobSchCustomKeepSavepointType;
    private Integer jobSchKeepImmutableSavepointCount;
    private Long jobSchEstimatedMillis;
    private Boolean jobSchJobEnabledForProcessing;
    /**
     * idItemExecution, together with the finishedExecution fields, describes a finished run;
     * TenantAgendaDeletableDto carries the same id.
     */
    private Long idItemExecution;
    private Integer finishedExecutionType;
    private String finishedExecutionTargetVid;
    private String finishedExecutionTargetSubVid;
    private String finishedExecutionTitle;
    private Integer finishedExecutionState;
    private DateTime finishedExecutionStarted;
    private DateTime finishedExecutionEnd;
    /**
     * Pairs with vid the way the lastUpdated and lastVid fields of TenantAgendaCollectRequest do,
     * and that request asks for the entries updated since the last collection.
     */
    private DateTime lastUpdated;
}
