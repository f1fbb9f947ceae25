/*
 * Starts a canal client for the fixed destination "bjhl", connected to a canal server at this
 * host's address on port 11111, and registers a JVM shutdown hook that stops it.
 */
package com.ixtavan.databus.app;

import com.alibaba.otter.canal.client.CanalConnector;
import com.alibaba.otter.canal.client.CanalConnectors;
import com.alibaba.otter.canal.common.utils.AddressUtils;

import java.net.InetSocketAddress;

import org.apache.commons.lang.exception.ExceptionUtils;

public class SimpleAppMain extends CanalClient {

    public SimpleAppMain(String destination) {
        super(destination, null);
    }

    public static void main(String args[]) throws Exception {
        // set your destination
        String destination = "bjhl";

        CanalConnector connector = CanalConnectors.newSingleConnector(new InetSocketAddress(AddressUtils.getHostIp(),
                11111), destination, "", "");

        final SimpleAppMain clientTest = new SimpleAppMain(destination);
        clientTest.setConnector(connector);
        clientTest.start();

        // The hook runs when the JVM exits. A failure from stop is logged with its full stack
        // trace rather than propagated, and the finally block logs the down message in every case.
        Runtime.getRuntime().addShutdownHook(new Thread() {

            public void run() {
                try {
                    logger.info("## stop the canal client");
                    clientTest.stop();
                } catch (Throwable e) {
                    logger.warn("##something goes wrong when stopping canal:\n{}",
                            ExceptionUtils.getFullStackTrace(e));
                } finally {
                    logger.info("## canal client is down.");
                }
            }

        });
    }
}
