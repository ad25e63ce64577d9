package com.company.product.services.reporting.core.dto;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * No no-argument constructor exists, so instances come only from the constructor below; setters
 * return this.
 */
@Accessors(chain = true)
public class ReportVmInfoDto {
  /**
   * Id of {@link VmInfo}.
   */
  @Getter
  @Setter
  private String id;

  /**
   * Name of {@link VmInfo}.
   */
  @Getter
  @Setter
  private String name;

  /**
   * Icon of {@link VmInfo}.
   */
  @Getter
  @Setter
  private String icon;

  /**
   * Icon postion in icons list.
   */
  @Getter
  @Setter
  private int iconPos;

  /**
   * Screenshot name for {@link VmInfo}.
   */
  @Getter
  @Setter
  private String screenshotName;

  /**
   * Screenshot path for {@link VmInfo}.
   */
  @Getter
  @Setter
  private String screenshotPath;

  /**
   * Screenshot id for {@link VmInfo}.
   */
  @Getter
  @Setter
  private String screenshotId;

  /**
   * Additional properties for {@link VmInfo}.
   */
  @Getter
  @Setter
  private Map<String, Object> properties;

  /**
   * LiveRecovery state for {@link VmInfo}.
   */
  @Getter
  @Setter
  private STATE lrState;

  /**
   * Last save point.
   */
  @Getter
  @Setter
  private DateTime lastSavePoint;

  /**
   * screenshotPath precedes screenshotName here, unlike the fields; all three screenshot values
   * are Strings, so swapped arguments still compile. The properties map is kept as given.
   */
  public ReportVmInfoDto(final String id,
      final String name,
      final String icon,
      final int iconPos,
      final Map<String, Object> properties,
      final String screenshotPath,
      final String screenshotName,
      final String screenshotId,
      final DateTime lastSavePoint,
      final STATE lrState) {
    this.id = id;
    this.name = name;
    this.icon = icon;
    this.iconPos = iconPos;
    this.properties = properties;
    this.screenshotName = screenshotName;
    this.screenshotPath = screenshotPath;
    this.screenshotId = screenshotId;
    this.lastSavePoint = lastSavePoint;
    this.lrState = lrState;
  }

  /**
   * A separate type from ReportVmsInfoDto.STATE despite equal constants; converting needs a
   * by-name mapping.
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
}
