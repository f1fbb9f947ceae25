/*
 * Ties one Kafka send result back to its batch entry. It copies the sending thread's logging
 * context at construction and reinstalls it in onCompletion, so logs from the producer's callback
 * thread carry the same context. A failed send reports the entry as unfinished. A successful send
 * reports it finished when needAck is set, then tries to ack the batch with a bounded number of
 * retries.
 */
package com.ixtavan.databus.app;

import com.alibaba.otter.canal.protocol.CanalEntry;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class KafkaProducerCallback implements Callback {
    private static final Logger logger = LoggerFactory.getLogger(KafkaProducerCallback.class);
    /**
     * Copied once, on the thread that constructs the callback.
     */
    private Map<String, String> contextMap = new HashMap<String, String>(MDC.getCopyOfContextMap());
    private long batchId;
    private int batchIndex;
    private BatchManagement batchManagemer;
    /**
     * When false, a successful send does not mark the entry finished; only the ack attempt runs.
     */
    private boolean needAck;
    // if not null, then need print error entry to log file
    private CanalEntry.Entry bindEntry;

    public KafkaProducerCallback(BatchManagement batchManagement, long batchId, int batchIndex) {
        this(batchManagement, batchId, batchIndex, true);
    }

    public KafkaProducerCallback(BatchManagement batchManagement, long batchId, int batchIndex, boolean needAck) {
        this(batchManagement, batchId, batchIndex, needAck,null);
    }

    public KafkaProducerCallback(BatchManagement batchManagement, long batchId, int batchIndex, boolean needAck, CanalEntry.Entry entry) {
        this.batchManagemer = batchManagement;
        this.batchId = batchId;
        this.batchIndex = batchIndex;
        if (this.contextMap != null)
            MDC.setContextMap(this.contextMap);
        this.needAck = needAck;
        this.bindEntry = entry;
    }

    public void onCompletion(RecordMetadata metadata, Exception exception) {
        if (this.contextMap != null)
            MDC.setContextMap(this.contextMap);

        if (exception != null) {
            logger.error("[KAFKA ERROR] Error while sending data to server, {}", ExceptionUtils.getFullStackTrace(exception));

            if (this.bindEntry != null)
                logger.error("Error Entry data {}", ToStringBuilder.reflectionToString(this.bindEntry, ToStringStyle.SHORT_PREFIX_STYLE));

            // mark message as failed
            batchManagemer.setProcessStatus(batchId, batchIndex, false);
        }

        if (metadata != null) {
            logger.info("[Kafka] Message committed: topic {}, partition {}, offset {}.",
                    metadata.topic(), metadata.partition(), metadata.offset());

            // mark message as processed
            if (needAck) {
                batchManagemer.setProcessStatus(batchId, batchIndex, true);
            }

            // Only exceptions are retried; a false result from tryAck ends the loop immediately.
            // Trace: retry goes from 5 down to 0 over five failures, and the sixth failure logs
            // and drops it to -1, so there are six attempts in all, with no pause between them.
            int retry = 5;

            while (true) {
                try {
                    if (batchManagemer.tryAck(batchId)) {
                        logger.debug("Set ackedBatchId to {}", batchId);
                    }
                    break;
                } catch (Exception e) {
                    logger.error("Error while tryAck, retry ? {}, {}", retry > 0, ExceptionUtils.getFullStackTrace(e));
                    if (retry-- <= 0) {
                        logger.error("Failed to tryAck batchId {} after 5 retry.", batchId);
                    }
                    if (retry < 0)
                        break;
                    continue;
                }
            }
        }
    }
}
