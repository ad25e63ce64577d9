SET HEADING ON FEEDBACK OFF PAGESIZE 1000 LINESIZE 200
SELECT a.file# AS "FILE", a.status AS "STATUS", a.checkpoint_change# AS "CONTROLFILE_SCN", b.checkpoint_change# AS "DATAFILE_SCN"
  FROM v$datafile a, v$datafile_header b WHERE a.file# = b.file#;
EXIT;
