#!/usr/bin/env bash
# Starts the servers the programs run against, fresh each time, under $DATABUS_RUN
# (default /tmp/databus-services): MariaDB 127.0.0.1:3306, ZooKeeper 127.0.0.1:2181,
# Kafka 0.9.0.1 127.0.0.1:9092, canal 1.1.4 (destination bjhl, port 11111) and GreenMail
# (SMTP 127.0.0.1:3025, its API on 127.0.0.1:8025). services/stop.sh ends them.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
root=$(dirname "$here")
run=${DATABUS_RUN:-/tmp/databus-services}

bash "$here/stop.sh" 2>/dev/null || true
rm -rf "$run"
mkdir -p "$run/logs" "$run/pids"

fail() {
    echo "FAILED: $1; the end of $2:" >&2
    tail -n 40 "$2" >&2 || true
    exit 1
}

# wait_for NAME LOG COMMAND...: waits up to 60 s until COMMAND succeeds
wait_for() {
    local name=$1 log=$2; shift 2
    for _ in $(seq 120); do
        if "$@" >/dev/null 2>&1; then echo "$name is up"; return 0; fi
        sleep 0.5
    done
    fail "$name did not answer" "$log"
}

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

# classpath PROFILE: the jars of one server, resolved through services/pom.xml
classpath() {
    mvn -q -B -f "$here/pom.xml" -P "$1" dependency:build-classpath -Dmdep.outputFile="$run/$1.classpath" >&2
    cat "$run/$1.classpath"
}

start() { # start NAME DIR COMMAND...: runs COMMAND in DIR in the background, its output in logs/NAME.log
    local name=$1 dir=$2; shift 2
    (cd "$dir" && exec "$@") >"$run/logs/$name.log" 2>&1 &
    echo $! >"$run/pids/$name"
}

# MariaDB with a row-based binlog that canal reads
mysql_cmd=(mariadb --no-defaults --user=root --socket="$run/mysql.sock")
mariadb-install-db --no-defaults --user=root --datadir="$run/mysql" >"$run/logs/mariadb-install.log" 2>&1 \
    || fail "mariadb-install-db" "$run/logs/mariadb-install.log"
start mariadb "$run" mariadbd --no-defaults --user=root --datadir="$run/mysql" --socket="$run/mysql.sock" \
    --pid-file="$run/mysql.pid" --port=3306 --bind-address=127.0.0.1 --skip-name-resolve \
    --log-bin=mysql-bin --binlog-format=ROW --server-id=1 --binlog-annotate-row-events=OFF
wait_for MariaDB "$run/logs/mariadb.log" "${mysql_cmd[@]}" -e "select 1"
"${mysql_cmd[@]}" <<'SQL'
CREATE USER 'canal'@'127.0.0.1' IDENTIFIED BY 'canal';
GRANT SELECT, REPLICATION SLAVE, REPLICATION CLIENT ON *.* TO 'canal'@'127.0.0.1';
CREATE USER 'databus'@'127.0.0.1' IDENTIFIED BY 'databus';
GRANT ALL PRIVILEGES ON *.* TO 'databus'@'127.0.0.1';
SQL
# every table is created before canal starts: canal 1.1.4 can't parse MariaDB's table DDL events
"${mysql_cmd[@]}" <"$root/003_demo/src/main/resources/demo-schema.sql"
"${mysql_cmd[@]}" <"$root/004_monitor/src/main/resources/monitor-schema.sql"
"${mysql_cmd[@]}" -e "FLUSH BINARY LOGS"

# ZooKeeper and Kafka, from the kafka_2.11 jars
kafka_cp=$(classpath kafka)
mkdir -p "$run/zookeeper" "$run/kafka"
cat >"$run/zoo.cfg" <<CFG
dataDir=$run/zookeeper
clientPort=2181
clientPortAddress=127.0.0.1
CFG
start zookeeper "$run" java -cp "$kafka_cp" org.apache.zookeeper.server.ZooKeeperServerMain "$run/zoo.cfg"
wait_for ZooKeeper "$run/logs/zookeeper.log" port_open 2181
cat >"$run/server.properties" <<CFG
broker.id=0
listeners=PLAINTEXT://127.0.0.1:9092
log.dirs=$run/kafka
zookeeper.connect=127.0.0.1:2181
num.partitions=1
offsets.topic.replication.factor=1
offsets.topic.num.partitions=1
auto.create.topics.enable=true
CFG
start kafka "$run" java -cp "$kafka_cp" kafka.Kafka "$run/server.properties"
wait_for Kafka "$run/logs/kafka.log" port_open 9092

# canal: its own default configuration from the deployer's sources, with only what differs set
canal_cp=$(classpath canal)
mkdir -p "$run/canal/conf/bjhl" "$run/canal/bin"
mvn -q -B dependency:copy -Dartifact=com.alibaba.otter:canal.deployer:1.1.4:jar:sources -DoutputDirectory="$run/canal" >&2
(cd "$run/canal/conf" && unzip -q -o ../canal.deployer-1.1.4-sources.jar canal.properties logback.xml 'spring/*' example/instance.properties)
cp "$run/canal/conf/example/instance.properties" "$run/canal/conf/bjhl/instance.properties"
cat >>"$run/canal/conf/canal.properties" <<CFG

# databus: set by services/start.sh
canal.destinations = bjhl
canal.conf.dir = $run/canal/conf
canal.zkServers = 127.0.0.1:2181
canal.register.ip = 127.0.0.1
canal.auto.scan = false
canal.instance.tsdb.enable = false
canal.instance.global.spring.xml = classpath:spring/default-instance.xml
CFG
cat >>"$run/canal/conf/bjhl/instance.properties" <<CFG

# databus: set by services/start.sh
canal.instance.tsdb.enable = false
canal.instance.master.address = 127.0.0.1:3306
canal.instance.dbUsername = canal
canal.instance.dbPassword = canal
CFG
start canal "$run/canal/bin" java -cp "$run/canal/conf:$canal_cp" com.alibaba.otter.canal.deployer.CanalLauncher
canal_running() { grep -q "start successful" "$run/canal/logs/bjhl/bjhl.log"; }
wait_for canal "$run/logs/canal.log" canal_running

# GreenMail: SMTP for the monitor's mail, and its API to read what arrived
start greenmail "$run" java -Dgreenmail.setup.test.smtp -Dgreenmail.api.hostname=127.0.0.1 -Dgreenmail.api.port=8025 \
    -Dgreenmail.auth.disabled -cp "$(classpath greenmail)" com.icegreen.greenmail.standalone.GreenMailStandaloneRunner
wait_for GreenMail "$run/logs/greenmail.log" port_open 3025
echo "All servers are up; data and logs are in $run"
