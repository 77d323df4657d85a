#!/usr/bin/env bash
# Starts the servers that replace the woi77 app's own (see README): Prosody (stubs/xmpp) on 127.0.0.1:6222 and
# the backend (stubs/server) on 127.0.0.1:6201 and 6280, in the background, data and logs under target/servers.
# Installs Debian's prosody and prosody-modules when missing. Does nothing when the servers already run.
# Usage, from anywhere: bash stubs/start.sh   (stop them with bash stubs/stop.sh)
set -e
cd "$(dirname "$0")/.."
run=target/servers
cfg=stubs/xmpp/prosody.cfg.lua
up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

if [ -f $run/pids ] && kill -0 $(cat $run/pids) 2>/dev/null; then
	echo "servers already running (pids $(echo $(cat $run/pids)))"
	exit 0
fi
if ! command -v prosody >/dev/null || [ ! -d /usr/lib/prosody/modules/mod_vjud ]; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y prosody prosody-modules
fi
for p in 6222 6201 6280; do
	if up $p; then echo "port $p is taken (by another program, or a server left over: bash stubs/stop.sh)" >&2; exit 1; fi
done
mkdir -p $run/xmpp
# admin sends the system messages
[ -f "$run/xmpp/www%2eapp%2dserver%2eexample/accounts/admin.dat" ] || prosodyctl --config $cfg register admin www.app-server.example admin
nohup prosody --config $cfg -F >$run/prosody.log 2>&1 </dev/null &
echo $! >$run/pids
nohup java -Dfile.encoding=UTF-8 -Djava.awt.headless=true stubs/server/Server.java stubs/server/data.xml $run $cfg >$run/server.log 2>&1 </dev/null &
echo $! >>$run/pids
for i in $(seq 60); do
	if up 6222 && up 6201 && up 6280; then
		echo "servers up: xmpp 127.0.0.1:6222, backend 127.0.0.1:6201 and 6280 (pids $(echo $(cat $run/pids)), logs in $run)"
		exit 0
	fi
	sleep 0.5
done
echo "servers did not start, see $run/prosody.log and $run/server.log" >&2
kill $(cat $run/pids) 2>/dev/null || true
rm -f $run/pids
exit 1
