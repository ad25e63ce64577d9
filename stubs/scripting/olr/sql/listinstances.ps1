# Stand-in for the maker's SQL Server item recovery script listinstances.ps1 (not available here); the emulated Windows machine (emulation/flr/MsSqlScripts.java) answers the scripts by name.
