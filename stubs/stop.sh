#!/usr/bin/env bash
# Stops what stubs/start.sh started, by the process ids it saved in $POOL_RUN (default stubs/run).
here=$(cd "$(dirname "$0")" && pwd)
run=${POOL_RUN:-$here/run}
[ -f "$run/pids" ] && kill $(cat "$run/pids") 2>/dev/null
[ -f "$run/gearmand.pid" ] && kill "$(cat "$run/gearmand.pid")" 2>/dev/null
rm -f "$run/pids" "$run/gearmand.pid"
exit 0
