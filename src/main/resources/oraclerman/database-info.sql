SET HEADING OFF FEEDBACK OFF PAGESIZE 0 LINESIZE 300
SELECT 'DB_NAME=' || name FROM v$database;
SELECT 'DB_VERSION=' || banner FROM v$version WHERE banner LIKE 'Oracle%';
SELECT 'DB_SIZE=' || ROUND(SUM(bytes)) FROM dba_data_files;
SELECT 'DB_LOG_MODE=' || log_mode FROM v$database;
SELECT 'TZ=' || dbtimezone FROM dual;
EXIT;
