#!/bin/sh
# Starts the updater (the script "start" beside this one) detached from the product, which the installer stops.
# LinuxUpdaterServiceImpl runs this from the folder it staged the updater in.
cd "$(dirname "$0")" || exit 1
setsid sh ./start > updater.log 2>&1 < /dev/null &
