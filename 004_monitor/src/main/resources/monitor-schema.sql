-- Heartbeat rows that the monitor writes and reads back through the databus.
CREATE DATABASE IF NOT EXISTS cdb;
CREATE TABLE IF NOT EXISTS cdb.databus_monitor_heartbeat (
    id INT NOT NULL PRIMARY KEY,
    update_time DATETIME NOT NULL
);
