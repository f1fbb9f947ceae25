package com.ixtavan.databus.monitor.dao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class HeartbeatDao {

	@Autowired
	private JdbcTemplate jdbcTemplate;

	/**
	 * Sets the monitor's heartbeat row to now, inserting it on the first beat.
	 */
	public void updateHeartbeat(int monitorId) {
		// MySQL upsert: a duplicate key on id updates the time, so every beat of a monitor keeps
		// one row.
		jdbcTemplate.update("insert into cdb.databus_monitor_heartbeat (id, update_time) values (?, now())"
				+ " on duplicate key update update_time = now()", monitorId);
	}
}
