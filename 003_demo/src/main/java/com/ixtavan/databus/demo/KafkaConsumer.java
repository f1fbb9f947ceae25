/*
 * Reads Canal binlog entries from Kafka topics and copies each changed row into the sz_canal_test
 * table. start launches a worker thread that runs process while the volatile running flag is set;
 * stop clears the flag, waits for the worker and closes the consumer. process polls and backs off
 * exponentially on empty polls. Each record is turned into TableColumnChange rows through
 * parseRowDataEntry, then offsets are committed and the rows are batch-inserted. A rebalance
 * listener commits offsets whenever partitions are revoked.
 */
package com.ixtavan.databus.demo;

import com.alibaba.otter.canal.protocol.CanalEntry;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixtavan.databus.app.TableColumnChange;
import com.google.protobuf.InvalidProtocolBufferException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;

public class KafkaConsumer {
	@Autowired
	private Consumer<String, CanalEntry.Entry> consumer;
	@Autowired
	private JdbcTemplate jdbcTemplate;
	private List<String> topic;
	private static final Logger logger = LoggerFactory.getLogger(KafkaConsumer.class);
	private Thread thread = null;
	/**
	 * start and stop write this flag and the worker loop reads it on another thread, hence
	 * volatile.
	 */
	private volatile boolean running = false;
	/**
	 * Only main sets this, and stop closes it before anything else.
	 */
	static ClassPathXmlApplicationContext context ;
	private final String insertUpdateInfoSql = "insert into test.sz_canal_test (app_type,pos, database_name, table_name, record_id, event_type, before_record, after_record) values (1, ?,?, ?, ?, ?, ?, ?);";

	/**
	 * Loads spring.xml from the classpath, looks up the bean named consumerTest and starts its
	 * worker. main then returns while that thread keeps polling.
	 */
	public static void main(String[] args) {
		context = new ClassPathXmlApplicationContext("classpath:spring.xml");
		KafkaConsumer consumerTest = (KafkaConsumer) context.getBean("consumerTest");
        consumerTest.start();
	}
	
	public KafkaConsumer(String...topic) {
		this.topic=Arrays.asList(topic);
	}
	
	public void start(){
		thread = new Thread(new Runnable(){
            @Override
            public void run() {
            	process();
            }
        });
		
		thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                logger.error("parse events has an error", e);
            }
        });
		
		// set before starting so the worker loop does not exit immediately
		running = true;
		thread.start();
	}
	
	/**
	 * The worker leaves its loop only after the current poll (up to 1000 ms) or backoff sleep
	 * ends. stop waits for that and only then closes the consumer the worker was using. An
	 * interrupt during the wait is swallowed.
	 */
	public void stop(){
		context.close();
		if (!running) {
            return;
        }
        running = false;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // ignore
            }
        }
        consumer.close();
	}
	
	private long maxSleepTime=5000;
	
	/**
	 * When partitions are revoked, commits the consumer's current offsets synchronously, so the
	 * positions reached so far are stored before the partitions move.
	 */
	private static class SaveOffsetsOnRebalance implements ConsumerRebalanceListener {
		private Consumer<String, CanalEntry.Entry> consumer;

        public SaveOffsetsOnRebalance(Consumer<String, CanalEntry.Entry> consumer) {
            this.consumer = consumer;
        }

        public void onPartitionsRevoked(Collection<TopicPartition> partitions) {
            consumer.commitSync();
            logger.info("【Kafka Consumer】 kafka patitions have been revoked. pations size {}, values {}",partitions.size(),partitions);
        }

        public void onPartitionsAssigned(Collection<TopicPartition> partitions) {
        	logger.info("【Kafka Consumer】 kafka patitions have been assigned. pations size {}, value {}",partitions.size(),partitions);
        }
	}
	
	private void process() {
		
		long sleepTime = 1;
		consumer.subscribe(topic,new SaveOffsetsOnRebalance(consumer));
		
		// An exception from polling, parsing or the insert is printed, and the outer loop starts
		// the inner one again, so the worker stops only when running is cleared.
		while (running) {
			
			try {
				while (running) {
					ConsumerRecords<String, CanalEntry.Entry> records = consumer.poll(1000);
					if (records.isEmpty()) {
						logger.warn("Empty records, will sleep {}ms and retry.",sleepTime);
						try {
							// exponential backoff, wrapping back to 1ms past maxSleepTime
							TimeUnit.MILLISECONDS.sleep(sleepTime);
							// Starting at 1, the waits run 1, 2, 4, ... 4096 ms. Doubling to 8192
							// exceeds 5000, so the next wait is 1 ms again.
							sleepTime *= 2;
							if (sleepTime > maxSleepTime) {
								sleepTime = 1;
							}
						} catch (Exception e1) {
	                    }
						continue;
					}
					sleepTime=1;
					logger.info("Record size {}",records.count());
					List<TableColumnChange> batch = new ArrayList<TableColumnChange>();
					for (Iterator<ConsumerRecord<String, CanalEntry.Entry>> iterator = records.iterator(); iterator.hasNext();) {
						final ConsumerRecord<String, CanalEntry.Entry> record = iterator.next();
                        batch.addAll(parseRowDataEntry(record.value()));
					}
					// Offsets are committed before the rows are inserted, so records whose insert
					// throws stay committed.
					consumer.commitSync();
					if (!batch.isEmpty()) {
						logger.info("【KAFKA】Insert change log to db, size {}.",batch.size());
						jdbcTemplate.batchUpdate(insertUpdateInfoSql,new BatchPreparedStatementSetter(){
							@Override
							public void setValues(PreparedStatement ps, int i) throws SQLException {
								TableColumnChange change=batch.get(i);
								int idx=1;
								ps.setLong(idx++, change.getPos());
								ps.setString(idx++, change.getDatabaseName());
				        		ps.setString(idx++, change.getTableName());
				        		ps.setLong(idx++, change.getRecordId());
				        		ps.setInt(idx++, change.getEventType());
				        		ps.setString(idx++, change.getBeforeRecord());
				        		ps.setString(idx++, change.getAfterRecord());
							}

							@Override
							public int getBatchSize() {
								return batch.size();
							}
						});
					}
					// After each non-empty batch, the consumer drops its subscription and
					// subscribes again with a fresh rebalance listener.
					consumer.unsubscribe();
					consumer.subscribe(topic,new SaveOffsetsOnRebalance(consumer));
				}
			}catch (Exception e1){
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns one change per row for a ROWDATA entry and an empty list for any other entry type.
	 * Protobuf and JSON errors propagate to process.
	 */
	private List<TableColumnChange> parseRowDataEntry(final CanalEntry.Entry entry)
			throws JsonProcessingException, InvalidProtocolBufferException {
		if (entry.getEntryType() != CanalEntry.EntryType.ROWDATA) {
			return Collections.emptyList();
		}
		
		CanalEntry.RowChange rowChange = CanalEntry.RowChange.parseFrom(entry.getStoreValue());
		List<TableColumnChange> result = new ArrayList<TableColumnChange>(rowChange.getRowDatasCount());
		ObjectMapper mapper=new ObjectMapper();
		for (CanalEntry.RowData rowData : rowChange.getRowDatasList()) {
			TableColumnChange change = new TableColumnChange();
			Map<String, String> beforeColumn = new HashMap<String, String>();
			Map<String, String> afterColumn = new HashMap<String, String>();
			String primaryKeyValue="";
			// Before columns are read first, so when both images carry a key column the after
			// value wins. A row with only a before image keeps its key from that image.
			for (CanalEntry.Column col : rowData.getBeforeColumnsList()) {
				beforeColumn.put(col.getName(), col.getValue());
				if(col.getIsKey()){
					primaryKeyValue=col.getValue();
				}
			}
			for (CanalEntry.Column col : rowData.getAfterColumnsList()) {
				afterColumn.put(col.getName(), col.getValue());
				if(col.getIsKey()){
					primaryKeyValue=col.getValue();
				}
			}
			
			change.setDatabaseName(entry.getHeader().getSchemaName());
			change.setTableName(entry.getHeader().getTableName());
			// An empty or non-numeric key, including a row with no key column, is stored as 0.
			try{
				change.setRecordId(Long.parseLong(primaryKeyValue));
			}catch(Exception e){
				change.setRecordId(0L);
			}
			// Every row of one entry shares the entry header's log file offset as pos.
			change.setPos(entry.getHeader().getLogfileOffset());
			// The stored event type is the protobuf enum number, not a list position as in
			// DtsConsumer.
			change.setEventType(rowChange.getEventType().getNumber());
			change.setBeforeRecord(mapper.writeValueAsString(beforeColumn));
			change.setAfterRecord(mapper.writeValueAsString(afterColumn));
			result.add(change);
		}
		return result;
	}
}
