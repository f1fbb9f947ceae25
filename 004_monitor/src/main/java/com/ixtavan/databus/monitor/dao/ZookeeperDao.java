/*
 * Reads a binlog position (journal name and offset) from a fixed ZooKeeper cursor node, and saves
 * it to or loads it from a two-line local file. All three methods pass the position as a map with
 * the keys "journalName" and "position". getZkPosition needs zkUrl, and both file methods need
 * filename, so each field must be set before its methods are called.
 */
package com.ixtavan.databus.monitor.dao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.springframework.stereotype.Component;

@Component
public class ZookeeperDao {

	private String zkUrl;
	
	private String filename;
	
	public String getZkUrl() {
		return zkUrl;
	}

	public void setZkUrl(String zkUrl) {
		this.zkUrl = zkUrl;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public Map<String, String> getZkPosition() throws IOException, KeeperException, InterruptedException {
		Map<String,String> binlogPos = new HashMap<String,String>();
		ZooKeeper zk = null;
		try {
			// Opens a new session on every call with a watcher that does nothing, and the finally
			// block closes it even if the read or the parse throws.
			zk = new ZooKeeper(zkUrl, 500000, new Watcher() {
				public void process(WatchedEvent event) {
				}
			});
			byte[] byteJson = zk.getData("/otter/canal/destinations/bjhl/1001/cursor", true, null);
			String strJson = new String(byteJson);
			JSONObject objJson = JSON.parseObject(strJson);
			// The key is read as "postion"; if the node's JSON lacks it, objJsonIdentity is null
			// and the next line throws.
			JSONObject objJsonIdentity = objJson.getJSONObject("postion");
			binlogPos.put("journalName", objJsonIdentity.getString("journalName"));
			binlogPos.put("position", objJsonIdentity.getString("position"));
		} finally {
			if (zk != null) {
				zk.close();
			}
		}
		return binlogPos;
	}

	public int saveZkPosToDisk(Map<String, String> binlogPos) throws Exception{
		// An empty map is rejected too, not only null.
		if(binlogPos==null||binlogPos.isEmpty()){
			throw new Exception("binlogPos map is null.");
		}
		
		File zkFile = new File(this.filename);
		if(!zkFile.exists()){
			zkFile.createNewFile();
		}
		
		// Passing false truncates the file, so it holds just the journal name and then the
		// position, each ending in CRLF, which is the two-line layout readZkPosFromDisk checks
		// for.
		FileWriter filewriter = new FileWriter(this.filename,false);
		filewriter.write(binlogPos.get("journalName")+"\r\n");
		filewriter.write(binlogPos.get("position")+"\r\n");
		filewriter.flush();
		filewriter.close();
		return 0;
	}

	public Map<String, String> readZkPosFromDisk() throws Exception{
		Map<String,String> binlogPos = new HashMap<String,String>();
		File zkFile = new File(this.filename);
		if(!zkFile.exists()){
			zkFile.createNewFile();
			// Seeds a missing file with a default position, so a first run has two lines to read.
			FileUtils.writeLines(zkFile, Arrays.asList("mysql-bin.000000","96"));
		}
		List<String> contents = FileUtils.readLines(zkFile);
		// Any file with a line count other than exactly two is rejected rather than partly used.
		if(contents.size()!=2){
			throw new Exception("zkfile not 2 lines.");
		}
		binlogPos.put("journalName", contents.get(0));
		binlogPos.put("position", contents.get(1));
		return binlogPos;
	}
}
