#!/bin/sh
# Updates the VM agent that runs this script. The server uploads the installer (agent-linux.sh) to the agent's
# folder, moves this script to the tmp folder beside it and runs it from their parent folder; the installer's exit
# code is written to /tmp/nkv-install-exitcode, which the server reads.
# Exit codes: 28 not enough space (final); 1 no installer; otherwise the installer's.
TMP=$(cd "$(dirname "$0")" && pwd)
INSTALLER=$(ls "$TMP"/../*/agent-linux.sh 2>/dev/null | head -n 1)
[ -n "$INSTALLER" ] || { echo 1 > /tmp/nkv-install-exitcode; exit 1; }
[ "$(df -Pk "$TMP" | awk 'NR==2 {print $4}')" -gt "$(du -k "$INSTALLER" | cut -f1)" ] || exit 28
mv "$INSTALLER" "$TMP/" || exit 1
# The installer stops and restarts the agent, so it runs apart from it and leaves its exit code behind.
nohup sh -c "sh \"$TMP/agent-linux.sh\" -0; echo \$? > /tmp/nkv-install-exitcode" > "$TMP/agent-update.log" 2>&1 &
wait $!
exit "$(cat /tmp/nkv-install-exitcode)"
