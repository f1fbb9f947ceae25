/*
 * Tracks how far each Kafka consumer group lags behind the end of the partitions it reads, and
 * mails a report when a group's total lag exceeds a limit. At startup it seeds an in-memory cache
 * from ZooKeeper; a listener thread then reads the internal __consumer_offsets topic, decodes each
 * commit into the cache and mirrors it to ZooKeeper under /groups. Two scheduled tasks run
 * independently: updateLogSize fetches end offsets for every cached partition, and
 * reportGroupOffsets expires idle groups, subtracts committed offsets from end offsets and renders
 * a FreeMarker report. The running flag, shared with stop(), ends the listener loop.
 */
package com.ixtavan.databus.monitor.app;

import com.ixtavan.databus.monitor.common.GroupInformation;
import com.google.common.base.MoreObjects;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import kafka.common.OffsetAndMetadata;
import kafka.common.TopicAndPartition;
import kafka.coordinator.BaseKey;
import kafka.coordinator.GroupMetadataManager;
import kafka.coordinator.GroupTopicPartition;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.common.TopicPartition;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class ConsumerOffsetMonitor {
    /**
     * Reads __consumer_offsets through subscribe. A single Kafka consumer cannot both subscribe
     * and use manual assignment, so end offsets come from the separate logSizeFetcher.
     */
    @Autowired
    @Qualifier("offsetConsumer")
    private Consumer<byte[], byte[]> offsetConsumer;
    @Autowired
    private Consumer<byte[], byte[]> logSizeFetcher;
    @Autowired
    private Configuration configuration;
    @Autowired
    private JavaMailSender mailSender;
    @Value("${mail.switch:false}")
    private boolean mailSwitch;
    @Value("${env}")
    private String env;
    @Value("${alert.mail_receiver}")
    private String[] receivers;
    /**
     * Compared against the sum of a group's per-partition lags, not against any single partition.
     */
    @Value("${kafka.consumer.group.max.lag}")
    private int maxLag;
    /**
     * Groups whose last commit is at least this old (default 1800000 ms, 30 minutes) are deleted
     * from ZooKeeper and the cache at the next report.
     */
    @Value("${kafka.expires.group.auto.clean.ms:1800000}")
    private long groupCleanMs;
    /**
     * May end in a chroot path, which start() splits off and creates before the lasting connection
     * is made.
     */
    @Value("${zookeeper.hosts}")
    private String zkHosts;

    private CuratorFramework zkClient = null;

    /**
     * Volatile so the listener thread sees stop() clearing it. It is set before the thread starts
     * so the first loop check passes.
     */
    private volatile boolean running = false;

    private static final Logger logger = LoggerFactory.getLogger(ConsumerOffsetMonitor.class);

    private static final String CONSUMER_OFFSETS_TOPIC_NAME = "__consumer_offsets";
    private static final String CONFIGS_BASE = "/configs";
    private static final String GROUP_BASE = "/groups";
    /**
     * With group "g", topic "t" and partition 3 these formats yield "/groups/g",
     * "/groups/g/topics", "/groups/g/topics/t/partition" and
     * "/groups/g/topics/t/partition/3/position". The position node holds the committed offset as
     * decimal text.
     */
    private static final String GROUP_PATH = GROUP_BASE + "/%s";
    private static final String GROUP_TOPIC_PARENT = GROUP_PATH + "/topics";
    private static final String GROUP_TOPIC_PARTITION_PARENT = GROUP_TOPIC_PARENT + "/%s/partition";
    private static final String GROUP_PARTITION_OFFSET_PATH = GROUP_TOPIC_PARTITION_PARENT + "/%d/position";

    private static final String CONSUMER_OFFSET_REPORT_TPL_PATH = "consumer_offset_report.ftl";

    private Thread kafkaListenerThread = null;

    /**
     * Both maps are written by the listener thread and read by scheduled tasks, hence the
     * concurrent maps, the inner per-group maps too.
     */
    private Map<TopicPartition, Long> partitionSizeMap = new ConcurrentHashMap<>();
    /**
     * Maps a group name to the committed offset of each of its partitions. It is seeded from
     * ZooKeeper, filled by the listener and pruned by reportGroupOffsets.
     */
    private Map<String, Map<TopicPartition, Long>> groupPartitionOffsetsMap = new ConcurrentHashMap<>();

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * Runs once after injection, and the order matters. The chroot and base nodes must exist
     * before extractDataFromZk reads /groups, and the cache must be seeded before the listener
     * starts applying new commits on top of it.
     */
    @PostConstruct
    public void start() throws Exception {
        // Curator retries up to 3 times, starting from a 1000 ms base sleep that grows between
        // attempts.
        ExponentialBackoffRetry retryPolicy = new ExponentialBackoffRetry(1000, 3);
        // 使用chroot方式时，须先创建相对路径，然后加入zookeeper时，带上chroot路径。
        int index = zkHosts.indexOf("/");
        // Example: "h1:2181,h2:2181/databus" splits into hosts "h1:2181,h2:2181" and chroot
        // "/databus". A temporary client without the chroot creates that node and is then closed.
        if (index >= 0) {
            String chroot = zkHosts.substring(index);
            String zks = zkHosts.substring(0, index);
            zkClient = CuratorFrameworkFactory.builder().connectString(zks).retryPolicy(retryPolicy).build();
            zkClient.start();
            if (zkClient.checkExists().forPath(chroot) == null) {
                zkClient.create().creatingParentsIfNeeded().forPath(chroot);
            }
            zkClient.close();
        }

        // The lasting client connects with the full string, so every path used below is relative
        // to the chroot when one is given.
        zkClient =
                CuratorFrameworkFactory.builder()
                        .retryPolicy(retryPolicy)
                        .connectString(zkHosts).build();
        zkClient.start();

        createZkPathIfNecessary();

        // 提取Zookeeper信息
        extractDataFromZk();

        kafkaListenerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                watchConsumerOffsets();
            }
        }, "kafka-consumer-listener");
        // Only throwables that escape watchConsumerOffsets reach this handler; its loop already
        // catches Exception, so mainly Errors arrive here and end the thread after being logged.
        kafkaListenerThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                logger.error("Error occur in kafkaListenerThread, {}", ExceptionUtils.getFullStackTrace(e));
            }
        });
        running = true;
        kafkaListenerThread.start();
    }

    @PreDestroy
    public void stop() {
        running = false;
        try {
            kafkaListenerThread.join();
        } catch (InterruptedException ignore) {
        }

        offsetConsumer.close();
        logSizeFetcher.close();
        if (zkClient != null) {
            zkClient.close();
        }
    }

    /**
     * Both base nodes are created if absent, because getChildren on /groups in extractDataFromZk
     * and reportGroupOffsets needs that node to exist.
     */
    private void createZkPathIfNecessary() throws Exception {
        if (zkClient.checkExists().forPath(GROUP_BASE) == null) {
            zkClient.create().creatingParentsIfNeeded().forPath(GROUP_BASE);
        }

        if (zkClient.checkExists().forPath(CONFIGS_BASE) == null) {
            zkClient.create().creatingParentsIfNeeded().forPath(CONFIGS_BASE);
        }
    }

    /**
     * Collects every partition that any cached group has committed to, possibly the same partition
     * more than once, and refreshes their end offsets. Failures are only logged, and sizes not yet
     * refreshed keep their previous values.
     */
    @Scheduled(cron = "${kafka.log.size.update.cron}")
    public void updateLogSize() {
        List<TopicPartition> tps = new ArrayList<>();
        for (String group : groupPartitionOffsetsMap.keySet()) {
            tps.addAll(groupPartitionOffsetsMap.get(group).keySet());
        }
        logger.debug("Preparing update log size.");
        try {
            updatePartitionSize(tps);
        } catch (Exception e) {
            logger.error("Error occurs while update partition size, {}", ExceptionUtils.getFullStackTrace(e));
        }
        logger.debug("Log size was updated.");
    }

    @Scheduled(cron = "${kafka.consumer.offsets.report.cron}")
    public void reportGroupOffsets() {
        Map<String, List<GroupInformation>> groupInfoMap = new HashMap<>();
        List<String> delayedGroups = new ArrayList<>();
        try {
            HashSet<String> groups = new HashSet<>(zkClient.getChildren().forPath(GROUP_BASE));
            // manage cache
            if (!groups.equals(groupPartitionOffsetsMap.keySet())) {
                for (String group : groupPartitionOffsetsMap.keySet()) {
                    if (!groups.contains(group)) {
                        groupPartitionOffsetsMap.remove(group);
                    }
                }
            }
            for (String group : groups) {
                // The group node holds the last commit timestamp written by updateGroupReportTime.
                // An empty node parses as 0, so its idle time is the whole current epoch time and
                // the group is expired.
                String lastTimeString = new String(zkClient.getData().forPath(String.format(GROUP_PATH, group)));
                long lastActiveTime = Long.parseLong(lastTimeString.isEmpty() ? "0" : lastTimeString);
                // Example with the default 1800000: a group that last committed 1860000 ms ago is
                // deleted together with all its topics and offsets.
                if (System.currentTimeMillis() - lastActiveTime >= groupCleanMs) {
                    zkClient.delete().deletingChildrenIfNeeded().forPath(String.format(GROUP_PATH, group));
                    groupPartitionOffsetsMap.remove(group);
                }
            }
            // Log sizes are kept only for the partitions that a cached group still reads.
            HashSet<TopicPartition> readPartitions = new HashSet<>();
            for (Map<TopicPartition, Long> partitionOffsets : groupPartitionOffsetsMap.values()) {
                readPartitions.addAll(partitionOffsets.keySet());
            }
            partitionSizeMap.keySet().retainAll(readPartitions);
            for (String group : groupPartitionOffsetsMap.keySet()) {
                List<GroupInformation> partitionInfos = new ArrayList<>();
                long totalLag = 0;
                for (TopicPartition tp : groupPartitionOffsetsMap.get(group).keySet()) {
                    // Lag is the log end offset minus the committed offset, and a missing value
                    // counts as 0; an end of 150 and a committed 100 give 50. The end offset comes
                    // from the last updateLogSize run, so it can trail the committed offset.
                    long lag = MoreObjects.firstNonNull(partitionSizeMap.get(tp), 0L) - MoreObjects.firstNonNull(groupPartitionOffsetsMap.get(group).get(tp), 0L);

                    GroupInformation info = new GroupInformation()
                            .setGroup(group)
                            .setTopic(tp.topic())
                            .setPartition(tp.partition())
                            .setCurrentOffset(groupPartitionOffsetsMap.get(group).get(tp))
                            .setLogEndOffset(partitionSizeMap.get(tp))
                            .setLag(lag);
                    partitionInfos.add(info);
                    totalLag += lag;
                }
                // With maxLag 1000, partition lags of 600 and 500 sum to 1100 and put the group in
                // the lag list, even though neither partition alone exceeds the limit.
                if (totalLag > maxLag) {
                    delayedGroups.add(group);
                }
                groupInfoMap.put(group, partitionInfos);
            }
        } catch (Exception e) {
            logger.error("Error while getting lag report, {}", ExceptionUtils.getFullStackTrace(e));
        }
        // send email
        if (delayedGroups != null && delayedGroups.size() > 0) {
            try {
                String result = groupInformationRender(groupInfoMap, "databus消费者延迟报告", delayedGroups);
                if (mailSwitch) {
                    MimeMessage message = mailSender.createMimeMessage();
                    MimeMessageHelper helper = new MimeMessageHelper(message);

                    helper.setFrom("alerts@mail.example");
                    helper.setTo(receivers);
                    helper.setSubject(String.format("[%s][databus-monitor] Consumer Group Lag Report", env));
                    helper.setText(result, true);

                    mailSender.send(message);
                }
                logger.info(result);
            } catch (IOException | TemplateException e) {
                logger.error("Error while render group information, {}", ExceptionUtils.getFullStackTrace(e));
            } catch (MessagingException e) {
                logger.error("Error while send email. {}", ExceptionUtils.getFullStackTrace(e));
            }
        }
    }

    /**
     * Renders consumer_offset_report.ftl from the injected FreeMarker Configuration and exposes
     * groupInfoMap, title, lagGroups and maxLag to the template.
     */
    public String groupInformationRender(Map<String, List<GroupInformation>> groupInfoMap, String title,
                                         List<String> groups) throws IOException, TemplateException {
        Template tpl = configuration.getTemplate(CONSUMER_OFFSET_REPORT_TPL_PATH);
        StringWriter writer = new StringWriter();
        Map<String, Object> params = new HashMap<>();
        params.put("groupInfoMap", groupInfoMap);
        params.put("title", title);
        params.put("lagGroups", groups);
        params.put("maxLag", maxLag);

        tpl.process(params, writer);
        return writer.toString();
    }

    /**
     * update log size of partition
     */
    public void updatePartitionSize(List<TopicPartition> topicPartitions) {
        // Manual assignment replaces any earlier one. Seeking to the end and then asking for the
        // position makes the consumer look up each partition's log end offset, which is stored as
        // that partition's size.
        logSizeFetcher.assign(topicPartitions);
        logSizeFetcher.seekToEnd(topicPartitions.toArray(new TopicPartition[topicPartitions.size()]));
        logSizeFetcher.seekToEnd();
        for (TopicPartition partition : topicPartitions) {
            partitionSizeMap.put(partition, logSizeFetcher.position(partition));
        }
    }

    /**
     * listen __consumer_offsets, cache offset information
     */
    public void watchConsumerOffsets() {
        // A subscription failure is only logged. The loop still starts, and each poll then fails
        // and is logged until stop().
        try {
            offsetConsumer.subscribe(Arrays.asList(CONSUMER_OFFSETS_TOPIC_NAME), new ReportOnRebalance());
        } catch (Exception e) {
            logger.error("Error while subscribe topic {}, {}", CONSUMER_OFFSETS_TOPIC_NAME, ExceptionUtils.getFullStackTrace(e));
        }
        while (running) {
            try {
                ConsumerRecords<byte[], byte[]> records = offsetConsumer.poll(1000);
                // running is also checked for each record, so stop() does not wait for the rest of
                // a large batch.
                for (Iterator<ConsumerRecord<byte[], byte[]>> iterator = records.iterator(); running && iterator.hasNext(); ) {
                    ConsumerRecord<byte[], byte[]> record = iterator.next();
                    byte[] key = record.key();
                    byte[] value = record.value();
                    try {
                        // Keys are decoded with Kafka's coordinator format. GroupTopicPartition
                        // keys are offset commits; the others are group metadata keys whose String
                        // key names the group. Errors are caught per record, so one bad record
                        // does not drop the rest of the batch.
                        BaseKey baseKey = GroupMetadataManager.readMessageKey(ByteBuffer.wrap(key));
                        if (baseKey.key() instanceof GroupTopicPartition) {
                            GroupTopicPartition groupTopicPartition = (GroupTopicPartition) baseKey.key();
                            // A null value is the tombstone of an expired offset, which leaves the
                            // cache and ZooKeeper.
                            if (value == null) {
                                removeGroupPartitionOffset(groupTopicPartition);
                                continue;
                            }
                            // The decoded value supplies the committed offset and the commit
                            // timestamp used by updateGroupPartitionOffsets.
                            OffsetAndMetadata offsetAndMetadata = GroupMetadataManager.readOffsetMessageValue(ByteBuffer.wrap(value));
                            updateGroupPartitionOffsets(groupTopicPartition, offsetAndMetadata);
                        } else {
                            if (value != null) {
                                logger.debug("got group message: {}", GroupMetadataManager.readGroupMessageValue((String) baseKey.key(), ByteBuffer.wrap(value)));
                            }
                        }
                    } catch (Exception e) {
                        logger.error("Error while extract data from kafka, {}", ExceptionUtils.getFullStackTrace(e));
                    }
                }
            } catch (Exception e) {
                logger.error("Error while listening __conusmer_offsets, {}", ExceptionUtils.getFullStackTrace(e));
            }
        }
    }

    /**
     * Applies one commit in three steps. It puts the offset into the group's inner map, writes it
     * as decimal text to the position node, and records the commit timestamp on the group node.
     * Example: group "g" committing 42 on partition 3 of "t" writes "42" to
     * "/groups/g/topics/t/partition/3/position".
     */
    public void updateGroupPartitionOffsets(GroupTopicPartition groupTopicPartition, OffsetAndMetadata offsetAndMetadata) throws Exception {
        TopicAndPartition topicAndPartition = groupTopicPartition.topicPartition();

        String group = groupTopicPartition.group();
        String topic = topicAndPartition.topic();
        int partition = topicAndPartition.partition();
        Long offset = offsetAndMetadata.offset();
        long lastReportTime = offsetAndMetadata.commitTimestamp();

        logger.debug("groupTopicPartition: {}, offsetAndMetadata: {}\n", groupTopicPartition, offsetAndMetadata);
        // update group offset map
        Map<TopicPartition, Long> partitionOffsetMap = MoreObjects.firstNonNull(groupPartitionOffsetsMap.get(group), new ConcurrentHashMap<TopicPartition, Long>());
        if (!groupPartitionOffsetsMap.containsKey(group)) {
            groupPartitionOffsetsMap.put(group, partitionOffsetMap);
        }
        partitionOffsetMap.put(new TopicPartition(topic, partition), offset);

        // update zk
        String offsetPath = String.format(GROUP_PARTITION_OFFSET_PATH, group, topic, partition);
        if (zkClient.checkExists().forPath(offsetPath) == null) {
            // creatingParentsIfNeeded also creates the group node for a new group, which
            // updateGroupReportTime below needs to exist before it writes.
            zkClient.create().creatingParentsIfNeeded().forPath(offsetPath, offset.toString().getBytes());
        } else {
            zkClient.setData().forPath(offsetPath, offset.toString().getBytes());
        }

        // update group
        updateGroupReportTime(group, lastReportTime);
    }

    /**
     * Handles a tombstone by dropping the partition from the cached group and deleting its
     * partition node together with the position child. The group's other partitions and the group
     * node stay.
     */
    private void removeGroupPartitionOffset(GroupTopicPartition groupTopicPartition) throws Exception {
        TopicAndPartition topicAndPartition = groupTopicPartition.topicPartition();
        String group = groupTopicPartition.group();
        Map<TopicPartition, Long> partitionOffsetMap = groupPartitionOffsetsMap.get(group);
        if (partitionOffsetMap != null) {
            partitionOffsetMap.remove(new TopicPartition(topicAndPartition.topic(), topicAndPartition.partition()));
        }
        String partitionPath = String.format(GROUP_TOPIC_PARTITION_PARENT + "/%d", group, topicAndPartition.topic(), topicAndPartition.partition());
        if (zkClient.checkExists().forPath(partitionPath) != null) {
            zkClient.delete().deletingChildrenIfNeeded().forPath(partitionPath);
        }
    }

    /**
     * Writes the commit timestamp in milliseconds as decimal text, which reportGroupOffsets parses
     * to decide expiry. Nothing happens when the group node is absent.
     */
    private void updateGroupReportTime(String group, long timestamp) throws Exception {
        if (zkClient.checkExists().forPath(String.format(GROUP_PATH, group)) != null) {
            zkClient.setData().forPath(String.format(GROUP_PATH, group), Long.toString(timestamp).getBytes());
        }
    }

    /**
     * 从Zk中提取已有group/topic/partition/offset信息，更新本地缓存
     */
    public void extractDataFromZk() throws Exception {
        // Rebuilds the cache from every group under /groups so lag can be reported before those
        // groups commit again. A group already present in the cache has its entry replaced.
        List<String> groups = zkClient.getChildren().forPath(GROUP_BASE);
        logger.info("Extract data from zookeeper...");
        for (String group : groups) {
            Map<TopicPartition, Long> topicPartitionOffsetMap = getPartitionOffsetMapByGroupFromZk(group);
            groupPartitionOffsetsMap.put(group, topicPartitionOffsetMap);
        }
        logger.info("got group partition offset information: {}", groupPartitionOffsetsMap);
    }

    /**
     * 返回group下所有topic/partition/offset信息
     */
    private Map<TopicPartition, Long> getPartitionOffsetMapByGroupFromZk(String group) throws Exception {
        // Walks the group's topics and partitions. A partition name that is not a number, or a
        // partition without a position node, is logged and skipped, and the rest of the group is
        // kept.
        Map<TopicPartition, Long> partitionOffsetMap = new ConcurrentHashMap<>();
        List<String> topics = zkClient.getChildren().forPath(String.format(GROUP_TOPIC_PARENT, group));
        for (String topic : topics) {
            List<String> partitions = zkClient.getChildren().forPath(String.format(GROUP_TOPIC_PARTITION_PARENT, group, topic));
            for (String partitionStr : partitions) {
                try {
                    int partition = Integer.parseInt(partitionStr);
                    TopicPartition tp = new TopicPartition(topic, partition);
                    long offset = Long.parseLong(new String(zkClient.getData().forPath(String.format(GROUP_PARTITION_OFFSET_PATH, group, topic, partition))));
                    partitionOffsetMap.put(tp, offset);
                } catch (NumberFormatException | KeeperException.NoNodeException e) {
                    logger.warn("Error while analysis {}/{}", String.format(GROUP_TOPIC_PARTITION_PARENT, group, topic), partitionStr);
                }
            }
        }
        return partitionOffsetMap;
    }

    /**
     * Only logs rebalance events; no offsets are committed or reset here.
     */
    private static class ReportOnRebalance implements ConsumerRebalanceListener {

        @Override
        public void onPartitionsRevoked(Collection<TopicPartition> partitions) {
            logger.info("[Kafka Consumer] kafka partitions have been revoked. partitions size {}, values {}", partitions.size(), partitions);
        }

        @Override
        public void onPartitionsAssigned(Collection<TopicPartition> partitions) {
            logger.info("[Kafka Consumer] kafka partitions have been assigned. partitions size {}, value {}", partitions.size(), partitions);
        }
    }

    /**
     * Starts the same Spring context as DatabusMonitorLauncher, but no shutdown hook is registered
     * here.
     */
    public static void main(String[] args) {
        new ClassPathXmlApplicationContext("classpath:databus-monitor-spring.xml");
    }
}
