#!/bin/sh
# Stand-in for the maker's storage snapshot script cleanupstoragesnapshotnode.sh (not available here); the emulated transporter records what it runs.
