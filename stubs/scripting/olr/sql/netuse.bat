@rem Stand-in for the maker's share mounting script netuse.bat (not available here); the emulated Windows machine (emulation/flr/MsSqlScripts.java) answers it by name.
