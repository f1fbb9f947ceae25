package com.ixtavan.databus;

import static org.junit.Assert.assertEquals;

import com.alibaba.otter.canal.protocol.CanalEntry.Column;
import com.alibaba.otter.canal.protocol.CanalEntry.Entry;
import com.alibaba.otter.canal.protocol.CanalEntry.EntryType;
import com.alibaba.otter.canal.protocol.CanalEntry.EventType;
import com.alibaba.otter.canal.protocol.CanalEntry.Header;
import com.alibaba.otter.canal.protocol.CanalEntry.RowChange;
import com.alibaba.otter.canal.protocol.CanalEntry.RowData;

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
    private final String topic = "dispatch" + System.nanoTime();
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private AnnotationConfigApplicationContext context;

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
            Map<String, String> values = new HashMap<>();
            values.put("ID", "" + (i + 1));
            values.put("NAME", null);
            assertEquals(values, row.getOldValue());
            values.put("NAME", "n" + (i + 1));
            assertEquals(values, row.getNewValue());
        }
    }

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

    private void run(Processor... processors) throws Exception {
        Properties props = new Properties();
        props.put("bootstrap.servers", "127.0.0.1:9092");
        props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        props.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
        try (KafkaProducer<String, byte[]> producer = new KafkaProducer<>(props)) {
            producer.send(new ProducerRecord<>(topic, rows())).get();
            Entry end = Entry.newBuilder().setEntryType(EntryType.TRANSACTIONEND).build();
            producer.send(new ProducerRecord<>(topic, end.toByteArray())).get();
        }
        props.put("group.id", topic);
        props.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        props.put("value.deserializer", "com.ixtavan.databus.EntryDeserializer");
        props.put("enable.auto.commit", "false");
        props.put("auto.offset.reset", "earliest");
        context = new AnnotationConfigApplicationContext();
        context.getBeanFactory().registerSingleton("consumer", new DatabusKafkaConsumer(props));
        for (int i = 0; i < processors.length; i++) {
            context.getBeanFactory().registerSingleton("processor" + i, processors[i]);
        }
        context.registerBean(KafkaDispatcher.class, bd -> bd.setInitMethodName("initRegist"));
        context.refresh();
        try (KafkaConsumer<Object, Object> offsets = new KafkaConsumer<>(props)) {
            long deadline = System.currentTimeMillis() + 30000;
            OffsetAndMetadata committed = null;
            while ((committed == null || committed.offset() < 2) && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
                committed = offsets.committed(new TopicPartition(topic, 0));
            }
            assertEquals(2, committed == null ? -1 : committed.offset());
        }
    }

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

    @After
    public void stop() {
        if (context != null) {
            context.getBean(KafkaDispatcher.class).stop();
            context.close();
        }
    }
}
