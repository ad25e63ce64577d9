@rem Stand-in for the maker's SQL Server item recovery script exportdatabase.bat (not available here); the emulated Windows machine (emulation/flr/MsSqlScripts.java) answers the scripts by name.
