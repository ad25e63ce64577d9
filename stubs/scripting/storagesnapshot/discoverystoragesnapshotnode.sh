#!/bin/sh
# Stand-in for the maker's storage snapshot script discoverystoragesnapshotnode.sh (not available here); the emulated transporter records what it runs.
