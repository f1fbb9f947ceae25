package com.ixtavan.databus;

import static org.junit.Assert.assertEquals;

import com.alibaba.otter.canal.protocol.CanalEntry.Column;
import com.alibaba.otter.canal.protocol.CanalEntry.Entry;
import com.alibaba.otter.canal.protocol.CanalEntry.EntryType;
import com.alibaba.otter.canal.protocol.CanalEntry.EventType;
import com.alibaba.otter.canal.protocol.CanalEntry.Header;
import com.alibaba.otter.canal.protocol.CanalEntry.RowChange;
import com.alibaba.otter.canal.protocol.CanalEntry.RowData;
import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.junit.After;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class KafkaDispatcherTest {
    /**
     * A fresh topic per test instance; it is also the group id in consumerProps, so committed
     * offsets start from nothing.
     */
    private final String topic = "dispatch" + System.nanoTime();
    /**
     * Names of processors in the order their process ran, shared by every P; copy-on-write because
     * the dispatcher calls processors off the test thread while the test reads the list.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Serialized entries that start sends ahead of the two-row entry, so a test can add records
     * the dispatcher must get past.
     */
    private final List<byte[]> before = new ArrayList<>();
    private AnnotationConfigApplicationContext context;

    /**
     * Test processor that records each call and the rows it got; strictOrder is true and maxRetry
     * is 2, and the expectations of ordersRetriesAndFilters show a false result from process being
     * retried twice more, three calls in all.
     */
    class P extends AbstractProcessor {
        final String name;
        final int order;
        final boolean ok;
        final Predicate<ChangedRow> keep;
        final List<ChangedRow> rows = new CopyOnWriteArrayList<>();

        P(String name, int order, boolean ok, Predicate<ChangedRow> keep) {
            this.name = name;
            this.order = order;
            this.ok = ok;
            this.keep = keep;
        }

        public String topic() { return topic; }
        public int order() { return order; }
        public int maxRetry() { return 2; }
        protected boolean strictOrder() { return true; }
        protected boolean filter(ChangedRow row) { return keep.test(row); }

        protected boolean process(List<ChangedRow> changedRows) {
            calls.add(name);
            rows.addAll(changedRows);
            return ok;
        }
    }

    /**
     * Two records are sent, the row entry and a transaction end, so run waits for committed offset
     * 2.
     */
    @Test
    public void dispatchesRowsAndCommitsAfterThem() throws Exception {
        P p = new P("p", 0, true, r -> true);
        run(p);
        assertEquals(2, p.rows.size());
        for (int i = 0; i < 2; i++) {
            ChangedRow row = p.rows.get(i);
            assertEquals(Long.valueOf(i + 1), row.getId());
            assertEquals("db", row.getDb());
            assertEquals("tb", row.getTable());
            assertEquals(EventType.UPDATE, row.getChangedType());
            // rows() names columns in lower case and marks name null before the update; the
            // processor must see upper-cased keys, the null kept as a null value, and the IDs 1
            // and 2 parsed to Long.
            Map<String, String> values = new HashMap<>();
            values.put("ID", "" + (i + 1));
            values.put("NAME", null);
            assertEquals(values, row.getOldValue());
            values.put("NAME", "n" + (i + 1));
            assertEquals(values, row.getNewValue());
        }
    }

    /**
     * Processors are registered out of order yet called by ascending order(): a(1), b(2), then
     * f(5). n(3) filters out every row, so it is never called. b keeps only id 1. f returns false,
     * so it runs once plus two retries. run still expects offset 2 to be committed after f gives
     * up.
     */
    @Test
    public void ordersRetriesAndFilters() throws Exception {
        P failing = new P("f", 5, false, r -> true);
        P none = new P("n", 3, true, r -> false);
        P second = new P("b", 2, true, r -> r.getId() == 1);
        P first = new P("a", 1, true, r -> true);
        run(failing, none, second, first);
        assertEquals(Arrays.asList("a", "b", "f", "f", "f"), calls);
        assertEquals(Arrays.asList(1L), second.rows.stream().map(ChangedRow::getId).collect(Collectors.toList()));
    }

    @Test
    public void aRowChangeThatCannotBeParsedIsSkippedAlone() throws Exception {
        // An entry whose store value the dispatcher cannot read as a row change is sent first; the
        // good entry's two rows must still arrive, and the offset must reach 3, covering all three
        // records.
        Header header = Header.newBuilder().setSchemaName("db").setTableName("tb").setEventType(EventType.UPDATE).build();
        before.add(Entry.newBuilder().setEntryType(EntryType.ROWDATA).setHeader(header)
                .setStoreValue(ByteString.copyFrom(new byte[]{10, 5})).build().toByteArray());
        P p = new P("p", 0, true, r -> true);
        run(p);
        assertEquals(2, p.rows.size());
    }

    @Test(timeout = 30000)
    public void aProcessorThatThrowsLeavesTheOffsetUncommitted() throws Exception {
        // Throws instead of returning false; once both processors have run, one more second passes
        // and the group must still have no committed offset.
        P broken = new P("broken", 1, true, r -> true) {
            protected boolean process(List<ChangedRow> changedRows) {
                calls.add(name);
                throw new AssertionError("broken");
            }
        };
        start(new P("p", 0, true, r -> true), broken);
        while (calls.size() < 2) {
            Thread.sleep(100);
        }
        Thread.sleep(1000);
        // committed(-1) stops after its first read, since every result is at least -1, so this
        // checks the state right after the sleep.
        assertEquals(-1, committed(-1));
    }

    @Test
    public void processorsSubscribeAndUnsubscribeWhileItPolls() throws Exception {
        // Once the dispatcher is running, a second topic gets the two-row entry. Repeated
        // subscribe and unsubcribe calls on the live dispatcher must leave the final subscription
        // working, so late receives both rows within 30 s.
        run(new P("p", 0, true, r -> true));
        String other = topic + "-other";
        send(other, Arrays.asList(rows()));
        KafkaDispatcher dispatcher = context.getBean(KafkaDispatcher.class);
        P late = new P("late", 0, true, r -> true);
        for (int i = 0; i < 10; i++) {
            dispatcher.subscribe(other, late);
            dispatcher.unsubcribe(other, late);
        }
        dispatcher.subscribe(other, late);
        long deadline = System.currentTimeMillis() + 30000;
        while (late.rows.size() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals(2, late.rows.size());
    }

    /**
     * Starts the dispatcher and waits until the group has committed past every record sent: the
     * before records, the row entry and the transaction end.
     */
    private void run(Processor... processors) throws Exception {
        start(processors);
        assertEquals(2 + before.size(), committed(2 + before.size()));
    }

    /**
     * Each send blocks on get until the broker has the record, so all records exist before the
     * dispatcher starts.
     */
    private void send(String topic, List<byte[]> records) throws Exception {
        Properties props = new Properties();
        props.put("bootstrap.servers", "127.0.0.1:9092");
        props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        props.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
        try (KafkaProducer<String, byte[]> producer = new KafkaProducer<>(props)) {
            for (byte[] record : records) {
                producer.send(new ProducerRecord<>(topic, record)).get();
            }
        }
    }

    /**
     * Auto commit is off, so any committed offset comes from the dispatcher; earliest makes the
     * consumer read records sent before it joined; EntryDeserializer turns values into entries.
     */
    private Properties consumerProps() {
        Properties props = new Properties();
        props.put("bootstrap.servers", "127.0.0.1:9092");
        props.put("group.id", topic);
        props.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        props.put("value.deserializer", "com.ixtavan.databus.EntryDeserializer");
        props.put("enable.auto.commit", "false");
        props.put("auto.offset.reset", "earliest");
        return props;
    }

    /**
     * The consumer and processors are registered as ready singletons, and the dispatcher as a bean
     * whose init method initRegist runs during refresh.
     */
    private void start(Processor... processors) throws Exception {
        List<byte[]> records = new ArrayList<>(before);
        records.add(rows());
        records.add(Entry.newBuilder().setEntryType(EntryType.TRANSACTIONEND).build().toByteArray());
        send(topic, records);
        context = new AnnotationConfigApplicationContext();
        context.getBeanFactory().registerSingleton("consumer", new DatabusKafkaConsumer(consumerProps()));
        for (int i = 0; i < processors.length; i++) {
            context.getBeanFactory().registerSingleton("processor" + i, processors[i]);
        }
        context.registerBean(KafkaDispatcher.class, bd -> bd.setInitMethodName("initRegist"));
        context.refresh();
    }

    /** The offset committed for the topic once it reaches expected, or after 30 s; -1 when none is. */
    private long committed(long expected) throws Exception {
        // Kafka's committed offset is the next offset to read, so two records consumed give 2; the
        // loop reads every 100 ms until it reaches expected or 30 s pass.
        try (KafkaConsumer<Object, Object> offsets = new KafkaConsumer<>(consumerProps())) {
            long deadline = System.currentTimeMillis() + 30000;
            long committed;
            do {
                Thread.sleep(100);
                OffsetAndMetadata offset = offsets.committed(new TopicPartition(topic, 0));
                committed = offset == null ? -1 : offset.offset();
            } while (committed < expected && System.currentTimeMillis() < deadline);
            return committed;
        }
    }

    /**
     * One UPDATE entry for db.tb with two rows: before holds id=i and a null name, after holds
     * id=i and name n+i, for i of 1 and 2.
     */
    private static byte[] rows() {
        RowChange.Builder change = RowChange.newBuilder();
        for (int i = 1; i <= 2; i++) {
            change.addRowDatas(RowData.newBuilder()
                    .addBeforeColumns(Column.newBuilder().setName("id").setValue("" + i))
                    .addBeforeColumns(Column.newBuilder().setName("name").setIsNull(true))
                    .addAfterColumns(Column.newBuilder().setName("id").setValue("" + i))
                    .addAfterColumns(Column.newBuilder().setName("name").setValue("n" + i)));
        }
        Header header = Header.newBuilder().setSchemaName("db").setTableName("tb").setEventType(EventType.UPDATE).build();
        return Entry.newBuilder().setEntryType(EntryType.ROWDATA).setHeader(header)
                .setStoreValue(change.build().toByteString()).build().toByteArray();
    }

    /**
     * Stops the dispatcher before closing the context that holds the consumer it polls with.
     */
    @After
    public void stop() {
        if (context != null) {
            context.getBean(KafkaDispatcher.class).stop();
            context.close();
        }
    }
}
