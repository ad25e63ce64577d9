/*
 * Rewrites all ten schedule columns of every backuprepositorymaintenanceinfo row from
 * semicolon-separated text into JSON. Each value is parsed by convert into a DAILY Schedule
 * through createDaily, wrapped in a SerializedSchedule marked version 1, serialized with the
 * shared Gson instance, and written back by row id. Null or empty columns are stored back
 * unchanged. Any parse or SQL failure ends the run through the CustomChangeException thrown by
 * execute.
 */
package com.company.product.updater.updates.v10_2;

import com.company.product.services.core.annotations.N;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.updater.updates.core.AbstractCustomTaskChange;
import com.company.product.utils.serialization.SerializationUtils;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * Custom task change for upgrading existing repository schedule settings (self-heal time, verification time,
 * consolidation time, detach time, attach time)
 */
public class UpgradeRepositorySchedules extends AbstractCustomTaskChange
{
	@Override
	public void execute(final Database database) throws CustomChangeException
	{
		try
		{
			Connection connection = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

			convertSchedules(connection);
		}
		catch (Exception e)
		{
			throw new CustomChangeException(e);
		}
	}

	private void convertSchedules(Connection connection) throws SQLException
	{
		log("processing repository maintenance schedules.");
		// The column order here fixes the getString indexes 2 to 11 read below and the parameter
		// order of the update.
		CallableStatement call = connection.prepareCall("select id, selfhealschedule, selfhealscheduledesired, consolidationschedule, consolidationscheduledesired, " //
				+ "verificationschedule, verificationscheduledesired, detachschedule, detachscheduledesired, " //
				+ "attachschedule, attachscheduledesired " //
				+ "from backuprepositorymaintenanceinfo");
		try
		{
		boolean hasResult = call.execute();
		int count = 0;
		if (hasResult && call.getResultSet() != null)
		{
			ResultSet rs = call.getResultSet();
			while (rs.next())
			{
				long id = rs.getLong(1);
				String selfHealSchedule = rs.getString(2);
				String selfHealScheduleDesired = rs.getString(3);
				String consolidationSchedule = rs.getString(4);
				String consolidationScheduleDesired = rs.getString(5);
				String verificationSchedule = rs.getString(6);
				String verificationScheduleDesired = rs.getString(7);
				String detachSchedule = rs.getString(8);
				String detachScheduleDesired = rs.getString(9);
				String attachSchedule = rs.getString(10);
				String attachScheduleDesired = rs.getString(11);

				log("processing BackupRepositoryMaintenanceInfo with ID: " + id);
				selfHealSchedule = serializeToJson(selfHealSchedule);
				selfHealScheduleDesired = serializeToJson(selfHealScheduleDesired);
				consolidationSchedule = serializeToJson(consolidationSchedule);
				consolidationScheduleDesired = serializeToJson(consolidationScheduleDesired);
				verificationSchedule = serializeToJson(verificationSchedule);
				verificationScheduleDesired = serializeToJson(verificationScheduleDesired);
				detachSchedule = serializeToJson(detachSchedule);
				detachScheduleDesired = serializeToJson(detachScheduleDesired);
				attachSchedule = serializeToJson(attachSchedule);
				attachScheduleDesired = serializeToJson(attachScheduleDesired);

				// A fresh statement is prepared per row and closed in the finally block even if
				// the update throws.
				CallableStatement updateCall = connection.prepareCall("update backuprepositorymaintenanceinfo set " //
						+ "selfhealschedule=?, selfhealscheduledesired=?, consolidationschedule=?, " //
						+ "consolidationscheduledesired=?, verificationschedule=?, verificationscheduledesired=?, " //
						+ "detachschedule=?, detachscheduledesired=?, attachschedule=?, attachscheduledesired=? " //
						+ "where id=?");
				try
				{
				updateCall.setString(1, selfHealSchedule);
				updateCall.setString(2, selfHealScheduleDesired);
				updateCall.setString(3, consolidationSchedule);
				updateCall.setString(4, consolidationScheduleDesired);
				updateCall.setString(5, verificationSchedule);
				updateCall.setString(6, verificationScheduleDesired);
				updateCall.setString(7, detachSchedule);
				updateCall.setString(8, detachScheduleDesired);
				updateCall.setString(9, attachSchedule);
				updateCall.setString(10, attachScheduleDesired);
				updateCall.setLong(11, id);

				updateCall.execute();
				}
				finally
				{
				updateCall.close();
				}
				// Counts only rows whose update returned without an exception.
				count++;
			}
		}
		log("processed maintenance schedules from " + count + " repositories.");
		}
		finally
		{
		call.close();
		}
	}

	private String serializeToJson(String scheduleString)
	{
		// Null or empty values skip conversion and are returned as they are.
		if (scheduleString != null && !scheduleString.isEmpty())
		{
			Schedule schedule = convert(scheduleString);
			SerializedSchedule dto = new SerializedSchedule().setSchedule(schedule).setVersion(1);
			log("converting schedule: " + scheduleString);
			scheduleString = SerializationUtils.getSharedGsonInstance().toJson(dto);
		}
		return scheduleString;
	}

	/**
	 * Expects start;timezone;on with up to two optional parts. For example, "08:00:00;UTC;127"
	 * gives start 08:00:00, timezone UTC, on 127, no end time and every 1.
	 */
	public Schedule convert(String schedule)
	{
		if (schedule == null)
		{
			return null;
		}

		// Fewer than three parts makes the index reads below throw ArrayIndexOutOfBoundsException,
		// and a start not in hh:mm:ss form makes Time.valueOf throw IllegalArgumentException.
		String[] scheduleParts = schedule.split(";");

		Time startTime = Time.valueOf(scheduleParts[0]);
		String timezone = scheduleParts[1];
		Integer on = Integer.valueOf(scheduleParts[2]);
		Time endTime = null;
		Integer everyWeeks = 1;
		// With five or more parts, part 3 is the end time and part 4 is the week count, so
		// "08:00:00;UTC;127;18:00:00;2" gives end 18:00:00 and every 2.
		if (scheduleParts.length >= 5)
		{
			endTime = Time.valueOf(scheduleParts[3]);

			everyWeeks = Integer.valueOf(scheduleParts[4]);
		}
		else if (scheduleParts.length >= 4 && scheduleParts[3] != null && !"null".equalsIgnoreCase(scheduleParts[3]))
		{
			if (StringUtils.isNumeric(scheduleParts[3]))
			{
				everyWeeks = Integer.valueOf(scheduleParts[3]);
			}
			else
			{
				endTime = Time.valueOf(scheduleParts[3]);
			}
		}

		// The uuid, name, reference time and effective date stay null because the old text format
		// does not carry them.
		return createDaily(null, null, startTime, endTime, timezone, on, null, null, everyWeeks);
	}

	/**
	 * Builds a DAILY schedule with every type left null, setting each remaining field directly
	 * from its argument.
	 */
	public Schedule createDaily(String uuid, String name, Time startTime, @N Time endTime, String timezone, Integer on, DateTime referenceTime,
			DateTime effectiveDate, Integer every)
	{
		return new Schedule().setType(ScheduleConstants.ScheduleType.DAILY)
				.setStartTime(startTime)
				.setEndTime(endTime)
				.setEveryType(null)
				.setTimezone(timezone)
				.setOn(on)
				.setEvery(every)
				.setName(name)
				.setReferenceTime(referenceTime)
				.setUuid(uuid)
				.setEffectiveDate(effectiveDate);
	}
}
