#!/bin/sh
# Updates the transporter that runs this script. The server uploads the installer (transporter-linux-*.sh) to the
# transporter's folder, moves this script to the tmp folder beside it and runs it from their parent folder; it then
# polls the transporter folder's version file until the new transporter answers.
# Exit codes: 28 not enough space (final); 1 no installer; otherwise the installer's.
TMP=$(cd "$(dirname "$0")" && pwd)
INSTALLER=$(ls "$TMP"/../*/transporter-linux-*.sh 2>/dev/null | head -n 1)
[ -n "$INSTALLER" ] || exit 1
[ "$(df -Pk "$TMP" | awk 'NR==2 {print $4}')" -gt "$(du -k "$INSTALLER" | cut -f1)" ] || exit 28
mv "$INSTALLER" "$TMP/" || exit 1
# The installer stops and restarts the transporter, so it runs apart from it (when the transporter stops, the server
# loses this command and polls the version file instead of its exit code).
nohup sh "$TMP/$(basename "$INSTALLER")" > "$TMP/transporter-update.log" 2>&1 &
wait $!
