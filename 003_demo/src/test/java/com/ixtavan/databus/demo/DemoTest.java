/*
 * Feeds rows through the demo's two sources and reads back what lands in the database. Canal
 * entries are sent to Kafka, read through KafkaConsumer.main and expected in test.sz_canal_test.
 * DTS JSON lines are written to a temp file, read through a spring.xml context and expected in
 * test.sz_dts_test. Each test uses its own table name, which also names the topic, the group id
 * and the rows that rows selects. Expected rows list app type, position, database, record id,
 * event type, and the before and after records as sorted maps.
 */
package com.ixtavan.databus.demo;

import static org.junit.Assert.assertEquals;

import com.alibaba.otter.canal.protocol.CanalEntry.*;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.*;
import org.apache.kafka.clients.producer.*;
import org.junit.*;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/** Runs spring.xml as KafkaConsumer.main does, against the local Kafka and MariaDB. */
public class DemoTest {
    private final String table = "t" + System.nanoTime();
    private File records;

    @Before
    public void setUp() throws IOException {
        // The properties are set before any context starts, so they are in place when spring.xml
        // is loaded; a group id per table starts the Kafka consumer with no committed offsets.
        records = File.createTempFile("dts", ".jsonl");
        System.setProperty("dts.records.file", records.toURI().toString());
        System.setProperty("demo.topics", "demotest." + table);
        System.setProperty("kafka.group.id", table);
    }

    @After
    public void tearDown() {
        for (String key : new String[] {"dts.records.file", "demo.topics", "kafka.group.id"}) {
            System.clearProperty(key);
        }
        records.delete();
    }

    @Test
    public void kafkaEntriesBecomeCanalRows() throws Exception {
        // An INSERT at offset 101 and a DELETE at 202 must give event types 1 and 3 with app type
        // 1, the key column as record id, and an empty map for the side that has no columns.
        assertEquals(Arrays.asList(
                "1 101 demotest 7 1 {} {id=7, name=a}",
                "1 202 demotest 8 3 {id=8, name=b} {}"),
                kafka(2, entry(101, EventType.INSERT, row(cols(), cols("id", "7", "name", "a"))),
                        entry(202, EventType.DELETE, row(cols("id", "8", "name", "b"), cols()))));
    }

    @Test
    public void kafkaRecordIdPrefersAfterKeyAndFallsBackToZero() throws Exception {
        // For UPDATE, event type 2, the record id comes from the after key, 9 rather than 8; when
        // the key is k, which is not numeric, it is 0. Both rows share the entry's offset 303.
        assertEquals(Arrays.asList(
                "1 303 demotest 9 2 {id=8} {id=9}",
                "1 303 demotest 0 2 {id=k} {id=k}"),
                kafka(2, entry(303, EventType.UPDATE, row(cols("id", "8"), cols("id", "9")),
                        row(cols("id", "k"), cols("id", "k")))));
    }

    @Test
    public void dtsInsertAndDeleteBecomeRowsOtherOperationsAreSkipped() throws Exception {
        // Position is the checkpoint part before the at sign, e.g. 111@1 gives 111. The HEARTBEAT
        // line yields no row, and both INSERT and DELETE are expected with their fields in the
        // after record and an empty before record.
        assertEquals(Arrays.asList(
                "2 111 demotest 5 1 {} {id=5, name=x}",
                "2 333 demotest 6 3 {} {id=6, name=y}"),
                dts(2, dts("INSERT", 111, "\"5\",\"primary\":true},{\"name\":\"name\",\"value\":\"x\""),
                        dts("HEARTBEAT", 222, "\"5\",\"primary\":true"),
                        dts("DELETE", 333, "\"6\",\"primary\":true},{\"name\":\"name\",\"value\":\"y\"")));
    }

    @Test
    public void dtsNullValueIsEmptyAndNonNumericPrimaryIsZero() throws Exception {
        // A JSON null value is expected as an empty string, and the non-numeric primary abc as
        // record id 0.
        assertEquals(Arrays.asList("2 444 demotest 0 2 {} {id=abc, note=}"),
                dts(1, dts("UPDATE", 444, "\"abc\",\"primary\":true},{\"name\":\"note\",\"value\":null")));
    }

    private List<String> kafka(int n, byte[]... values) throws Exception {
        // Key and value both use the byte-array serializer. Each send waits for the broker before
        // main starts the consumer, and the consumerTest bean is stopped whatever the result.
        Properties props = new Properties();
        props.put("bootstrap.servers", "127.0.0.1:9092");
        props.put("key.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
        props.put("value.serializer", props.get("key.serializer"));
        try (Producer<byte[], byte[]> producer = new KafkaProducer<>(props)) {
            for (byte[] value : values) {
                producer.send(new ProducerRecord<byte[], byte[]>("demotest." + table, value)).get();
            }
        }
        KafkaConsumer.main(new String[0]);
        try {
            return rows(KafkaConsumer.context.getBean(JdbcTemplate.class), "sz_canal_test", n);
        } finally {
            ((KafkaConsumer) KafkaConsumer.context.getBean("consumerTest")).stop();
        }
    }

    private List<String> dts(int n, String... lines) throws Exception {
        // The lines are written before the context starts, since the rows come from the file named
        // in setUp.
        Files.write(records.toPath(), Arrays.asList(lines));
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("classpath:spring.xml");
        // Resources close in reverse order, so the context closes before the canalEntryConsumer
        // bean is closed.
        try (AutoCloseable kafka = context.getBean("canalEntryConsumer", AutoCloseable.class); AutoCloseable c = context) {
            return rows(context.getBean(JdbcTemplate.class), "sz_dts_test", n);
        }
    }

    /** The rows of the test's table, JSON as sorted maps, once n are there or 30 s passed. */
    private List<String> rows(JdbcTemplate jdbc, String log, int n) throws InterruptedException {
        // Reads every 200 ms. The log table name is spliced into the SQL while the table name is
        // bound as a parameter. Columns 6 and 7 are JSON turned into sorted maps, and all seven
        // are joined by single spaces.
        long deadline = System.currentTimeMillis() + 30000;
        List<String> rows;
        do {
            Thread.sleep(200);
            rows = jdbc.query("select app_type, pos, database_name, record_id, event_type, before_record, after_record"
                    + " from test." + log + " where table_name = ? order by id", (rs, i) -> {
                        StringBuilder row = new StringBuilder();
                        for (int c = 1; c <= 7; c++) {
                            row.append(c > 5 ? json(rs.getString(c)) : rs.getString(c)).append(c < 7 ? " " : "");
                        }
                        return row.toString();
                    }, table);
        } while (rows.size() < n && System.currentTimeMillis() < deadline);
        return rows;
    }

    private static Object json(String text) {
        try {
            // A TreeMap orders keys, so {id=7, name=a} compares equal whatever order the JSON had.
            return new ObjectMapper().readValue(text, TreeMap.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private String dts(String operation, long checkpoint, String fields) {
        // fields is spliced in after the id field's value. "5","primary":true gives one primary id
        // field, while the longer forms close that field and add a name or note field.
        return "{\"operation\":\"" + operation + "\",\"db\":\"demotest\",\"table\":\"" + table + "\",\"checkpoint\":\""
                + checkpoint + "@1\",\"fields\":[{\"name\":\"id\",\"value\":" + fields + "}]}";
    }

    private byte[] entry(long pos, EventType type, RowData... rows) {
        // The offset goes into the header as logfile offset, which the rows show as position; the
        // event type is set on both the header and the row change.
        return Entry.newBuilder().setEntryType(EntryType.ROWDATA)
                .setHeader(Header.newBuilder().setSchemaName("demotest").setTableName(table)
                        .setEventType(type).setLogfileOffset(pos))
                .setStoreValue(RowChange.newBuilder().setEventType(type).addAllRowDatas(Arrays.asList(rows))
                        .build().toByteString())
                .build().toByteArray();
    }

    private static RowData row(List<Column> before, List<Column> after) {
        return RowData.newBuilder().addAllBeforeColumns(before).addAllAfterColumns(after).build();
    }

    /** Columns from name/value pairs; the first is the key. */
    private static List<Column> cols(String... pairs) {
        List<Column> cols = new ArrayList<>();
        for (int i = 0; i < pairs.length; i += 2) {
            // Only the first pair is marked as the key.
            cols.add(Column.newBuilder().setName(pairs[i]).setValue(pairs[i + 1]).setIsKey(i == 0).build());
        }
        return cols;
    }
}
