/*
 * Starts one cluster-mode canal client per destination listed in canal.properties. Both property
 * files are read from the context class loader. databus-app.properties can enable a metrics
 * registry, which all clients share and which a reporter writes to the log at a set interval. A
 * shutdown hook stops every client and then closes the reporter.
 */
package com.ixtavan.databus.app;

import com.alibaba.otter.canal.client.CanalConnector;
import com.alibaba.otter.canal.client.CanalConnectors;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Slf4jReporter;
import com.google.common.base.MoreObjects;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.LoggerFactory;

public class ClusterAppMain extends CanalClient {
    /**
     * Static so that the shutdown hook can close it after main has returned.
     */
    private static Slf4jReporter slf4jReporter = null;

    public ClusterAppMain(String destination, String[] mergeRules) {
        super(destination, mergeRules);
    }

    /**
     * 基于自定义canal.properties初始化canal client
     */
    public static void main(String args[]) throws Exception {
        Properties canalProperties = new Properties();
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        try {
            // A missing resource gives a null stream; load then throws, and the error is logged
            // and rethrown, so main fails.
            try (InputStream inputStream = classLoader.getResourceAsStream("canal.properties")) {
                canalProperties.load(inputStream);
            }
        } catch (Exception e) {
            logger.error("Error while try to resolve canal.properties", e);
            throw e;
        }

        MetricRegistry metricRegistry = null;
        // Definitely assigned by the time it is read, because the catch below returns.
        int reporterInterval;
        Properties databusProperties = new Properties();
        String propertyFile = "databus-app.properties";
        try {
            try (InputStream inputStream = classLoader.getResourceAsStream(propertyFile)) {
                databusProperties.load(inputStream);
                // Defaults are a 1000 ms report interval and metrics enabled.
                reporterInterval = Integer.parseInt(MoreObjects.firstNonNull(databusProperties.getProperty("metrics.reporter.interval.ms"), "1000"));
                Boolean isMetricsEnabled = Boolean.parseBoolean(MoreObjects.firstNonNull(databusProperties.getProperty("metrics.enable"), "true"));
                if (isMetricsEnabled)
                    metricRegistry = new MetricRegistry();
            }
        } catch (Exception e) {
            // Unlike canal.properties, a failure here ends main quietly, before any client is
            // started.
            logger.error("Error while try to resolve " + propertyFile, e);
            return;
        }

        if (metricRegistry != null) {
            // output to log stream
            slf4jReporter = Slf4jReporter.forRegistry(metricRegistry)
                    .outputTo(LoggerFactory.getLogger(Slf4jReporter.class))
                    .convertRatesTo(TimeUnit.SECONDS)
                    .convertDurationsTo(TimeUnit.MILLISECONDS)
                    .build();
            slf4jReporter.start(reporterInterval, TimeUnit.MILLISECONDS);
            logger.info("Slf4J Reporter is start.");
        }

        // canal.destinations must be present, otherwise trim throws before any client is created.
        String[] destinations = canalProperties.getProperty("canal.destinations").trim().split(",");
        // An absent merge-rules property still yields one element, because splitting "" gives
        // [""].
        String[] mergeRules = canalProperties.getProperty("topic.merge_rules", "").trim().split(",");

        List<ClusterAppMain> clients = new ArrayList<ClusterAppMain>(destinations.length);
        for (int i = 0; i < destinations.length; i++) {
            String destination = destinations[i].trim();
            // Blank entries are skipped, so "a,,b" starts two clients.
            if (StringUtils.isNotEmpty(destination)) {
                try {
                    // Connects through the ZooKeeper address in canal.zk with an empty username
                    // and password.
                    final CanalConnector connector = CanalConnectors.newClusterConnector(canalProperties.getProperty("canal.zk"),
                            destination, "", ""
                    );
                    final ClusterAppMain client = new ClusterAppMain(destination, mergeRules);
                    client.setConnector(connector);
                    client.setMetricRegistry(metricRegistry);
                    // The client is listed before start, so a client whose start throws is still
                    // stopped by the hook.
                    clients.add(client);
                    client.start();
                } catch (Exception e) {
                    // A failing destination is logged, and the remaining destinations are still
                    // started.
                    logger.error("Error while try to start a connector " + destination, e);
                }
            }
        }
        // The hook stops clients in start order. A client whose stop throws is logged and skipped,
        // and the reporter is closed only after all clients.
        Runtime.getRuntime().addShutdownHook(new Thread() {

            @Override
            public void run() {
                try {
                    logger.info("## stop the canal client");
                    for (ClusterAppMain client : clients) {
                        try {
                            client.stop();
                        } catch (Exception e) {
                            logger.warn("Error while try to stop client {}, error {}", client, e);
                        }
                    }
                    if (slf4jReporter != null)
                        slf4jReporter.close();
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
