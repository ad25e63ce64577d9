@rem Stand-in for the maker's Exchange item recovery file getwkfolders.bat (not available here); the emulated Windows machine (emulation/flr/ExchangeScripts.java) answers the scripts by name.
