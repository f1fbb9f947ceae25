/*
 * Subscribes a DTS cluster client to the configured channel and copies each insert, update, delete
 * or replace record it delivers into the sz_dts_test table. init runs after injection and does
 * four things in order: it builds a listener, registers it, asks for the channel's GUID and starts
 * the client. For each delivered batch, the listener turns matching records into TableColumnChange
 * objects and acknowledges every message. It then writes the collected rows with one JDBC batch
 * insert.
 */
package com.ixtavan.databus.demo;

import com.aliyun.drc.client.message.DataMessage;
import com.aliyun.drc.clusterclient.ClusterClient;
import com.aliyun.drc.clusterclient.ClusterListener;
import com.aliyun.drc.clusterclient.message.ClusterMessage;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixtavan.databus.app.TableColumnChange;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;

public class DtsConsumer {
	
	private static final Logger logger = LoggerFactory.getLogger(DtsConsumer.class);
	
	@Autowired
	private ClusterClient client;
	@Autowired
	private JdbcTemplate jdbcTemplate;
	@Value("${dts.channel}")
	private String channel;
	
	/**
	 * Fixes app_type at 2. The seven placeholders take pos, database, table, record id, event
	 * type, before record and after record in that order, matching the setter below.
	 */
	private final String insertUpdateInfoSql = "insert into test.sz_dts_test (app_type,pos, database_name, table_name, record_id, event_type, before_record, after_record) values (2,?, ?, ?, ?, ?, ?, ?);";
	
	/**
	 * Only records whose operation is in this list are stored, and the list's order defines the
	 * stored event type: INSERT 1, UPDATE 2, DELETE 3, REPLACE 4.
	 */
	private List<DataMessage.Record.Type> concernTypes = Arrays.asList(
			DataMessage.Record.Type.INSERT,
			DataMessage.Record.Type.UPDATE,
			DataMessage.Record.Type.DELETE,
			DataMessage.Record.Type.REPLACE);
	
	@PostConstruct
	public void init() throws Exception {
		
		logger.info("DtsConsumer init.");
		
		ClusterListener listener = new ClusterListener() {
			// The listener keeps one mapper and reuses it for every notify call.
			ObjectMapper mapper = new ObjectMapper();
			public void notify(List<ClusterMessage> messages)
					throws Exception {
				List<TableColumnChange> results= new ArrayList<TableColumnChange>();
				for (ClusterMessage message : messages) {
					if (concernTypes.contains(message.getRecord().getOpt())) {
						TableColumnChange tableColumnChange=new TableColumnChange();
						tableColumnChange.setDatabaseName(message.getRecord().getDbname());
						tableColumnChange.setTableName(message.getRecord().getTablename());
						// event type is the 1-based position in concernTypes
						tableColumnChange.setEventType(concernTypes.indexOf(message.getRecord().getOpt())+1);
						// Only the checkpoint text before the first '@' is parsed, and a
						// non-numeric prefix throws NumberFormatException out of notify.
						tableColumnChange.setPos(Long.parseLong(message.getRecord().getCheckpoint().split("@")[0]));
						Map<String ,String> afterColumn = new HashMap<String ,String>();
						for(DataMessage.Record.Field field:message.getRecord().getFieldList()){
							// Null field values are stored as empty strings. If several fields are
							// primary, the last one parsed sets the record id, and a non-numeric
							// key value gives 0.
							afterColumn.put(field.getFieldname(),field.getValue() == null ? "" : field.getValue().toString("utf8"));
							if(field.isPrimary()){
								try{
									tableColumnChange.setRecordId(Long.parseLong(field.getValue().toString("utf8")));
								}catch(Exception e){
									tableColumnChange.setRecordId(0L);
								}
							}
						}
						tableColumnChange.setAfterRecord(mapper.writeValueAsString(afterColumn));
						results.add(tableColumnChange);
					}
					// Every message is acknowledged, including those of skipped types, and this
					// happens before the batch insert below runs.
					message.ackAsConsumed();
				}
				if(results.size()>0){
					logger.info("【DTS】 Add datas to db, size {}", results.size());
					jdbcTemplate.batchUpdate(insertUpdateInfoSql,new BatchPreparedStatementSetter(){
						@Override
						public void setValues(PreparedStatement ps, int i) throws SQLException {
							int idx=1;
							ps.setLong(idx++, results.get(i).getPos());
							ps.setString(idx++, results.get(i).getDatabaseName());
			        		ps.setString(idx++, results.get(i).getTableName());
			        		ps.setLong(idx++, results.get(i).getRecordId());
			        		ps.setInt(idx++, results.get(i).getEventType());
			        		// For this source the before image is always written as an empty JSON
			        		// object.
			        		ps.setString(idx++,"{}");
			        		ps.setString(idx++, results.get(i).getAfterRecord());
						}

						@Override
						public int getBatchSize() {
							return results.size();
						}
					});
				}
			}

			@Override
			public void noException(Exception ex) {
				logger.error("Error", ex);
			}
		};
		
		logger.info("Add ConcurrentLinstener {}", listener);
		client.addConcurrentListener(listener);
		logger.info("Ask For GUID {}", channel);
		client.askForGUID(channel);
		logger.info("Start client");
		client.start();
	}
}
