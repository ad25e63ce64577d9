#!/bin/sh
# Starts the product's services again after the updater restored the product: the installation's own
# startsvcs.sh in the product folder (svc.path of the updater's configuration beside this script).
cd "$(dirname "$0")" || exit 1
PRODUCT=$(sed -n 's/^svc\.path=//p' Product_Updater.properties | sed 's/\\\(.\)/\1/g')
if [ ! -f "$PRODUCT/startsvcs.sh" ]; then
    echo "no startsvcs.sh in $PRODUCT"
    exit 1
fi
cd "$PRODUCT" && nohup sh ./startsvcs.sh > /dev/null 2>&1 &
