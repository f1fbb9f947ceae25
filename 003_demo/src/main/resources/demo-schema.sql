-- Change logs that the demo writes: app_type 1 from Kafka, 2 from DTS.
CREATE DATABASE IF NOT EXISTS test;
CREATE TABLE IF NOT EXISTS test.sz_canal_test (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    app_type INT NOT NULL,
    pos BIGINT,
    database_name VARCHAR(64),
    table_name VARCHAR(64),
    record_id BIGINT,
    event_type INT,
    before_record TEXT,
    after_record TEXT
);
CREATE TABLE IF NOT EXISTS test.sz_dts_test LIKE test.sz_canal_test;
