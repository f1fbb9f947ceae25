/*
 * Reads change records from a URL, one JSON object per non-blank line, on a thread that start
 * launches only after askForGUID has been called. It turns each line into a DTS record with text
 * fields and passes it, in a list of one message, to every registered listener; an exception a
 * listener throws is passed to that listener's noException. Reading stops at the end of the file
 * or when stop interrupts the thread.
 */
package com.ixtavan.databus.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.drc.client.message.ByteString;
import com.aliyun.drc.client.message.DataMessage;
import com.aliyun.drc.clusterclient.ClusterClient;
import com.aliyun.drc.clusterclient.ClusterListener;
import com.aliyun.drc.clusterclient.impl.ClientCluster;
import com.aliyun.drc.clusterclient.message.ClusterMessage;
import com.aliyun.drc.clusterclient.partition.Partition;
import com.aliyun.drc.clustermanager.Register;
import com.aliyun.drc.regionmanager.RegionRouterInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the Aliyun DTS subscription service, which can't be reached here: instead of
 * subscribing to a channel in the cloud, it reads change records from a file (a URL), one JSON
 * object a line, e.g.
 * {"operation":"INSERT","db":"shop","table":"user","checkpoint":"1700000000@1",
 * "fields":[{"name":"id","value":"1","primary":true},{"name":"name","value":"alice"}]}
 * and hands each as a DTS record to every listener, one message a call, on a thread of its own.
 */
public class FileClusterClient implements ClusterClient {
    private static final Logger logger = LoggerFactory.getLogger(FileClusterClient.class);
    /**
     * MySQL type code of VARCHAR; every field is handed on as text.
     */
    private static final int VARCHAR = 15;

    private final URL recordFile;
    private final List<ClusterListener> listeners = new CopyOnWriteArrayList<>();
    private final Partition partition = new FilePartition();
    private String guid;
    private Thread thread;

    public FileClusterClient(URL recordFile) {
        this.recordFile = recordFile;
    }

    @Override
    public void askForGUID(String guid) {
        this.guid = guid;
    }

    @Override
    public void askFor(String topic) {
        throw new UnsupportedOperationException("The DTS stand-in only serves askForGUID.");
    }

    @Override
    public void addConcurrentListener(ClusterListener listener) {
        listeners.add(listener);
    }

    @Override
    public void addConcurrentListener(String className) {
        throw new UnsupportedOperationException("The DTS stand-in only takes listener instances.");
    }

    @Override
    public List<ClusterListener> getConcurrentListeners() {
        return listeners;
    }

    @Override
    public void start() {
        if (guid == null) {
            throw new IllegalStateException("askForGUID must be called before start.");
        }
        thread = new Thread(this::deliver, "dts-stub-" + guid);
        thread.start();
    }

    @Override
    public void waitForStop(long millis) throws InterruptedException {
        thread.join(millis);
    }

    @Override
    public void stop() {
        thread.interrupt();
    }

    private void deliver() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(recordFile.openStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null && !Thread.currentThread().isInterrupted()) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                List<ClusterMessage> messages = new ArrayList<>();
                messages.add(new ClusterMessage(record(JSON.parseObject(line)), partition));
                for (ClusterListener listener : listeners) {
                    try {
                        listener.notify(messages);
                    } catch (Exception e) {
                        listener.noException(e);
                    }
                }
            }
        } catch (IOException e) {
            logger.error("Can't read DTS records from " + recordFile, e);
        }
    }

    private DataMessage.Record record(JSONObject json) throws IOException {
        DataMessage.Record record = new DataMessage.Record();
        record.setType(DataMessage.Record.Type.valueOf(json.getString("operation")));
        record.addAttribute("db", json.getString("db"));
        record.addAttribute("table_name", json.getString("table"));
        record.addAttribute("checkpoint", json.getString("checkpoint"));
        for (Object item : json.getJSONArray("fields")) {
            JSONObject field = (JSONObject) item;
            byte[] value = field.getString("value") == null ? null : field.getString("value").getBytes(StandardCharsets.UTF_8);
            ByteString bytes = value == null ? null : new ByteString(value, value.length);
            record.getFieldList().add(new DataMessage.Record.Field(field.getString("name"), VARCHAR, "utf8", bytes, field.getBooleanValue("primary")));
        }
        return record;
    }

    /**
     * The partition the records come from; acking a record logs its checkpoint as consumed.
     */
    private class FilePartition implements Partition {
        @Override
        public String getName() {
            return recordFile.toString();
        }

        @Override
        public void ackAsConsumed(DataMessage.Record record) {
            logger.info("DTS record consumed, checkpoint {}", record.getCheckpoint());
        }

        @Override
        public void setClientCluster(ClientCluster clientCluster) {
        }

        @Override
        public void setRegister(Register register) {
        }

        @Override
        public void setGuid(String guid) {
        }

        @Override
        public void setTopic(String topic) {
        }

        @Override
        public void setIp(String ip) {
        }

        @Override
        public void setSeq(String seq) {
        }

        @Override
        public void sendHeartbeat() {
        }

        @Override
        public void forceActAsConsumed() {
        }

        @Override
        public void setRegionRouterInfo(RegionRouterInfo regionRouterInfo) {
        }

        @Override
        public void pushRecordToPartition(DataMessage.Record record) {
            throw new UnsupportedOperationException("The DTS stand-in reads its records from a file.");
        }
    }
}
