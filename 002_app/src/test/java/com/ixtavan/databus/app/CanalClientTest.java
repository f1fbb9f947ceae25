package com.ixtavan.databus.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.otter.canal.protocol.CanalEntry.Entry;
import com.alibaba.otter.canal.protocol.CanalEntry.EntryType;
import com.alibaba.otter.canal.protocol.CanalEntry.Header;
import com.alibaba.otter.canal.protocol.Message;
import com.google.protobuf.ByteString;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.junit.Test;

public class CanalClientTest {
    /**
     * A fresh schema name per run gives fresh topics.
     */
    private final String schema = "relay" + System.nanoTime();

    @Test
    public void relaysRowsToTopicsAndAcksAfterKafka() throws Exception {
        // Batch 7 holds rows of tables a and ab and a transaction end. The rule routes schema.a to
        // merged+schema, while schema.ab keeps its own topic because the regex must cover the
        // whole name. The batch must be acked once with no rollback, and each topic must hold the
        // exact serialized entry.
        Entry a = row("a", 10);
        Entry ab = row("ab", 10);
        Entry end = Entry.newBuilder().setEntryType(EntryType.TRANSACTIONEND).build();
        BatchManagementTest.Connector connector = new BatchManagementTest.Connector(new Message(7, Arrays.asList(a, ab, end)));
        run(connector, () -> connector.acks.contains(7L), schema + "\\.a:merged" + schema);
        assertEquals(Arrays.asList(7L), connector.acks);
        assertTrue(connector.rollbacks.isEmpty());
        Map<String, byte[]> values = read("merged" + schema, schema + ".ab");
        assertArrayEquals(a.toByteArray(), values.get("merged" + schema));
        assertArrayEquals(ab.toByteArray(), values.get(schema + ".ab"));
    }

    @Test
    public void failedSendRollsBackWithoutAck() throws Exception {
        // An entry with a 1010000-byte store value, which the test expects Kafka to refuse; the
        // batch must then be rolled back through rollback() and never acked.
        BatchManagementTest.Connector connector = new BatchManagementTest.Connector(new Message(8, Arrays.asList(row("big", 1010000))));
        run(connector, () -> !connector.rollbacks.isEmpty());
        assertEquals(Arrays.asList(-1L), connector.rollbacks);
        assertTrue(connector.acks.isEmpty());
    }

    private static void run(BatchManagementTest.Connector connector, BooleanSupplier done, String... rules) throws Exception {
        // No metric registry is set. done is polled every 50 ms for up to 30 s, and stop runs in
        // finally so the relay thread ends even on timeout.
        CanalClient client = new CanalClient("test", rules);
        client.setConnector(connector);
        client.start();
        try {
            long deadline = System.currentTimeMillis() + 30000;
            while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
        } finally {
            client.stop();
        }
    }

    private Entry row(String table, int size) {
        // The store value is zero bytes of the given size; only the header decides the topic.
        return Entry.newBuilder().setEntryType(EntryType.ROWDATA)
                .setHeader(Header.newBuilder().setSchemaName(schema).setTableName(table))
                .setStoreValue(ByteString.copyFrom(new byte[size])).build();
    }

    private static Map<String, byte[]> read(String... topics) {
        Properties props = new Properties();
        props.put("bootstrap.servers", "127.0.0.1:9092");
        props.put("enable.auto.commit", "false");
        props.put("key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        props.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        Map<String, byte[]> values = new HashMap<>();
        // Reads partition 0 of each topic from the start by assignment, with no group. It keeps
        // the last value per topic until each topic has one or 30 s pass.
        try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(props)) {
            TopicPartition[] partitions = Arrays.stream(topics).map(t -> new TopicPartition(t, 0)).toArray(TopicPartition[]::new);
            consumer.assign(Arrays.asList(partitions));
            consumer.seekToBeginning(partitions);
            long deadline = System.currentTimeMillis() + 30000;
            while (values.size() < topics.length && System.currentTimeMillis() < deadline) {
                for (ConsumerRecord<byte[], byte[]> record : consumer.poll(200)) {
                    values.put(record.topic(), record.value());
                }
            }
        }
        return values;
    }
}
