#!/usr/bin/env bash
# Stops the servers that stubs/start.sh started: exactly the pids in target/servers/pids.
cd "$(dirname "$0")/.."
pids=target/servers/pids
[ -f $pids ] || { echo "no servers started"; exit 0; }
for p in $(cat $pids); do
	kill $p 2>/dev/null && while kill -0 $p 2>/dev/null; do sleep 0.2; done
done
rm -f $pids
echo "servers stopped"
