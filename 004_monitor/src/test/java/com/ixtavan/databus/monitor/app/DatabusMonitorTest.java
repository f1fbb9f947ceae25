package com.ixtavan.databus.monitor.app;

import static org.junit.Assert.*;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.alibaba.otter.canal.client.CanalConnector;
import com.alibaba.otter.canal.client.CanalConnectors;
import com.alibaba.otter.canal.protocol.CanalEntry.*;
import com.alibaba.otter.canal.protocol.Message;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.ixtavan.databus.ChangedRow;
import com.ixtavan.databus.KafkaDispatcher;
import com.ixtavan.databus.monitor.dao.ZookeeperDao;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.mail.internet.MimeMessage;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/** The monitor's jobs against the running servers, in one context loaded as the launcher does. */
public class DatabusMonitorTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Eight random characters added to topic and group names, so every run uses fresh topics and
     * groups.
     */
    private static final String RUN = UUID.randomUUID().toString().substring(0, 8);
    /**
     * Between 1000 and 1000999, used as this monitor's heartbeat row id; ID + 1 stands for some
     * other monitor.
     */
    private static final int ID = 1000 + new Random().nextInt(1000000);
    private static final String TOPIC = "mon-hb-" + RUN;
    /**
     * Passed on as heartbeat.timeout.millisecond; the detect test waits until this much time has
     * passed since the acked beat.
     */
    private static final int TIMEOUT = 3000;
    private static GreenMail mail;
    private static CuratorFramework zk;
    private static KafkaProducer<byte[], byte[]> producer;
    private static ClassPathXmlApplicationContext ctx;

    /**
     * The properties must be set before the context is created at the end of this method, because
     * its configuration is read from them.
     */
    @BeforeClass
    public static void start() {
        mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.start();
        // GreenMail picked a free port, so the mailer is pointed at it.
        System.setProperty("mail.port", String.valueOf(mail.getSmtp().getPort()));
        System.setProperty("mail.switch", "true");
        System.setProperty("alert.mail_receiver", "ops1@localhost,ops2@localhost");
        System.setProperty("heartbeat.timeout.millisecond", String.valueOf(TIMEOUT));
        System.setProperty("monitor.id", String.valueOf(ID));
        System.setProperty("monitor.heartbeat.topic", TOPIC);
        System.setProperty("canal.position.file", new File(tmp.getRoot(), "position").getPath());
        // In Spring a cron of "-" turns the scheduled trigger off, so each job runs only when a
        // test calls it and no background run races the assertions.
        for (String job : new String[]{"heartbeat.send", "heartbeat.timeout.detect", "kafka.log.size.update", "kafka.consumer.offsets.report"}) {
            System.setProperty(job + ".cron", "-");
        }
        zk = CuratorFrameworkFactory.newClient("127.0.0.1:2181", new RetryOneTime(500));
        zk.start();
        producer = new KafkaProducer<>(kafka(), new ByteArraySerializer(), new ByteArraySerializer());
        ctx = new ClassPathXmlApplicationContext("classpath:databus-monitor-spring.xml");
    }

    /**
     * The dispatcher is stopped before the context closes, and the heartbeat row of this run's id
     * is removed.
     */
    @AfterClass
    public static void stop() {
        ctx.getBean(JdbcTemplate.class).update("delete from cdb.databus_monitor_heartbeat where id = ?", ID);
        ctx.getBean("kafkaDispatcher", KafkaDispatcher.class).stop();
        ctx.close();
        producer.close();
        zk.close();
        mail.stop();
    }

    /**
     * The first beat inserts the row and the second overwrites a stale time; then a canal UPDATE
     * entry for that row, sent to the heartbeat topic, must come back as the processor's acked
     * time.
     */
    @Test
    public void heartbeatIsWrittenAndItsEchoMovesTheAckedTime() throws Exception {
        JdbcTemplate jdbc = ctx.getBean(JdbcTemplate.class);
        DatabusMonitor monitor = ctx.getBean(DatabusMonitor.class);
        String select = "select update_time from cdb.databus_monitor_heartbeat where id = ?";
        jdbc.update("delete from cdb.databus_monitor_heartbeat where id = ?", ID);
        monitor.sendHeartBeat();
        // The row time comes from the database's now(), so a 3000 ms tolerance covers clock skew
        // between the database and the JVM.
        assertEquals(System.currentTimeMillis(), jdbc.queryForObject(select, Timestamp.class, ID).getTime(), 3000);
        jdbc.update("update cdb.databus_monitor_heartbeat set update_time = '2000-01-01' where id = ?", ID);
        monitor.sendHeartBeat();
        assertEquals(System.currentTimeMillis(), jdbc.queryForObject(select, Timestamp.class, ID).getTime(), 3000);

        HeartbeatProcessor processor = ctx.getBean(HeartbeatProcessor.class);
        Date beat = nextBeat(processor);
        RowData row = RowData.newBuilder().addAfterColumns(column("id", String.valueOf(ID)))
                .addAfterColumns(column("update_time", format(beat))).build();
        Entry entry = Entry.newBuilder().setEntryType(EntryType.ROWDATA)
                .setHeader(Header.newBuilder().setSchemaName("cdb").setTableName("databus_monitor_heartbeat").setEventType(EventType.UPDATE))
                .setStoreValue(RowChange.newBuilder().setEventType(EventType.UPDATE).addRowDatas(row).build().toByteString()).build();
        // The record is sent again on each round because the dispatcher's consumer may not be
        // reading the topic yet when the first one arrives.
        await(() -> {
            producer.send(new ProducerRecord<>(TOPIC, entry.toByteArray())).get();
            Thread.sleep(300);
            return beat.equals(processor.getLatestAckedTime());
        });
    }

    /**
     * A time from another monitor, a time older than the acked one and MySQL's zero date each
     * leave the acked time unchanged, while process still returns true.
     */
    @Test
    public void heartbeatsOfOtherMonitorsOrOlderOrEmptyTimesAreIgnored() throws Exception {
        HeartbeatProcessor processor = ctx.getBean(HeartbeatProcessor.class);
        Date before = processor.getLatestAckedTime();
        assertTrue(processor.process(Arrays.asList(changedRow(ID + 1, "2999-01-01 00:00:00"),
                changedRow(ID, "2000-01-01 00:00:00"), changedRow(ID, "0000-00-00 00:00:00"))));
        assertEquals(before, processor.getLatestAckedTime());
    }

    /**
     * Right after an ack, detection stays quiet; once TIMEOUT has passed, it writes one log line
     * and sends one mail to both receivers.
     */
    @Test
    public void detectAlertsTheReceiversOnceOnlyPastTheTimeout() throws Exception {
        DatabusMonitor monitor = ctx.getBean(DatabusMonitor.class);
        HeartbeatProcessor processor = ctx.getBean(HeartbeatProcessor.class);
        Date acked = nextBeat(processor);
        processor.process(Collections.singletonList(changedRow(ID, format(acked))));
        // The ListAppender on DatabusMonitor's logback logger captures the alert text.
        ListAppender<ILoggingEvent> log = new ListAppender<>();
        log.start();
        ((Logger) LoggerFactory.getLogger(DatabusMonitor.class)).addAppender(log);
        // This drops mails from earlier tests so that only this test's alert is counted.
        mail.purgeEmailFromAllMailboxes();

        monitor.detectHeartBeat();
        // A sum of zero shows that neither a mail nor a log line was produced.
        assertEquals(0, mail.getReceivedMessages().length + log.list.size());
        await(() -> System.currentTimeMillis() - acked.getTime() >= TIMEOUT);
        monitor.detectHeartBeat();
        String alert = "No heartbeat since " + format(acked);
        assertTrue(log.list.get(0).getFormattedMessage().startsWith(alert));
        MimeMessage[] sent = mail.getReceivedMessages();
        // GreenMail stores one copy for each recipient, so one mail sent to two receivers counts
        // as two.
        assertEquals(2, sent.length);
        assertEquals("[dev] databus delay alert", sent[0].getSubject());
        assertEquals(2, sent[0].getAllRecipients().length);
        // The same Message-ID shows that both copies are one mail, not two separate sends.
        assertEquals(sent[0].getMessageID(), sent[1].getMessageID());
        assertTrue(sent[0].getContent().toString().startsWith(alert));
        ((Logger) LoggerFactory.getLogger(DatabusMonitor.class)).detachAppender(log);
    }

    /**
     * All 150 records land in partition 0 of the topic. Group "behind" commits 0 (lag 150) and
     * group "close" commits 100 (lag 50); only "behind" appears in the lag report.
     */
    @Test
    public void committedOffsetsAreMirroredAndLaggingGroupsReported() throws Exception {
        String topic = "mon-lag-" + RUN, behind = topic + "-behind", close = topic + "-close";
        for (int i = 0; i < 150; i++) {
            producer.send(new ProducerRecord<>(topic, new byte[1]));
        }
        producer.flush();
        commit(behind, topic, 0);
        commit(close, topic, 100);
        // The monitor mirrors each committed offset into this ZooKeeper node. It does this
        // asynchronously, so the test polls for it.
        String position = "/groups/%s/topics/" + topic + "/partition/0/position";
        await(() -> zk.checkExists().forPath(String.format(position, behind)) != null
                && zk.checkExists().forPath(String.format(position, close)) != null);
        assertEquals("0", new String(zk.getData().forPath(String.format(position, behind))));

        ConsumerOffsetMonitor offsets = ctx.getBean(ConsumerOffsetMonitor.class);
        mail.purgeEmailFromAllMailboxes();
        // Log sizes are refreshed first, so the report knows the log-end offset of 150.
        offsets.updateLogSize();
        offsets.reportGroupOffsets();
        MimeMessage[] sent = mail.getReceivedMessages();
        assertEquals(2, sent.length);
        assertEquals("[dev][databus-monitor] Consumer Group Lag Report", sent[0].getSubject());
        String report = sent[0].getContent().toString();
        assertTrue(report, report.contains("<h3>" + behind + "</h3>"));
        // The cells read topic, partition 0, committed offset 0, log-end offset 150 and lag 150.
        assertTrue(report, report.contains("<td>" + topic + "</td><td>0</td><td>0</td><td>150</td><td>150</td>"));
        assertFalse(report, report.contains(close));

        // The broker writes such a tombstone when a committed offset expires; only its admin client id may write there.
        Properties admin = kafka();
        admin.put("client.id", "__admin_client");
        byte[] group = close.getBytes(), name = topic.getBytes();
        // The key is made of version 1, the group length and bytes, the topic length and bytes,
        // and partition 0: 2+2+g+2+t+4, which is the 10 + g + t allocated.
        ByteBuffer key = ByteBuffer.allocate(10 + group.length + name.length).putShort((short) 1)
                .putShort((short) group.length).put(group).putShort((short) name.length).put(name).putInt(0);
        try (KafkaProducer<byte[], byte[]> tombstones = new KafkaProducer<>(admin, new ByteArraySerializer(), new ByteArraySerializer())) {
            // A null value makes this record a tombstone for that group, topic and partition.
            tombstones.send(new ProducerRecord<>("__consumer_offsets", key.array(), null)).get();
        }
        // When the monitor sees the tombstone, it removes the mirrored partition node.
        await(() -> zk.checkExists().forPath("/groups/" + close + "/topics/" + topic + "/partition/0") == null);
        zk.delete().deletingChildrenIfNeeded().forPath("/groups/" + behind);
        zk.delete().deletingChildrenIfNeeded().forPath("/groups/" + close);
    }

    /**
     * A group node's data is its time in epoch milliseconds. A group 30 minutes old is deleted and
     * one 1 minute old is kept, so the clean time falls between the two.
     */
    @Test
    public void groupsPastTheCleanTimeAreDropped() throws Exception {
        String old = "/groups/mon-old-" + RUN, recent = "/groups/mon-recent-" + RUN;
        for (String group : new String[]{old, recent}) {
            zk.create().creatingParentsIfNeeded().forPath(group + "/topics/mon-lag-" + RUN + "/partition/0/position", "0".getBytes());
        }
        zk.setData().forPath(old, String.valueOf(System.currentTimeMillis() - 1800000).getBytes());
        zk.setData().forPath(recent, String.valueOf(System.currentTimeMillis() - 60000).getBytes());
        ctx.getBean(ConsumerOffsetMonitor.class).reportGroupOffsets();
        assertNull(zk.checkExists().forPath(old));
        assertNotNull(zk.checkExists().forPath(recent));
        zk.delete().deletingChildrenIfNeeded().forPath(recent);
    }

    @Test
    public void canalCursorIsReadSavedAndReadBack() throws Exception {
        ZookeeperDao dao = ctx.getBean(ZookeeperDao.class);
        // With no position file on disk, the dao returns this default binlog position.
        assertEquals(position("mysql-bin.000000", "96"), dao.readZkPosFromDisk());

        String cursor = "/otter/canal/destinations/bjhl/1001/cursor";
        // With no cursor yet, the test makes one: the heartbeat write creates a binlog change,
        // canal hands it over, and the ack makes the canal server store the cursor in ZooKeeper.
        if (zk.checkExists().forPath(cursor) == null) {
            ctx.getBean(JdbcTemplate.class).update("delete from cdb.databus_monitor_heartbeat where id = ?", ID);
            ctx.getBean(DatabusMonitor.class).sendHeartBeat();
            CanalConnector canal = CanalConnectors.newSingleConnector(new InetSocketAddress("127.0.0.1", 11111), "bjhl", "", "");
            canal.connect();
            canal.subscribe();
            Message[] batch = new Message[1];
            await(() -> {
                batch[0] = canal.getWithoutAck(100);
                Thread.sleep(200);
                // Canal returns batch id -1 when it has nothing to give.
                return batch[0].getId() != -1 && !batch[0].getEntries().isEmpty();
            });
            canal.ack(batch[0].getId());
            canal.disconnect();
            await(() -> zk.checkExists().forPath(cursor) != null);
        }
        String before = new String(zk.getData().forPath(cursor));
        Map<String, String> read = dao.getZkPosition();
        String after = new String(zk.getData().forPath(cursor));
        // A running canal client may move the cursor between the two reads, so a match with either
        // snapshot is accepted.
        assertTrue(read + " vs " + after, read.equals(parse(before)) || read.equals(parse(after)));

        dao.saveZkPosToDisk(read);
        assertEquals(read, dao.readZkPosFromDisk());
    }

    /**
     * The position file must have exactly two lines, journal name then position, and an empty map
     * is refused before anything is written.
     */
    @Test
    public void positionFileOfOtherLayoutAndEmptyPositionAreRejected() throws Exception {
        ZookeeperDao dao = ctx.getBean(ZookeeperDao.class);
        FileUtils.writeLines(new File(dao.getFilename()), Arrays.asList("mysql-bin.000001", "4", "extra"));
        try {
            dao.readZkPosFromDisk();
            fail("three lines read");
        } catch (Exception expected) {
            assertEquals("zkfile not 2 lines.", expected.getMessage());
        }
        try {
            dao.saveZkPosToDisk(new HashMap<>());
            fail("empty position saved");
        } catch (Exception expected) {
            assertEquals("binlogPos map is null.", expected.getMessage());
        }
        FileUtils.deleteQuietly(new File(dao.getFilename()));
    }

    private static Properties kafka() {
        Properties props = new Properties();
        props.put("bootstrap.servers", "127.0.0.1:9092");
        return props;
    }

    /**
     * assign is used rather than subscribe, so the group commits an offset without joining a group
     * or consuming anything.
     */
    private static void commit(String group, String topic, long offset) {
        Properties props = kafka();
        props.put("group.id", group);
        TopicPartition tp = new TopicPartition(topic, 0);
        try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(props, new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
            consumer.assign(Collections.singletonList(tp));
            consumer.commitSync(Collections.singletonMap(tp, new OffsetAndMetadata(offset)));
        }
    }

    /** A whole second after both now and the last acked time, so it always moves the acked time. */
    private static Date nextBeat(HeartbeatProcessor processor) {
        // For example, with last at 12:00:00.300 this adds 2 s to get 12:00:02.300, then truncates
        // to 12:00:02.000. The result is always at least 1 s later and has no fraction, because
        // the formatted time keeps only whole seconds.
        long last = Math.max(System.currentTimeMillis(), processor.getLatestAckedTime().getTime());
        return new Date((last + 2000) / 1000 * 1000);
    }

    private static String format(Date date) {
        return DateFormatUtils.format(date, "yyyy-MM-dd HH:mm:ss");
    }

    private static Column column(String name, String value) {
        return Column.newBuilder().setName(name).setValue(value).build();
    }

    private static ChangedRow changedRow(long id, String updateTime) {
        ChangedRow row = new ChangedRow();
        row.setChangedType(EventType.UPDATE);
        row.setNewValue(new HashMap<>());
        row.getNewValue().put("ID", String.valueOf(id));
        row.getNewValue().put("UPDATE_TIME", updateTime);
        return row;
    }

    private static Map<String, String> position(String journalName, String position) {
        Map<String, String> map = new HashMap<>();
        map.put("journalName", journalName);
        map.put("position", position);
        return map;
    }

    private static Map<String, String> parse(String cursorJson) {
        // The pattern pulls the journal name and numeric position out of the cursor JSON, in that
        // order.
        Matcher m = Pattern.compile("\"journalName\":\"([^\"]+)\".*\"position\":(\\d+)").matcher(cursorJson);
        assertTrue(cursorJson, m.find());
        return position(m.group(1), m.group(2));
    }

    /**
     * Polls every 100 ms and fails once 30 s have passed without the condition becoming true.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("not reached within 30 s", System.currentTimeMillis() < deadline);
            Thread.sleep(100);
        }
    }
}
