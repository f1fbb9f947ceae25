/*
 * Kafka value deserializer that decodes each record's bytes as a Canal Entry protobuf message;
 * configure and close do nothing.
 */
package com.ixtavan.databus;

import com.alibaba.otter.canal.protocol.CanalEntry;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Map;

import org.apache.kafka.common.serialization.Deserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntryDeserializer implements Deserializer<CanalEntry.Entry>{
    private static final Logger log = LoggerFactory.getLogger(EntryDeserializer.class);
    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {}

    @Override
    public CanalEntry.Entry deserialize(String topic, byte[] data) {
        CanalEntry.Entry entry = null;
        try {
            entry = CanalEntry.Entry.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            log.error("Can't parseFrom data", e);
        }
        // A payload that fails to parse gives null instead of an exception, so poll still returns
        // the batch and the dispatcher skips the null value.
        return entry;
    }

    @Override
    public void close() {}
}
