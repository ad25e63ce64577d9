/*
 * JPA entity for one agenda item of a tenant, mapped to the TenantActivities table. Each row
 * flattens three groups of values into plain columns: a schedule's settings, the linked job's
 * schedule state and the details of a finished execution. Lombok generates chained accessors for
 * most fields. The trigger events are handwritten instead, stored as one semicolon-joined string
 * and exposed as an enum array. Four Boolean schedule flags are also handwritten and read null as
 * false. isTriggerSchedule and isPeriodicSchedule look at the job retention type first and fall
 * back to the schedule type.
 */
package com.company.product.services.msptenantdata.tenantagenda.core.model;

import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.msptenantdata.core.model.TenantDataCollectModel;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.util.ScheduleUtils;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.sql.Time;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Field access makes Hibernate read and write the fields directly, bypassing the handwritten
 * getters. A null flag therefore stays null in the database even though its getter reports false.
 * With chain set, every generated setter returns this, matching the handwritten
 * setSchTriggerEvents.
 */
@Entity @Table(name = "TenantActivities") @Access(AccessType.FIELD)
@Getter @Setter @Accessors(chain = true)
public class TenantAgenda implements TenantDataCollectModel {

  public enum TYPE {
    /** Representa a tarefa configurada pelo usuario. */
    JOB,
    /** Representa a atualizacao automatica da aplicação. */
    AUTO_UPDATE,
    /** Representa a manutenção do repositório da conta. */
    REPO_MAINTENANCE,
    /** Representa o backup da propria conta. */
    SELF_BACKUP
  }

  /**
   * Property paths for query building. The dotted forms navigate through the tenant association,
   * so "tenant.uuid" filters on the related Tenant's uuid.
   */
  public static final String TENANT_FIELD = "tenant";
  public static final String TENANT_UUID_FIELD = TENANT_FIELD + ".uuid";
  public static final String TENANT_ID_FIELD = TENANT_FIELD + ".id";
  public final static String VID_FIELD = "vid";
  public static final String TYPE_FIELD = "type";
  public static final String RUNNING_FIELD = "running";
  public static final String ID_EXECUTION_FIELD = "idItemExecution";

  @Id @GeneratedValue(strategy = GenerationType.IDENTITY) @Column(name = "Id")
  private Long id;

  @Basic @Column(name = "Vid", nullable = true)
  private String vid;

  @Basic @Column(name = "Type", nullable = true)
  private TYPE type;

  @Basic @Column(name = "Name", nullable = true)
  private String name;

  @Column(name = "CreatedTime")
  @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
  private DateTime createdTime;

  @Basic @Column(name = "Running", nullable = true)
  private Boolean running;

  /**
   * The tenant is nullable, and toString guards against null before reading its uuid.
   */
  @ManyToOne(fetch = FetchType.LAZY) @JoinColumn(name = "TenantId", nullable = true)
  private Tenant tenant;

  // ********* START - JOB DETAILS ***********
  // ---> Schedule associado ao projeto.
  @Column(name = "AutoCreatedTime")
  @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
  private DateTime autoCreatedTime;
  @Basic @Column(name = "AutoTimezoneStr", nullable = true)
  private String autoTimezoneStr; // zoneId

  @Basic @Column(name = "SchUuid", nullable = true)
  private String schUuid;
  /**
   * Property name of schUuid, kept next to its field so renaming one reminds the maintainer of the
   * other.
   */
  public static final String SCHEDULE_UUID_FIELD = "schUuid";

  @Basic @Column(name = "SchSilent", nullable = true)
  private Boolean schSilent;

  // Se true, o schedule calcula o proximo run baseado na hora atual.
  @Basic @Column(name = "SchCalculateFromNow", nullable = true)
  private Boolean schCalculateFromNow;

  // Se true, o schedule eh executado assim que salvo
  @Basic @Column(name = "SchRunNow", nullable = true)
  private Boolean schRunNow;

  @Basic @Column(name = "SchRunOnce", nullable = true)
  private Boolean schRunOnce;

  // Usado para caracterizar os schedules de maintenance do repositorio.
  @Basic @Column(name = "SchRepoMaintenanceType", nullable = true)
  private SCHEDULE_REPO_MAINTENANCE_TYPE schRepoMaintenanceType;
  /**
   * Property name used to filter agenda rows by repository maintenance kind.
   */
  public static final String SCHEDULE_REPO_TYPE_FIELD = "schRepoMaintenanceType";

  @Basic @Column(name = "SchName", nullable = true)
  private String schName;

  @Column(name = "SchReferenceTime")
  @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
  private DateTime schReferenceTime;

  @Column(name = "SchEffectiveDate")
  @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
  private DateTime schEffectiveDate;

  @Basic @Column(name = "SchType", nullable = true)
  private ScheduleConstants.ScheduleType schType;

  @Basic @Column(name = "SchStartTime", nullable = true)
  private Time schStartTime;

  @Basic @Column(name = "SchEndTime", nullable = true)
  private Time schEndTime;

  @Basic @Column(name = "SchEveryType", nullable = true)
  private ScheduleConstants.EveryType schEveryType;

  @Basic @Column(name = "SchTimezone", nullable = true)
  private String schTimezone;

  @Basic @Column(name = "SchEvery", nullable = true)
  private java.lang.Integer schEvery;

  @Basic @Column(name = "SchTriggerItem", nullable = true)
  private String schTriggerItem;

  @Basic @Column(name = "SchTriggerItemSchedule", nullable = true)
  private java.lang.Long schTriggerItemSchedule;

  @Column(name = "SchTriggerRunType", nullable = true)
  private ScheduleConstants.TriggerRunType schTriggerRunType;

  /**
   * Holds the trigger event names joined by SEPARATOR. Lombok generates no accessors for it
   * because methods with these names already exist, so callers only ever see the enum array form.
   */
  @Basic @Column(name = "SchTriggerEvents", nullable = true)
  private String schTriggerEvents;

  @Basic @Column(name = "SchMonthlyEveryType", nullable = true)
  private ScheduleConstants.MonthlyEveryType schMonthlyEveryType;

  @Basic @Column(name = "SchDayOfWeek", nullable = true)
  private Integer schDayOfWeek;
  @Basic @Column(name = "SchDayOfMonth", nullable = true)
  private Integer schDayOfMonth;
  @Basic @Column(name = "SchMonth", nullable = true)
  private Integer schMonth;
  // ---> Fim schedule associado ao projeto

  //Dados do job associado ao projeto
  @Basic @Column(name = "JobId", nullable = true)
  private Long jobId;

  @Basic @Column(name = "JobType", nullable = true)
  private Job.TYPE jobType;

  @Basic @Column(name = "JobSchId", nullable = true)
  private Long jobSchId;
  /**
   * Property name of jobSchId for queries that match agenda rows to a job schedule.
   */
  public static final String JOB_SCHEDULE_ID_FIELD = "jobSchId";

  @Basic @Column(name = "JobSchEnabled", nullable = true)
  private Boolean jobSchEnabled;

  @Basic @Column(name = "JobSchRetentionType", nullable = true)
  private JobScheduleConstants.ScheduleRetentionType jobSchRetentionType;

  /**
   * Mapped to JobSchOnDays, yet the field is named on, so Lombok's accessors are getOn and setOn.
   */
  @Basic @Column(name = "JobSchOnDays", nullable = true)
  private java.lang.Integer on;

  @Column(name = "JobSchNextTriggeredRun", nullable = true)
  @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
  private DateTime jobSchNextTriggeredRun;

  @Basic @Column(name = "JobSchNextTriggeredRunType", nullable = true)
  private JobExecution.RUN_TYPE jobSchNextTriggeredRunType;

  @Column(name = "JobSchNextRun")
  @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
  private DateTime jobSchNextRun;

  @Column(name = "JobSchPreviousNextRun")
  @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
  private DateTime jobSchPreviousNextRun;

  @Basic @Column(name = "JobSchPosition", nullable = true)
  private java.lang.Integer jobSchPosition;

  @Basic @Column(name = "JobSchCustomKeepSavepointCount", nullable = true)
  private java.lang.Integer jobSchCustomKeepSavepointCount;

  @Basic @Column(name = "JobSchCustomKeepSavepointType", nullable = true)
  private JobScheduleConstants.CustomKeepSavepointType jobSchCustomKeepSavepointType;

  @Basic @Column(name = "JobSchKeepImmutableSavepointCount", nullable = true)
  private java.lang.Integer jobSchKeepImmutableSavepointCount;

  @Basic @Column(name = "JobSchEstimatedMillis", nullable = true)
  private Long jobSchEstimatedMillis;

  @Basic @Column(name = "JobSchJobEnabledForProcessing", nullable = true)
  private Boolean jobSchJobEnabledForProcessing;
  // ********* END - JOB DETAILS ***********

  // ********* START - FINISHED EXECUTION ***********
  @Basic @Column(name = "IdItemExecution", nullable = true)
  private Long idItemExecution;

  @Basic @Column(name = "FinishedExecutionType", nullable = true)
  private Integer finishedExecutionType;

  @Basic @Column(name = "FinishedExecutionTargetVid", nullable = true)
  private String finishedExecutionTargetVid;

  @Basic @Column(name = "FinishedExecutionTargetSubVid", nullable = true)
  private String finishedExecutionTargetSubVid;

  @Basic @Column(name = "FinishedExecutionTitle", nullable = true)
  private String finishedExecutionTitle;

  @Basic @Column(name = "FinishedExecutionState", nullable = true)
  private Integer finishedExecutionState;

  @Column(name = "FinishedExecutionStarted")
  @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
  private DateTime finishedExecutionStarted;

  @Column(name = "FinishedExecutionEnd")
  @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
  private DateTime finishedExecutionEnd;
  // ********* END - FINISHED EXECUTION ***********

  @Column(name = "LastUpdated")
  @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
  private DateTime lastUpdated;

  /**
   * Shared by the trigger event getter and setter. Changing it would leave previously stored
   * strings split on the wrong character.
   */
  private static final String SEPARATOR = ";";

  public TenantAgenda() {
  }

  /**
   * A null or empty column yields null, not an empty array. Otherwise each piece goes through
   * valueOf, so a stored value of two names joined by ";" becomes a two-element array in the same
   * order. An unknown name makes valueOf throw IllegalArgumentException.
   */
  public ScheduleConstants.TriggerEvent[] getSchTriggerEvents() {
    if (schTriggerEvents != null && !schTriggerEvents.isEmpty()) {
      // String.split drops trailing empty pieces. A leading or doubled separator, however, leaves
      // an empty piece that valueOf rejects.
      String[] events = schTriggerEvents.split(SEPARATOR);
      ScheduleConstants.TriggerEvent[] triggerEvents = new ScheduleConstants.TriggerEvent[events.length];
      for (int i = 0; i < events.length; i++) {
        triggerEvents[i] = ScheduleConstants.TriggerEvent.valueOf(events[i]);
      }
      return triggerEvents;
    }
    return null;
  }

  /**
   * A null or empty array is stored as null, so reading it back gives null rather than an empty
   * array.
   */
  public TenantAgenda setSchTriggerEvents(ScheduleConstants.TriggerEvent[] triggerEvents) {
    if (triggerEvents == null || triggerEvents.length == 0) {
      this.schTriggerEvents = null;
    } else {
      // join writes each element's string form. The getter can read it back only while that form
      // equals the constant name.
      this.schTriggerEvents = StringUtils.join(triggerEvents, SEPARATOR);
    }
    return this;
  }

  /**
   * The retention type, when set, decides on its own. Otherwise the result comes from schType, and
   * equals is called on it directly, so schType must not be null when the retention type is null.
   */
  public boolean isTriggerSchedule() {
    if (getJobSchRetentionType()!=null)
      return this.getJobSchRetentionType().equals(JobScheduleConstants.ScheduleRetentionType.RUN_AFTER_JOB);
    else
      return this.getSchType().equals(ScheduleConstants.ScheduleType.TRIGGER);
  }

  /**
   * Unlike isTriggerSchedule, the comparisons start from the constant, so a null retention type
   * together with a null schType yields false instead of throwing.
   */
  public boolean isPeriodicSchedule() {
    if (getJobSchRetentionType()!=null)
      return JobScheduleConstants.ScheduleRetentionType.PERIODIC.equals(this.jobSchRetentionType);
    else
      return ScheduleConstants.ScheduleType.PERIODICALLY.equals(this.schType);
  }

  /**
   * Passes the job schedule enabled flag, the schedule type and the stored timezone to
   * ScheduleUtils, which chooses the result.
   */
  public String jobSchResolveTimezone() {
    return ScheduleUtils.resolveTimezone(this.jobSchEnabled, getSchType(), this.schTimezone);
  }

  /**
   * Returns false for a null column, so callers can unbox the result without a null check. The
   * stored value is left unchanged.
   */
  public Boolean getSchSilent() {
    if (schSilent != null) {
      return schSilent;
    } else {
      return false;
    }
  }

  /**
   * Null counts as false. When true, the schedule computes its next run from the current time.
   */
  public Boolean getSchCalculateFromNow() {
    if (schCalculateFromNow != null) {
      return schCalculateFromNow;
    } else {
      return false;
    }
  }

  /**
   * Null counts as false. When true, the schedule runs as soon as it is saved.
   */
  public Boolean getSchRunNow() {
    if (schRunNow != null) {
      return schRunNow;
    }
    return false;
  }

  /**
   * Null counts as false, the same convention as the other schedule flags.
   */
  public Boolean getSchRunOnce() {
    if (schRunOnce != null) {
      return schRunOnce;
    } else {
      return false;
    }
  }

  /**
   * Lists only the id, the name, the creation time and the tenant uuid, leaving out the schedule
   * and execution columns.
   */
  @Override
  public String toString(){
    return "TenantAgenda{" +
        "id=" + id +
        ", name='" + name + '\'' +
        ", createdTime=" + createdTime +
        ", tenantUuid=" + (tenant != null ? tenant.getUuid() : null) +
        '}';
  }

  /*
  * ------------- INFORMACOES TENANTS DO REPOSITORIO ----------
  */
  public enum SCHEDULE_REPO_MAINTENANCE_TYPE {
    SELF_HEAL, SPACE_RECLAIM, VERIFICATION;

    private SCHEDULE_REPO_MAINTENANCE_TYPE(){}
  }

  /*
  * ------------- END DE INFORMACOES TENANTS DO REPOSITORIO -----
  */
}
