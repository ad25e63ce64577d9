package com.company.product.updater.updates.v10_2;

import com.company.product.services.util.schedule.model.Schedule;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The JSON form in which repository maintenance schedules are stored since 10.2: the schedule and
 * the version of the format.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class SerializedSchedule {

    private Schedule schedule;
    private int version;
}
