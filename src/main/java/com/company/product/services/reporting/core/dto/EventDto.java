/*
 * Holds one report event as strings plus a Boolean alarm flag. Lombok generates chained getters
 * and setters, and the single constructor requires all five values in declaration order.
 */
package com.company.product.services.reporting.core.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Getter
@Accessors(chain = true)
public class EventDto {

  private String title;
  private String description;
  private String added;
  private Boolean isAlarm;
  private String scheduleName;


  public EventDto(String title, String description, String added, Boolean isAlarm, String scheduleName) {
    this.title = title;
    this.description = description;
    this.added = added;
    this.isAlarm = isAlarm;
    this.scheduleName = scheduleName;
  }
}
