#!/usr/bin/env bash
# The library's start: the stand-in config server (stubs/server) on port 80 with its example config,
# then MonitorExample, an app on Robolectric that calls Monitor.init, pointed at that server.
set -u
cd "$(dirname "$0")/.."
java stubs/server/ConfigServer.java stubs/server/config.json stubs/server/www 80 &
server=$!
trap 'kill $server' EXIT
until curl -s -o /dev/null http://localhost/checkip; do
  kill -0 $server 2>/dev/null || exit 1
  sleep 0.5
done
mvn -B -q test -Dtest=MonitorExample -Dsurefire.failIfNoSpecifiedTests=false \
    -Dmonitor.config.url=http://localhost/logconf/v1/networkqualityconf
