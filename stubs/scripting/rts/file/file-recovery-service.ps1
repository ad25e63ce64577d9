# Stand-in for the maker's file recovery script file-recovery-service.ps1 (not available here); the emulated machine (emulation/flr/FileScripts.java) answers the file recovery scripts by name.
