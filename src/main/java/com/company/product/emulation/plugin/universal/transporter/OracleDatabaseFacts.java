package com.company.product.emulation.plugin.universal.transporter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The answer of an emulated transporter to the RMAN and SQL*Plus scripts the product runs on an Oracle database host
 * (Oracle RMAN discovery, backup and recovery): an open 19c database in archive log mode named after the instance
 * (ORACLE_SID of the command). Its backups are kept in the transporter's emulator folder (oracle-SID-backups.txt, one
 * "tag SCN time" line each, with a control file autobackup at the next SCN): a backup script adds one and prints it as
 * RMAN does, the list scripts print them, and the restore, recover and open scripts of a recovery succeed, the data
 * files then agreeing with the control file. Each backup archives the current redo log (oracle-SID-archivelogs.txt, one
 * "sequence SCN" line each): the archived log backup script backs up the logs the database holds (their lines go to
 * oracle-SID-archivelog-backups.txt) and the archived log delete script removes them. Other scripts get no answer here
 * (they are echoed). A database with a login file (oracle-SID-login.txt, "user/password") takes only that database
 * login, else only OS authentication ("/").
 */
final class OracleDatabaseFacts {

	private static final Pattern SID = Pattern.compile("ORACLE_SID=([^;&\\s\"]+)");
	private static final Pattern SCRIPT = Pattern.compile("(?:cmdfile=|@)(\\S+)");
	private static final Pattern USING = Pattern.compile("USING '([^']*)'");
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final String HEADER = "BS Key  Type LV Size       Device Type Elapsed Time Completion Time\n"
			+ "------- ---- -- ---------- ----------- ------------ -------------------\n";

	private OracleDatabaseFacts() {
	}

	/**
	 * The answer to the command line run on the transporter with this emulator folder, or null when it runs no RMAN or
	 * SQL*Plus script answered here.
	 */
	static String answer(final File folder, final String commandLine) throws IOException {
		final Matcher sid = SID.matcher(commandLine);
		final Matcher script = SCRIPT.matcher(commandLine);
		if (!sid.find() || !script.find() || !(commandLine.contains("rman target ") || commandLine.contains("sqlplus"))) {
			return null;
		}
		final String name = sid.group(1).toUpperCase();
		final File login = new File(folder, "oracle-" + name + "-login.txt");
		final String target = login.exists() ? Files.readString(login.toPath(), StandardCharsets.UTF_8).trim() : "/";
		final String signIn = commandLine.replace("\\\"", "");
		if (!signIn.contains("rman target " + target + " ") && !signIn.contains("sqlplus -S " + target + " ")) {
			return "ERROR:\nORA-01017: invalid username/password; logon denied\n";
		}
		final File backupsFile = new File(folder, "oracle-" + name + "-backups.txt");
		final List<String[]> backups = new ArrayList<>();
		if (backupsFile.exists()) {
			Files.readAllLines(backupsFile.toPath(), StandardCharsets.UTF_8).forEach(line -> backups.add(line.split(" ", 3)));
		}
		final File logsFile = new File(folder, "oracle-" + name + "-archivelogs.txt");
		final List<String> logs = logsFile.exists() ? Files.readAllLines(logsFile.toPath(), StandardCharsets.UTF_8) : new ArrayList<>();
		final File logBackupsFile = new File(folder, "oracle-" + name + "-archivelog-backups.txt");
		final String connected = "Recovery Manager: Release 19.0.0.0.0 - Production\n\nconnected to target database: " + name
				+ " (DBID=" + (Math.abs(name.hashCode()) % 4000000000L) + ")\n\n";
		final String complete = "Recovery Manager complete.\n";
		final String last = backups.isEmpty() ? "1000000" : backups.getLast()[1];
		final Matcher using = USING.matcher(commandLine);
		switch (script.group(1).replaceFirst("^.*/", "")) {
			case "database-state.rman", "recover-database.rman":
				return connected + complete;
			case "database-info.sql":
				return "DB_NAME=" + name + "\nDB_VERSION=Oracle Database 19c Enterprise Edition Release 19.0.0.0.0 - Production\n"
						+ "DB_SIZE=2147483648\nDB_LOG_MODE=ARCHIVELOG\nTZ=+00:00\n";
			case "backup-database.rman":
				if (!using.find()) {
					return null;
				}
				final String[] backup = {using.group(1), String.valueOf(Long.parseLong(last) + 1000), LocalDateTime.now().format(TIME)};
				Files.writeString(backupsFile.toPath(), String.join(" ", backup) + "\n", StandardCharsets.UTF_8,
						StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				// the database archives its current redo log at each backup, with the backup's SCN
				Files.writeString(logsFile.toPath(), (backups.size() + 1) + " " + backup[1] + "\n", StandardCharsets.UTF_8,
						StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				return connected + "Starting backup at " + backup[2] + "\n" + "Finished backup at " + backup[2] + "\n\n"
						+ "List of Backup Sets\n===================\n\n" + list(name, List.<String[]>of(backup), false) + complete;
			case "backup-archivelog.rman":
				if (logs.isEmpty()) {
					return connected + "specification does not match any archived log in the repository\nbackup cancelled because there are no files "
							+ "to backup\n\n" + complete;
				}
				final List<String> backedUp = logBackupsFile.exists() ? Files.readAllLines(logBackupsFile.toPath(), StandardCharsets.UTF_8)
						: new ArrayList<>();
				final StringBuilder input = new StringBuilder(connected + "Starting backup at " + LocalDateTime.now().format(TIME) + "\n");
				for (final String log : logs) {
					final String[] sequenceScn = log.split(" ");
					input.append("input archived log thread=1 sequence=").append(sequenceScn[0]).append(" RECID=").append(sequenceScn[0])
							.append(" STAMP=").append(sequenceScn[1]).append("\n");
					if (!backedUp.contains(log)) {
						Files.writeString(logBackupsFile.toPath(), log + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE,
								StandardOpenOption.APPEND);
					}
				}
				return input + "Finished backup at " + LocalDateTime.now().format(TIME) + "\n\n" + complete;
			case "delete-archivelog.rman":
				final StringBuilder deleted = new StringBuilder(connected);
				for (final String log : logs) {
					final String[] sequenceScn = log.split(" ");
					deleted.append("deleted archived log\narchived log file name=/u01/app/oracle/fast_recovery_area/").append(name)
							.append("/archivelog/1_").append(sequenceScn[0]).append(".arc RECID=").append(sequenceScn[0]).append(" STAMP=")
							.append(sequenceScn[1]).append("\n");
				}
				Files.deleteIfExists(logsFile.toPath());
				return deleted + "Deleted " + logs.size() + " objects\n\n" + complete;
			case "list-backup.rman", "list-backup-controlfile.rman":
				return connected + (backups.isEmpty() ? "specification does not match any backup in the repository\n\n"
						: list(name, backups, script.group(1).endsWith("controlfile.rman"))) + complete;
			case "list-incarnation.rman":
				return connected + "List of Database Incarnations\nDB Key  Inc Key DB Name  DB ID            STATUS  Reset SCN  Reset Time\n"
						+ "------- ------- -------- ---------------- --- ---------- ----------\n1       1       " + name + "     "
						+ (Math.abs(name.hashCode()) % 4000000000L) + "       CURRENT 1          2020-01-01 00:00:00\n\n" + complete;
			case "restore-controlfile.rman":
				return using.find() ? connected + "Starting restore at " + LocalDateTime.now().format(TIME) + "\nrestoring control file\n"
						+ "output file name=/u01/app/oracle/oradata/" + name + "/control01.ctl\nFinished restore\n\n" + complete : null;
			case "restore-database.rman":
				return connected + "Statement processed\nStarting restore at " + LocalDateTime.now().format(TIME)
						+ "\nchannel ORA_DISK_1: restore complete\nFinished restore\n\n" + complete;
			case "check-controlfile.sql":
				return "      FILE STATUS  CONTROLFILE_SCN DATAFILE_SCN\n---------- ------- --------------- ------------\n"
						+ "         1 SYSTEM  " + last + " " + last + "\n         4 ONLINE  " + last + " " + last + "\n";
			case "open-resetlogs.rman":
				return connected + "Statement processed\n\n" + complete;
			default:
				return null;
		}
	}

	/** The backup sets of the database's backups as "list backup" prints them; of their control file autobackups. */
	private static String list(final String name, final List<String[]> backups, final boolean controlFiles) {
		final StringBuilder out = new StringBuilder();
		int key = 10;
		for (final String[] backup : backups) {
			key += 2;
			final int set = controlFiles ? key + 1 : key;
			out.append(HEADER).append(set).append("      Full    ").append(controlFiles ? "10.20M" : "1.02G")
					.append("      DISK        00:00:41     ").append(backup[2]).append("\n        BP Key: ").append(set)
					.append("   Status: AVAILABLE  Compressed: NO  Tag: ").append(controlFiles ? "TAGC" + backup[1] : backup[0])
					.append("\n        Piece Name: /u01/app/oracle/fast_recovery_area/").append(name).append("/backupset/")
					.append(controlFiles ? "c-" : "").append(backup[0]).append("_").append(set).append(".bkp\n");
			if (controlFiles) {
				out.append("  Control File Included: Ckp SCN: ").append(Long.parseLong(backup[1]) + 1).append("      Ckp time: ")
						.append(backup[2]).append("\n\n");
			} else {
				out.append("  List of Datafiles in backup set ").append(set)
						.append("\n  File LV Type Ckp SCN    Ckp Time            Abs Fuz SCN Sparse Name\n")
						.append("  ---- -- ---- ---------- ------------------- ----------- ------ ----\n  1       Full ").append(backup[1])
						.append(" ").append(backup[2]).append("              NO    /u01/app/oracle/oradata/").append(name)
						.append("/system01.dbf\n\n");
			}
		}
		return out.toString();
	}
}
