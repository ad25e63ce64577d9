# Stand-in for the maker's file recovery script list-filesystem.ps1 (not available here); the emulated machine (emulation/flr/FileScripts.java) answers the file recovery scripts by name.
