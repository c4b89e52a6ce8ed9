/*
 * Holds thread pools as interface constants, created once when the interface is initialised and
 * shared by every user of these names.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist;

import io.airlift.concurrent.Threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public interface ExecutorServiceProvider
{
    /**
     * Each pool is cached, so it starts threads on demand and reuses idle ones; its threads are
     * daemons named per pool, so they do not keep the JVM alive.
     */
    ExecutorService WRITE_DATA_EXECUTOR_SERVICE = Executors.newCachedThreadPool(Threads.daemonThreadsNamed("adb-write-data-%s"));
    ExecutorService LOAD_DATA_QUERY_EXECUTOR_SERVICE = Executors.newCachedThreadPool(Threads.daemonThreadsNamed("adb-load-query-%s"));
    ExecutorService GPFDIST_HTTP_REQUEST_EXECUTOR_SERVICE = Executors.newCachedThreadPool(Threads.daemonThreadsNamed("adb-gpfdist-http-response-%s"));
    ExecutorService GP_CURSOR_EXECUTOR_SERVICE = Executors.newCachedThreadPool(Threads.daemonThreadsNamed("gp-cursor-query-%s"));
    ExecutorService GP_CURSOR_SEGMENT_ENDPOINT_QUERY_EXECUTOR_SERVICE = Executors.newCachedThreadPool(Threads.daemonThreadsNamed("gp-cursor-segment-endpoints-query-%s"));
}
