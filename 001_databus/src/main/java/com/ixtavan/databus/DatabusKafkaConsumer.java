/*
 * Wraps a KafkaConsumer whose values are Canal entries, passing each call straight through to it;
 * the dispatcher uses it to subscribe, poll, pause, resume, commit and close. The constructor
 * builds the consumer from the given Properties. When databus.subscribe is true, it first rewrites
 * them so this instance gets a consumer group of its own. The wrapped consumer is single-threaded,
 * so apart from wakeup its calls must not run concurrently from several threads.
 */
package com.ixtavan.databus;

import com.alibaba.otter.canal.protocol.CanalEntry;

import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.consumer.OffsetCommitCallback;
import org.apache.kafka.common.Metric;
import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabusKafkaConsumer {
    private static final Logger log = LoggerFactory.getLogger(DatabusKafkaConsumer.class);

    /**
     * Set to true, in any case, to give each instance its own consumer group; any other value or
     * no value leaves the properties unchanged.
     */
    private static final String SUBSCRIBE_KEY = "databus.subscribe";
    private static final String GROUP_ID = "group.id";
    private SecureRandom secureRandom = new SecureRandom();
    private Consumer<String, CanalEntry.Entry> consumer;

    public DatabusKafkaConsumer(Properties properties) throws UnknownHostException {
        if(StringUtils.isNotBlank(properties.getProperty(SUBSCRIBE_KEY)) && "true".equalsIgnoreCase(properties.getProperty(SUBSCRIBE_KEY))) {
            String groupId = null;
            try {
                // Appending the local address, the nano time and a random int to any configured
                // group id gives this instance a group of its own. It is then assigned every
                // partition of its topics instead of sharing them with other instances.
                groupId = properties.getProperty(GROUP_ID, "") + Inet4Address.getLocalHost().getHostAddress() + System.nanoTime() + secureRandom.nextInt();
            } catch (Exception e) {
                log.warn("Can't get host address", e);
                // Without a host address the group id relies on the time and random parts alone to
                // stay distinct.
                groupId = properties.getProperty(GROUP_ID, "") + System.nanoTime() + secureRandom.nextInt();
            }
            // These writes change the caller's Properties object as well as the consumer's
            // settings.
            properties.setProperty(GROUP_ID, groupId);
            properties.setProperty("auto.commit.offset", "false");
            properties.setProperty("heartbeat.interval.ms", "3000");
        }
        // Built in both cases; without the subscribe flag the properties are used as given,
        // including group.id.
        consumer = new KafkaConsumer<>(properties);
    }

    public Consumer<String, CanalEntry.Entry> getConsumer() {
        return consumer;
    }

    public Set<TopicPartition> assignment() {
        return getConsumer().assignment();
    }

    public Set<String> subscription() {
        return getConsumer().subscription();
    }

    public void subscribe(List<String> topics) {
        getConsumer().subscribe(topics);
    }

    public void subscribe(List<String> topics, ConsumerRebalanceListener listener) {
        getConsumer().subscribe(topics, listener);
    }

    public void assign(List<TopicPartition> partitions) {
        getConsumer().assign(partitions);
    }

    public void subscribe(Pattern pattern, ConsumerRebalanceListener listener) {
        getConsumer().subscribe(pattern, listener);
    }

    public void unsubscribe() {
        getConsumer().unsubscribe();
    }

    /**
     * Waits up to timeout milliseconds; paused partitions contribute no records.
     */
    public ConsumerRecords<String, CanalEntry.Entry> poll(long timeout) {
        return getConsumer().poll(timeout);
    }

    public void commitSync() {
        getConsumer().commitSync();
    }

    /**
     * Each offset is the next one to read, one past the last processed record.
     */
    public void commitSync(Map<TopicPartition, OffsetAndMetadata> offsets) {
        getConsumer().commitSync(offsets);
    }

    public void commitAsync() {
        getConsumer().commitAsync();
    }

    public void commitAsync(OffsetCommitCallback callback) {
        getConsumer().commitAsync(callback);
    }

    public void commitAsync(Map<TopicPartition, OffsetAndMetadata> offsets, OffsetCommitCallback callback) {
        getConsumer().commitAsync(offsets, callback);
    }

    /**
     * Sets the position the next poll reads from for that partition.
     */
    public void seek(TopicPartition partition, long offset) {
        getConsumer().seek(partition, offset);
    }

    public void seekToBeginning(TopicPartition[] partitions) {
        getConsumer().seekToBeginning(partitions);
    }

    public void seekToEnd(TopicPartition[] partitions) {
        getConsumer().seekToEnd(partitions);
    }

    public long position(TopicPartition partition) {
        return getConsumer().position(partition);
    }

    public OffsetAndMetadata committed(TopicPartition partition) {
        return getConsumer().committed(partition);
    }

    public Map<MetricName, ? extends Metric> metrics() {
        return getConsumer().metrics();
    }

    public List<PartitionInfo> partitionsFor(String topic) {
        return getConsumer().partitionsFor(topic);
    }

    public Map<String, List<PartitionInfo>> listTopics() {
        return getConsumer().listTopics();
    }

    /**
     * Paused partitions return no records from poll while the consumer keeps its assignment, until
     * resume is called.
     */
    public void pause(TopicPartition[] partitions) {
        getConsumer().pause(partitions);
    }

    public void resume(TopicPartition[] partitions) {
        getConsumer().resume(partitions);
    }

    public void close() {
        getConsumer().close();
    }

    /**
     * The one call here that may come from another thread; it makes a blocking poll throw
     * WakeupException.
     */
    public void wakeup() {
        getConsumer().wakeup();
    }
}
