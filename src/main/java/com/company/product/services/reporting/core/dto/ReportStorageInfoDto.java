package com.company.product.services.reporting.core.dto;

import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Class provides information about storage.
 */
@EqualsAndHashCode(of = {"uuid", "name"})
@NoArgsConstructor
@Accessors(chain = true)
@Setter
@ToString
public class ReportStorageInfoDto {

  // Shared instance with all fields unset; setters would change it for every user. Equality checks
  // only uuid and name, so it equals any instance where both are null.
  public static final ReportStorageInfoDto EMPTY = new ReportStorageInfoDto();

  /**
   * Storage type.
   */
  @Getter
  private String storageType;

  /**
   * Human readable storage type.
   */
  @Getter
  private String storageTypeName;

  /**
   * Storage id.
   */
  @Getter
  private long id;

  /**
   * Storage uuid.
   */
  @Getter
  private String uuid;

  /**
   * Storage name.
   */
  @Getter
  private String name;

  /**
   * Image list position.
   */
  @Getter
  private Integer iconPos;

  /**
   * Local storage icon.
   */
  @Getter
  private String icon;

  /**
   * Storage specific properties.
   */
  @Getter
  private Map<Object, Object> properties;

}
