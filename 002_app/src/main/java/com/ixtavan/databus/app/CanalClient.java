/*
 * Runs a relay thread that fetches canal batches without acking them and sends each row entry to
 * Kafka. A SlidingWindowBatchManager decides when each batch is acked or rolled back. Every entry
 * of a batch is registered by index: non-row entries are marked done at once, and row entries are
 * marked by a KafkaProducerCallback when Kafka answers. start connects, builds the batch manager
 * and producer and starts the thread. stop acts only after start: it ends the loop through the
 * volatile running flag, waits for the thread, then closes the producer and connector.
 */
package com.ixtavan.databus.app;

import com.alibaba.otter.canal.client.CanalConnector;
import com.alibaba.otter.canal.protocol.CanalEntry;
import com.alibaba.otter.canal.protocol.Message;
import com.codahale.metrics.MetricRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Relays the row entries of one canal destination to Kafka, one topic per schema.table unless a
 * merge rule maps it; a batch is acked to canal only after Kafka confirmed all its entries.
 */
public class CanalClient {
    protected static final Logger logger = LoggerFactory.getLogger(CanalClient.class);

    /**
     * Loaded through the context class loader; it must be on the classpath, since a missing
     * resource hands load a null stream and start fails.
     */
    private static final String PROPERTY_FILE = "databus-app.properties";
    /**
     * Keys of the property file with this prefix, stripped of it, configure the Kafka producer.
     */
    private static final String PRODUCER_PREFIX = "kafka.";
    /**
     * Largest number of entries requested from canal per fetch.
     */
    private static final int BATCH_SIZE = 1024;
    /**
     * Pause after a fetch that brought nothing, so an idle destination is not polled in a tight
     * loop.
     */
    private static final long EMPTY_SLEEP_MS = 100;

    private final String destination;
    private final String uuid;
    /**
     * Regex of schema.table to topic, checked in the order of the rules.
     */
    private final Map<Pattern, String> mergeRules = new LinkedHashMap<>();
    private CanalConnector connector;
    private MetricRegistry metricRegistry;
    private BatchManagement batchManagement;
    private Producer<String, byte[]> producer;
    private Thread thread;
    private volatile boolean running = false;

    /**
     * @param mergeRules rules "regex:topic"; a schema.table that the regex matches whole goes to
     *                   that topic. Null and empty rules are ignored.
     */
    public CanalClient(String destination, String[] mergeRules) {
        this.destination = destination;
        // Passed with every batch this client registers; the random part keeps two clients of one
        // destination apart.
        this.uuid = destination + "-" + UUID.randomUUID();
        if (mergeRules != null) {
            for (String rule : mergeRules) {
                if (StringUtils.isBlank(rule)) {
                    continue;
                }
                // The last colon splits the rule, so the regex may itself contain colons; e.g.
                // db\.a:merged maps db.a to merged. A rule with no colon, or with an empty regex
                // part, is rejected.
                int index = rule.lastIndexOf(':');
                if (index <= 0) {
                    throw new IllegalArgumentException("Merge rule must be regex:topic, got " + rule);
                }
                this.mergeRules.put(Pattern.compile(rule.substring(0, index).trim()), rule.substring(index + 1).trim());
            }
        }
    }

    public void setConnector(CanalConnector connector) {
        this.connector = connector;
    }

    public void setMetricRegistry(MetricRegistry metricRegistry) {
        this.metricRegistry = metricRegistry;
    }

    public void start() throws IOException {
        // Connect and subscribe before the batch manager and thread exist, so the loop never
        // fetches from an unconnected connector.
        connector.connect();
        connector.subscribe();
        batchManagement = new SlidingWindowBatchManager(connector, 0, 0, metricRegistry, destination);
        producer = new KafkaProducer<>(producerProperties());
        // The loop catches Exception, so this handler logs what escapes it, such as an Error,
        // after which the relay thread has ended.
        thread = new Thread(this::process, "canal-client-" + destination);
        thread.setUncaughtExceptionHandler((t, e) -> logger.error("relay of " + destination + " has an error", e));
        // Set before the thread starts; otherwise process could read false and return at once.
        running = true;
        thread.start();
        logger.info("Canal client of destination {} started.", destination);
    }

    /**
     * A second call, or one made without start, returns at once.
     */
    public void stop() throws InterruptedException {
        if (!running) {
            return;
        }
        running = false;
        // Joining first means no send is under way when the producer closes; close then waits for
        // records already sent.
        thread.join();
        producer.close();
        connector.disconnect();
    }

    private Properties producerProperties() throws IOException {
        Properties properties = new Properties();
        try (InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(PROPERTY_FILE)) {
            properties.load(inputStream);
        }
        Properties producerProperties = new Properties();
        for (String name : properties.stringPropertyNames()) {
            if (name.startsWith(PRODUCER_PREFIX)) {
                // e.g. kafka.bootstrap.servers becomes bootstrap.servers; keys without the prefix
                // are dropped.
                producerProperties.setProperty(name.substring(PRODUCER_PREFIX.length()), properties.getProperty(name));
            }
        }
        return producerProperties;
    }

    private void process() {
        // KafkaProducerCallback copies this MDC, so its log lines carry the destination.
        MDC.put("destination", destination);
        while (running) {
            try {
                // Blocks while a failed batch is being rolled back, so no new batch is fetched on
                // top of it.
                batchManagement.waitForRollbackIfNecessary();
                Message message = connector.getWithoutAck(BATCH_SIZE);
                long batchId = message.getId();
                List<CanalEntry.Entry> entries = message.getEntries();
                // Batch id -1 or no entries means there is nothing to relay, but the manager still
                // gets to check its timeouts.
                if (batchId == -1 || entries.isEmpty()) {
                    batchManagement.checkTimeout();
                    TimeUnit.MILLISECONDS.sleep(EMPTY_SLEEP_MS);
                    continue;
                }
                // Registers the entry count, so the batch can only be acked once every index from
                // 0 to size-1 is marked done.
                batchManagement.registerBatch(batchId, entries.size(), uuid);
                for (int index = 0; index < entries.size(); index++) {
                    CanalEntry.Entry entry = entries.get(index);
                    if (entry.getEntryType() == CanalEntry.EntryType.ROWDATA) {
                        // Records have no key, and the value is the whole serialized entry; the
                        // callback marks this index of batchId once Kafka answers.
                        producer.send(new ProducerRecord<String, byte[]>(topic(entry), entry.toByteArray()),
                                new KafkaProducerCallback(batchManagement, batchId, index, true, entry));
                    } else {
                        batchManagement.setProcessStatus(batchId, index, true);
                    }
                }
                // A batch without row entries gets no callback, so it is acked here.
                batchManagement.tryAck(batchId);
            } catch (Exception e) {
                // The loop carries on after an error, so one failed batch does not stop the relay.
                logger.error("Error while relaying destination " + destination, e);
            }
        }
    }

    /**
     * Rules are tried in insertion order, and the first whose regex matches the whole schema.table
     * wins; otherwise the name itself is the topic. With rule s\.a:m, s.a goes to m, while s.ab
     * goes to s.ab because matches needs the full string.
     */
    String topic(CanalEntry.Entry entry) {
        String table = entry.getHeader().getSchemaName() + "." + entry.getHeader().getTableName();
        for (Map.Entry<Pattern, String> rule : mergeRules.entrySet()) {
            if (rule.getKey().matcher(table).matches()) {
                return rule.getValue();
            }
        }
        return table;
    }
}
