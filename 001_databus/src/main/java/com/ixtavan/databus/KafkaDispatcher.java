/*
 * Routes database row changes from Kafka to registered processors, which subscribe or initRegist
 * register per topic. start subscribes the consumer and runs one loop thread that polls, turns
 * Canal row-data entries into ChangedRow lists by topic, and hands each batch to every processor
 * of the topic. After each poll, checkProcessorProgress retries failed futures and pauses the
 * topic's partition 0 while any is pending. Once all finish, it resumes the partition and commits
 * the offset after the batch asynchronously. stop ends the loop, commits synchronously and closes
 * the consumer.
 */
package com.ixtavan.databus;

import com.alibaba.otter.canal.protocol.CanalEntry;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.consumer.OffsetCommitCallback;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.util.CollectionUtils;

public class KafkaDispatcher {
    private static final Logger log = LoggerFactory.getLogger(KafkaDispatcher.class);
    /**
     * One callback for all async commits; it only logs failures and does not retry them.
     */
    private static OffsetCommitCallback offsetCommitCallback = new CustomOffsetCommitCallback();

    /**
     * Topic to its processors, kept sorted by ascending order(); its key set is the subscription
     * list.
     */
    private final Map<String, List<Processor>> registedMap = new ConcurrentHashMap<>();
    private Thread databusDispatcherThread;
    /**
     * Volatile so the loop thread sees stop() called from the shutdown hook or another thread.
     */
    private volatile boolean running;
    @Autowired
    private DatabusKafkaConsumer consumer;
    @Autowired
    private ApplicationContext applicationContext;

    @Value("${kafka.session.timeout.ms:30000}")
    private long kafkaSessionTimeoutMs;
    @Value("${heartbeat.interval.ms:3000}")
    private long heartbeatIntervalMs;

    /**
     * Offset to commit per partition, one past the last record whose processors all finished. It
     * is committed by progress checks, rebalances and stop, and cleared on every rebalance.
     */
    private final Map<TopicPartition, OffsetAndMetadata> commitedOffsetByTopicPartition = new ConcurrentHashMap<>();
    /**
     * Topics whose partition 0 is paused, so pause is called once per busy period rather than on
     * each loop.
     */
    private final Set<String> pauseTopics = new HashSet<>();
    /**
     * Pending processor futures per topic; a plain HashMap, read and changed only inside
     * synchronized methods.
     */
    private final Map<String, List<Future<AbstractProcessor.ProcessResult>>> processResultsByTopic = new HashMap<>();
    /**
     * Highest offset accepted per topic; it drops re-delivered records and marks what to commit.
     */
    private final Map<String, Long> processingOffsetByTopic = new ConcurrentHashMap<>();
    /**
     * Latest dispatched batch per topic, kept so failed processors are retried with the same rows.
     */
    private final Map<String, List<ChangedRow>> changedRowsByTopic = new ConcurrentHashMap<>();

    /**
     * Upper bound in ms for the idle back-off in process().
     */
    private final long maxSleepTime = 20;

    private static final boolean RETRY_MODE = false;
    /**
     * Column whose value becomes the row id, matched case-insensitively.
     */
    private static final String ID_COLUMN = "ID";

    /**
     * Subscribes to the topics registered so far; later subscribe calls redo the subscription.
     * running is set before the thread starts so the loop does not exit at once.
     */
    public void start() {
        consumer.subscribe(new ArrayList<>(registedMap.keySet()), new SaveOffsetsOnRebalance());
        databusDispatcherThread = new Thread(() -> process(), "Kafka-consumer-thread");
        databusDispatcherThread.setUncaughtExceptionHandler((t, e) -> log.error("parse events has an error", e));
        running = true;
        databusDispatcherThread.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> stop()));
    }

    /**
     * A second call returns at once, as when the shutdown hook runs after a direct call. Joining
     * the thread first keeps the consumer from being used by two threads before the final commit
     * and close.
     */
    public void stop() {
        if(!running) {
            return;
        }
        running = false;
        if(databusDispatcherThread != null) {
            try {
                databusDispatcherThread.join();
            } catch (InterruptedException e) {
            }
        }
        try {
            consumer.commitSync(commitedOffsetByTopicPartition);
        }finally {
            consumer.close();
        }
    }

    /**
     * Synchronized with dispatch, subscribe and unsubcribe, which also change the per-topic maps.
     */
    private synchronized void checkProcessorProgress() {
        for(String topic : processResultsByTopic.keySet()) {
            // A topic with no pending futures was already resumed and committed, so it is skipped
            // rather than committed again.
            if(processResultsByTopic.get(topic).isEmpty()) {
                continue;
            }
            // The list is copy-on-write, so this loop iterates a snapshot; retry futures added
            // here are looked at on the next call.
            for(Future<AbstractProcessor.ProcessResult> processResult : processResultsByTopic.get(topic)) {
                try {
                    if(processResult.isDone()) {
                        // Finished futures are removed before any retry future is added, so the
                        // list empties only when every processor has succeeded or given up. A task
                        // that threw stays, so its topic stays paused and its offset uncommitted.
                        AbstractProcessor.ProcessResult done = processResult.get();
                        processResultsByTopic.get(topic).remove(processResult);
                        if(!done.success) {
                            // Retries the topic's last batch with isNew false. A null future means
                            // the processor passed maxRetry; its failure is dropped, letting the
                            // batch complete.
                            Future<AbstractProcessor.ProcessResult> result = done.processor.onChanged(changedRowsByTopic.get(topic), false, done.processor);
                            if(result != null) {
                                processResultsByTopic.get(topic).add(result);
                            }
                        }
                    }
                } catch (InterruptedException | ExecutionException e) {
                    log.warn("Error while try to get process result", e);
                }
            }
            // Every processor succeeded or gave up, so the batch is forgotten, the partition
            // resumed and the highest accepted offset committed, e.g. offset 41 commits 42.
            if(processResultsByTopic.get(topic).isEmpty()) {
                changedRowsByTopic.remove(topic);
                pauseTopics.remove(topic);
                log.info("[Kafka Consumer] All processors of topic {} have process all messages successfully, will resume if necessary and commit", topic);
                consumer.resume(new TopicPartition[]{new TopicPartition(topic, 0)});
                log.info("[Kafka Consumer] Update commited offset of topic {} from {} to {}", topic, commitedOffsetByTopicPartition.get(new TopicPartition(topic, 0)), processingOffsetByTopic.get(topic) + 1);
                //the committed offset is the next offset to consume, hence +1
                commitedOffsetByTopicPartition.put(new TopicPartition(topic, 0), new OffsetAndMetadata(processingOffsetByTopic.get(topic) + 1));
                log.info("[Kafka Consumer] Commit topicOffset async {}", commitedOffsetByTopicPartition);
                consumer.commitAsync(commitedOffsetByTopicPartition, offsetCommitCallback);
            }else {
                // Still pending: pausing stops poll from returning more records of the topic, so
                // no new batch is dispatched before this one ends and its offset stays
                // uncommitted.
                if(!pauseTopics.contains(topic)) {
                    pauseTopics.add(topic);
                    log.info("[Kafka Consumer] Topic {}  has slow processor, will pause", topic);
                    consumer.pause(new TopicPartition[]{new TopicPartition(topic, 0)});
                }
            }
        }
    }


    /**
     * Loop of the dispatcher thread, running until stop clears running; any exception in one round
     * is logged and the next round begins.
     */
    private void process() {
        long sleepTime = 1;
        int  maxPollTimeout = 100;
        ConsumerRecords<String, CanalEntry.Entry> records = new ConsumerRecords<>(Collections.<TopicPartition, List<ConsumerRecord<String, CanalEntry.Entry>>>emptyMap());
        while (running) {
            try {
                // Polled under the dispatcher's monitor, as subscribe and unsubscribe change the
                // subscription of this single-threaded consumer from other threads.
                synchronized (this) {
                    records = consumer.poll(maxPollTimeout);
                }
                if(records.isEmpty()) {
                    log.trace("Empty records, will sleep {} ms and retry.", sleepTime);
                    try {
                        TimeUnit.MILLISECONDS.sleep(sleepTime);
                        // The idle back-off doubles on each empty poll and wraps past
                        // maxSleepTime: sleeps go 1, 2, 4, 8, 16 ms, then 32 exceeds 20 and resets
                        // to 1.
                        sleepTime = sleepTime * 2;
                        if(sleepTime > maxSleepTime) {
                            log.debug("[Kafka Consumer] Empty records, will sleep {} ms and retry.", sleepTime);
                            sleepTime = 1;
                        }
                    }catch (Exception e) {
                        //Ignore
                    }
                }else {
                    // Data arrived, so the back-off starts over at 1 ms.
                    sleepTime = 1;
                    log.info("[Kafka Consumer] Changed partition since last polling, size {}", records.count());
                    Map<String, List<ChangedRow>> changes = parseKafkaRecord(records);
                    for(String topic : changes.keySet()) {
                        log.trace("Dispatch topic {} with data {}", topic, changes.get(topic));
                        log.info("[Kafka Consumer] Dispatch message with size {} of topic {}.", changes.get(topic).size(), topic);
                        dispatch(topic, changes.get(topic));
                    }
                    // Stored after dispatch, replacing the topic's previous batch, so a retry
                    // reuses the batch just dispatched.
                    changedRowsByTopic.putAll(changes);
                }
                // Runs after every poll, empty or not, so finished futures are collected even when
                // no records arrive.
                checkProcessorProgress();
            }catch (Exception e) {
                log.error("Error while process, will retry, ", e);
            }
        }
    }

    /**
     * Groups the polled row changes by topic in record order. Each record passes updateOffset
     * first, so its offset counts as consumed even when it carries no row data.
     */
    private Map<String, List<ChangedRow>> parseKafkaRecord(ConsumerRecords<String, CanalEntry.Entry> records) {
        Map<String, List<ChangedRow>> result = new HashMap<>();
        for(Iterator<ConsumerRecord<String, CanalEntry.Entry>> iterator = records.iterator();iterator.hasNext();) {
            ConsumerRecord<String, CanalEntry.Entry> record = iterator.next();
            if(!updateOffset(record.topic(), record.offset())) {
                continue;
            }else {
                // An undecodable record is null; it and a row change that can't be parsed are
                // skipped, so the other records of the batch are still dispatched.
                if(record.value() == null || record.value().getEntryType() != CanalEntry.EntryType.ROWDATA) {
                    continue;
                }
                if(!result.containsKey(record.topic())) {
                    result.put(record.topic(), new ArrayList<>());
                }
                try {
                    result.get(record.topic()).addAll(parseEntry(record.value(), record.offset()));
                } catch (InvalidProtocolBufferException e) {
                    log.error("Can't parse the row change of topic {} at offset {}, skipped", record.topic(), record.offset(), e);
                }
            }
        }
        return result;
    }

    /**
     * Accepts only offsets above the stored one and stores them: with 41 stored, 40 or 41 returns
     * false and 42 returns true and stores 42. A topic's first record is always accepted.
     */
    private boolean updateOffset(String topic, long offset) {
        if(processingOffsetByTopic.containsKey(topic)) {
            if(processingOffsetByTopic.get(topic) >= offset) {
                return false;
            }else {
                processingOffsetByTopic.put(topic, offset);
                return true;
            }
        }else {
            processingOffsetByTopic.put(topic, offset);
        }
        return true;
    }

    /**
     * Decodes the entry's stored RowChange and builds one ChangedRow per row. Column names are
     * upper-cased, columns flagged null map to null, and the header's event type, schema, table
     * and execute time are copied.
     */
    private List<ChangedRow> parseEntry(CanalEntry.Entry entry, long offset) throws InvalidProtocolBufferException {
        CanalEntry.RowChange rowChage = CanalEntry.RowChange.parseFrom(entry.getStoreValue());
        List<ChangedRow> result = new ArrayList<>(rowChage.getRowDatasCount());
        for (CanalEntry.RowData rowData : rowChage.getRowDatasList()) {
            ChangedRow change = new ChangedRow();
            Map<String, String> beforeColumn = new HashMap<>();
            Map<String, String> afterColumn = new HashMap<>();
            String id = null;
            for (CanalEntry.Column col : rowData.getBeforeColumnsList()) {
                beforeColumn.put(col.getName().toUpperCase(), col.getIsNull() ? null : col.getValue());
                if(ID_COLUMN.equalsIgnoreCase(col.getName())) {
                    id = col.getValue();
                }
            }
            for (CanalEntry.Column col : rowData.getAfterColumnsList()) {
                afterColumn.put(col.getName().toUpperCase(), col.getIsNull() ? null : col.getValue());
                // After-columns come second, so their ID overrides the before-image one; a row
                // with only before-columns still gets its id from them.
                if(ID_COLUMN.equalsIgnoreCase(col.getName())) {
                    id = col.getValue();
                }
            }
            change.setNewValue(afterColumn);
            change.setOldValue(beforeColumn);
            change.setChangedType(entry.getHeader().getEventType());
            change.setDb(entry.getHeader().getSchemaName());
            change.setTable(entry.getHeader().getTableName());
            change.setTimestamp(entry.getHeader().getExecuteTime());
            change.setOffset(offset);
            // Only an all-digit id is stored: 42 sets id 42, while a blank or a value like 4a2
            // leaves it unset and logs the entry.
            if(StringUtils.isNotBlank(id) && NumberUtils.isDigits(id)) {
                change.setId(Long.parseLong(id));
            }else {
                log.warn("Can't parse ID from {}, Entry {}", id, ToStringBuilder.reflectionToString(entry, ToStringStyle.SHORT_PREFIX_STYLE));
            }
            result.add(change);
        }
        return result;
    }

    /**
     * Regist a processor to specific topic.
     *
     * @param topic the topic to listen to
     * @param  processor Processor to process the topic's variation.
     */
    public synchronized void  subscribe(String topic, Processor  processor) {
        Objects.requireNonNull(topic, "Topic can't be null!");
        Objects.requireNonNull(processor, "Processor can't be null!");
        log.info("Subscribe received, topic {}, processor {}", topic, processor);
        if(!registedMap.containsKey(topic)) {
            registedMap.put(topic, new CopyOnWriteArrayList<Processor>());
        }
        // Processors are compared with equals; a duplicate is logged and neither added nor
        // resubscribed.
        if(registedMap.get(topic).contains(processor)) {
            log.info("Processor {} of topic {} aleady exists.", processor, topic);
        }else {
            List<Processor> processors = registedMap.get(topic);
            processors.add(processor);
            // Sorted ascending by order(), e.g. orders 5, -1, 0 become -1, 0, 5, so dispatch calls
            // lower values first.
            Collections.sort(processors, (first, second) -> {
                return first.order() - second.order();
            });
            // Resubscribes with the full topic list, since Kafka replaces rather than extends a
            // subscription, and with the rebalance listener, which the new subscription replaces.
            consumer.subscribe(new ArrayList<>(registedMap.keySet()), new SaveOffsetsOnRebalance());
        }
    }

    /**
     * The topic must already be registered, as its list is read without a check. Only when its
     * last processor is gone are the topic's offset, batch, pause flag and pending futures dropped
     * and the consumer resubscribed.
     */
    public synchronized void unsubcribe(String topic, Processor processor) {
        Objects.requireNonNull(topic, "Topic can't be null!");
        Objects.requireNonNull(processor, "Processor can't be null!");
        log.info("Unsubscribe received, topic {}, processor {}", topic, processor);
        registedMap.get(topic).remove(processor);
        if(registedMap.get(topic).isEmpty()) {
            processingOffsetByTopic.remove(topic);
            changedRowsByTopic.remove(topic);
            pauseTopics.remove(topic);
            processResultsByTopic.remove(topic);
            consumer.subscribe(new ArrayList<>(registedMap.keySet()), new SaveOffsetsOnRebalance());
        }
    }

    /**
     * Calls every processor of the topic in order with isNew true, which resets each retry
     * counter, and adds their futures to any still pending for the topic.
     */
    private synchronized void dispatch(String topic, List<ChangedRow> changedRows) {
        if(registedMap.containsKey(topic)) {
            List<Processor> processors = registedMap.get(topic);
            List<Future<AbstractProcessor.ProcessResult>> result = new ArrayList<>(processors.size());
            for(Processor processor : processors) {
                result.add(processor.onChanged(changedRows, true, processor));
            }
            if(!processResultsByTopic.containsKey(topic)) {
                processResultsByTopic.put(topic, new CopyOnWriteArrayList<>());
            }
            processResultsByTopic.get(topic).addAll(result);
        }else {
            log.warn("No processor regist for topic {}", topic);
            // With no processor the records count as done: the next offset is recorded at once and
            // goes out with the next commit of the map.
            commitedOffsetByTopicPartition.put(new TopicPartition(topic, 0), new OffsetAndMetadata(processingOffsetByTopic.get(topic) + 1));
        }
    }

    /**
     * Registers every Processor bean under its own topic(), then starts the loop.
     */
    public void initRegist() {
        Map<String, Processor> processors = applicationContext.getBeansOfType(Processor.class);
        if(!CollectionUtils.isEmpty(processors)) {
            for(Processor processor : processors.values()) {
                subscribe(processor.topic(), processor);
            }
        }
        start();
    }

    public DatabusKafkaConsumer getConsumer() {
        return consumer;
    }

    public void setConsumer(DatabusKafkaConsumer consumer) {
        this.consumer = consumer;
    }

    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public long getKafkaSessionTimeoutMs() {
        return kafkaSessionTimeoutMs;
    }

    public void setKafkaSessionTimeoutMs(long kafkaSessionTimeoutMs) {
        this.kafkaSessionTimeoutMs = kafkaSessionTimeoutMs;
    }

    /**
     * Only logs failed async commits; the offsets are not retried here.
     */
    private static class CustomOffsetCommitCallback implements OffsetCommitCallback {

        @Override
        public void onComplete(Map<TopicPartition, OffsetAndMetadata> offsets, Exception exception) {
            if(exception != null) {
                log.warn("Offset commit async failed, offsets {}, exception {}.", offsets, ExceptionUtils.getFullStackTrace(exception));
            }
        }
    }

    /**
     * Keeps offsets and pauses in step with partition moves: it commits before partitions are
     * revoked and resets local state on assignment.
     */
    private class SaveOffsetsOnRebalance implements ConsumerRebalanceListener {
        @Override
        public void onPartitionsRevoked(Collection<TopicPartition> partitions) {
            log.info("[Kafka Consumer] kafka partitions have been revoked. partitions size {}, values {}", partitions.size(), partitions);
            try {
                consumer.commitSync(commitedOffsetByTopicPartition);
            }catch (Exception e) {
                log.warn("Error while commit offset, {}", ExceptionUtils.getFullStackTrace(e));
            }
            // Cleared whether or not the commit worked, so offsets of partitions no longer owned
            // are not committed later.
            commitedOffsetByTopicPartition.clear();
        }

        @Override public void onPartitionsAssigned(Collection<TopicPartition> partitions) {
            log.info("[Kafka Consumer] kafka partitions have been assigned. partitions size {}, value {}", partitions.size(), partitions);
            // Cleared so the next progress check pauses a still-busy topic again on its new
            // assignment.
            pauseTopics.clear();
            commitedOffsetByTopicPartition.clear();
        }
    }
}
