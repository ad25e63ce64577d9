#!/bin/sh
# Restarts the product services. RebootOperation runs this from the product's working folder
# and then copies the log below into its own log.
LOG=/tmp/nkv-install.log
echo "$(date '+%Y-%m-%d %H:%M:%S') restart of the product services requested in $(pwd)" > "$LOG"
if [ -f ./stopsvcs.sh ] && [ -f ./startsvcs.sh ]; then
    # Detached, so the restart carries on after the product itself stops.
    nohup sh -c 'sleep 2; sh ./stopsvcs.sh; sh ./startsvcs.sh' >> "$LOG" 2>&1 &
    echo "restart started" >> "$LOG"
    exit 0
fi
echo "no service scripts (stopsvcs.sh, startsvcs.sh) in $(pwd); nothing restarted" >> "$LOG"
exit 1
