@rem Stand-in for the maker's file recovery script send-stop-signal.bat (not available here); the emulated machine (emulation/flr/FileScripts.java) answers the file recovery scripts by name.
