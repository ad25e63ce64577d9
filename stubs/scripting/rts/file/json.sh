# Stand-in for the maker's file recovery script json.sh (not available here); the emulated machine (emulation/flr/FileScripts.java) answers the file recovery scripts by name.
