#!/usr/bin/env python3
"""Stand-in for the pool machines' workers (not the real pool).

In a real pool the Gearman functions ping, wol, os, who, ps, ls, restart and
doShutdown are served by workers that command the lab machines. This script
simulates a small pool instead: it answers one job of the function named as
its argument, reading the payload (an IP, or a MAC for wol) from standard
input, from a table of machines and from what earlier jobs did to them. No
packet is ever sent to a machine.

  pool.py init TABLE   builds the state from a table (see pool.txt)
  pool.py FUNCTION     answers one job; run by `gearman -w -f FUNCTION`

The state is kept in $POOL_RUN/state.json (default: stubs/run). A woken or
restarted machine comes up $BOOT_DELAY seconds later (default 3).
"""
import fcntl
import json
import os
import sys
import time

RUN = os.environ.get("POOL_RUN") or os.path.join(os.path.dirname(os.path.abspath(__file__)), "run")
STATE = os.path.join(RUN, "state.json")
BOOT_DELAY = float(os.environ.get("BOOT_DELAY") or 3)


def load_table(path):
    """Each line: ip | mac | up or down | os | next os | user | processes | flags.
    Processes: "cmd pid ppid minutes-ago", comma-separated. Flags: nowake (the
    machine ignores the magic packet), hangs (it takes restart and doShutdown
    but stays up), ended (its processes have ended when ls lists /proc)."""
    machines = {}
    now = time.time()
    with open(path) as table:
        for line in table:
            line = line.split("#", 1)[0].strip()
            if not line:
                continue
            ip, mac, state, os_name, next_os, user, procs, flags = [c.strip() for c in line.split("|")]
            processes = []
            for proc in filter(None, (p.strip() for p in procs.split(","))):
                cmd, pid, ppid, minutes = proc.split()
                processes.append({"cmd": cmd, "pid": pid, "ppid": ppid, "started": now - float(minutes) * 60})
            machines[ip] = {"mac": mac.lower(), "up": state == "up", "wake_at": None, "os": os_name,
                            "next_os": next_os, "user": user, "procs": processes, "flags": flags.split()}
    return machines


def boot_if_due(machine, now):
    if machine["wake_at"] is not None and machine["wake_at"] <= now:
        machine.update(up=True, wake_at=None, os=machine["next_os"], user="", procs=[])


def local(stamp, pattern):
    return time.strftime(pattern, time.localtime(stamp))


def answer(function, payload, machines):
    now = time.time()
    for machine in machines.values():
        boot_if_due(machine, now)
    if function == "wol":
        found = [m for m in machines.values() if m["mac"] == payload.lower()]
        if not found:
            return "No machine with MAC " + payload + " in this pool."
        machine = found[0]
        if not machine["up"] and machine["wake_at"] is None and "nowake" not in machine["flags"]:
            machine["wake_at"] = now + BOOT_DELAY
        return "Magic packet send."
    machine = machines.get(payload)
    if machine is None:
        return {"err": "Unknown host " + payload + "."}
    if function == "ping":
        return {"alive": "true" if machine["up"] else "false"}
    if not machine["up"]:
        return {"err": payload + " is not reachable."}
    if function == "os":
        distributor, _, release = machine["os"].partition(" ")
        return {"Distributor ID": distributor, "Release": release}
    if function == "who":
        if not machine["user"]:
            return {"rawoutput": ""}
        login = min([p["started"] for p in machine["procs"]] or [now])
        return {"rawoutput": "%-8s :0           %s (:0)" % (machine["user"], local(login, "%Y-%m-%d %H:%M"))}
    if function == "ps":
        return {"ps": [{"cmd": p["cmd"], "pid": p["pid"], "ppid": p["ppid"]} for p in machine["procs"]]}
    if function == "ls":
        procs = [] if "ended" in machine["flags"] else machine["procs"]
        return {"ls": [{"name": p["pid"], "date": local(p["started"], "%Y-%m-%d"),
                        "time": local(p["started"], "%H:%M")} for p in procs]}
    if function in ("restart", "doShutdown"):
        if "hangs" not in machine["flags"]:
            machine["up"] = False
            if function == "restart":
                machine["wake_at"] = now + BOOT_DELAY
        return {function: "The " + function + " command has been sent to " + payload + "."}
    return {"err": "Unknown function " + function + "."}


def main():
    os.makedirs(RUN, exist_ok=True)
    with open(STATE + ".lock", "w") as lock:
        fcntl.flock(lock, fcntl.LOCK_EX)
        if sys.argv[1] == "init":
            machines = load_table(sys.argv[2])
        else:
            with open(STATE) as state:
                machines = json.load(state)
            reply = answer(sys.argv[1], sys.stdin.read().strip(), machines)
            sys.stdout.write(reply if isinstance(reply, str) else json.dumps(reply, separators=(",", ":")))
        with open(STATE, "w") as state:
            json.dump(machines, state)


if __name__ == "__main__":
    main()
