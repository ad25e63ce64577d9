# Stand-in for the maker's SAN rescan script discoverystoragesnapshotnode.ps1 (not available here); the emulated transporter records what it runs.
