#!/usr/bin/env bash
# Ends the servers that services/start.sh started, by their saved PIDs, canal before ZooKeeper.
run=${DATABUS_RUN:-/tmp/databus-services}
for name in greenmail canal kafka zookeeper mariadb; do
    pidfile="$run/pids/$name"
    [ -f "$pidfile" ] || continue
    pid=$(cat "$pidfile")
    if kill "$pid" 2>/dev/null; then
        for _ in $(seq 60); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
        kill -9 "$pid" 2>/dev/null && echo "$name had to be killed"
        echo "$name stopped"
    fi
    rm -f "$pidfile"
done
