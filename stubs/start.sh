#!/usr/bin/env bash
# Starts the stand-ins of this folder (not the real hosts): gearmand on 127.0.0.1:4730
# where none runs yet, the pool machines' workers (pool.py) on a table of machines,
# and the pool controller's web app (poolctrl.py) where the settings file says.
#   stubs/start.sh [TABLE] [SETTINGS]   (defaults: stubs/pool.txt, application.ini)
# Environment: BOOT_DELAY, seconds a machine takes to come up (default 3); POOL_RUN,
# the folder for state, logs and process ids (default stubs/run). stubs/stop.sh stops them.
set -e
here=$(cd "$(dirname "$0")" && pwd)
table=${1:-$here/pool.txt}
settings=${2:-$here/../application.ini}
export POOL_RUN=${POOL_RUN:-$here/run} BOOT_DELAY=${BOOT_DELAY:-3}
mkdir -p "$POOL_RUN"

listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_for() { for _ in $(seq 50); do listening "$1" && return; sleep 0.1; done; echo "nothing listens on port $1" >&2; exit 1; }

if ! listening 4730; then
  gearmand -d -L 127.0.0.1 -p 4730 --pid-file="$POOL_RUN/gearmand.pid" --log-file="$POOL_RUN/gearmand.log" > /dev/null 2>&1
  wait_for 4730
fi

python3 "$here/pool.py" init "$table"
for function in ping wol os who ps ls restart doShutdown; do
  gearman -w -h 127.0.0.1 -p 4730 -f "$function" -- python3 "$here/pool.py" "$function" >> "$POOL_RUN/pool.log" 2>&1 &
  echo $! >> "$POOL_RUN/pids"
done

python3 "$here/poolctrl.py" "$settings" >> "$POOL_RUN/poolctrl.log" 2>&1 &
echo $! >> "$POOL_RUN/pids"
wait_for "$(sed -n 's/^poolctrl.host=.*:\([0-9]*\).*/\1/p' "$settings")"
echo "stand-ins started; state and logs in $POOL_RUN"
