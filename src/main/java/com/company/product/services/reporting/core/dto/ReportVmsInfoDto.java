package com.company.product.services.reporting.core.dto;

import lombok.Getter;

/**
 * This class provides information about VM from source location.
 */
public class ReportVmsInfoDto {

  /**
   * A separate type from ReportVmInfoDto.STATE despite identical constants, so values must be
   * mapped by name between them.
   */
  public enum STATE {
    SCHEDULED,
    DEMAND,
    WAITING,
    RUNNING,
    STOPPED,
    FAILED,
    SUCCEEDED,
    SKIPPED
  }

  /**
   * VM id.
   */
  @Getter
  private String id;

  /**
   * VM name.
   */
  @Getter
  private String name;

  /**
   * Host name.
   */
  @Getter
  private String host;

  /**
   * Cluster name.
   */
  @Getter
  private String cluster;

  /**
   * Recover Point Objective.
   */
  @Getter
  private String rpo;

  /**
   * Journal size.
   */
  @Getter
  private String journalSize;

  /**
   * Replication speed.
   */
  @Getter
  private String averageSpeed;

  /**
   * Replicated data.
   */
  @Getter
  private String transferredData;

  /**
   * Live recovery state.
   */
  @Getter
  private STATE lrState;

  /**
   * Only the constructor assigns fields, so instances are read-only after creation. The first
   * eight parameters are all Strings; a misordered argument compiles silently.
   */
  public ReportVmsInfoDto(final String id,
      final String name,
      final String host,
      final String cluster,
      final String rpo,
      final String journalSize,
      final String averageSpeed,
      final String transferredData,
      final STATE lrState) {
    this.id = id;
    this.name = name;
    this.host = host;
    this.cluster = cluster;
    this.rpo = rpo;
    this.journalSize = journalSize;
    this.averageSpeed = averageSpeed;
    this.transferredData = transferredData;
    this.lrState = lrState;
  }
}
