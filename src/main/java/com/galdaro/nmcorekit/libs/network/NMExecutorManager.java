package com.galdaro.nmcorekit.libs.network;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Class cung cấp các phương thức lấy ra các executor để thực hiện 1 tác vụ nào đó (thêm mới vào database,...)<br/>
 * Phải khởi tạo instance mới sử dụng được <b>initializeInstance()</b><br/>
 */

public class NMExecutorManager {
    private static final int DEFAULT_DOWNLOAD_POOL_SIZE = 3;
    private static final int DEFAULT_SERVICE_POOL_SIZE = 10;
    private static final int DEFAULT_DATABASE_POOL_SIZE = 10;
    private static Executor serialExecutor = null;
    private static Executor serviceExecutor = null;
    private static Executor downloadExecutor = null;
    private static Executor databaseExecutor = null;
    private static NMMainExecutor mainExecutor = null;

    /**
     * Khởi tạo các executor
     */
    private static void initExecutors(int serviceExecutorPoolSize,int databaseExecutorPoolSize,
            int downloadExecutorPoolSize) {
        // Each executor is built only while null. A later initializeInstance with other pool sizes
        // leaves existing executors unchanged.
        if (mainExecutor == null) {
            mainExecutor = new NMMainExecutor();
        }
        if (serviceExecutor == null) {
            // ThreadPoolExecutor starts core threads first, then fills the 128-slot queue, and
            // only then adds threads up to 100. Threads above core exit after 5000 s idle. When
            // all 100 threads are busy and the queue is full, the handler runs the task on a thread
            // of its own, so no task is lost.
            serviceExecutor = new ThreadPoolExecutor(serviceExecutorPoolSize, 100, 5000, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(128), new RejectedExecutionHandler() {
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                    new Thread(r).start();
                }
            });
        }
        if (serialExecutor == null) {
            // One thread handles all tasks in order; pending tasks wait in an unbounded queue.
            serialExecutor = new ThreadPoolExecutor(1, 1, 5000, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new RejectedExecutionHandler() {
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                }
            });
        }
        if (downloadExecutor == null) {
            downloadExecutor = new ThreadPoolExecutor(downloadExecutorPoolSize, 100, 5000, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(128), new RejectedExecutionHandler() {
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                    new Thread(r).start();
                }
            });
        }
        if (databaseExecutor == null) {
            databaseExecutor = new ThreadPoolExecutor(databaseExecutorPoolSize, 100, 5000, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(128), new RejectedExecutionHandler() {
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                    new Thread(r).start();
                }
            });
        }
    }

    /**
     * Khởi tạo instance sử dụng cho class
     *
     */
    public static synchronized void initializeInstance(int serviceExecutorPoolSize,int databaseExecutorPoolSize,int downloadExecutorPoolSize) {
        // The argument order is service, database, download. This differs from the field
        // declaration order.
        initExecutors(serviceExecutorPoolSize, databaseExecutorPoolSize, downloadExecutorPoolSize);
    }

    /**
     * Khởi tạo instance sử dụng cho class
     *
     */
    public static synchronized void initializeInstance() {
        initExecutors(DEFAULT_SERVICE_POOL_SIZE, DEFAULT_DATABASE_POOL_SIZE, DEFAULT_DOWNLOAD_POOL_SIZE);
    }

    /**
     * Lấy Serial Executor
     *
     * @return Serial Executor
     */
    public static synchronized Executor getSerialExecutor() {
        // Every getter throws until initializeInstance has run once.
        if (serialExecutor == null) {
            throw new IllegalStateException(NMExecutorManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return serialExecutor;
    }

    /**
     * Lấy Service Executor
     *
     * @return Service Executor
     */
    public static synchronized Executor getServiceExecutor() {
        if (serviceExecutor == null) {
            throw new IllegalStateException(NMExecutorManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return serviceExecutor;
    }

    /**
     * Lấy Download Executor
     *
     * @return Download Executor
     */
    public static synchronized Executor getDownloadExecutor() {
        if (downloadExecutor == null) {
            throw new IllegalStateException(NMExecutorManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return downloadExecutor;
    }

    /**
     * Lấy Database Executor
     *
     * @return Database Executor
     */
    public static synchronized Executor getDatabaseExecutor() {
        if (databaseExecutor == null) {
            throw new IllegalStateException(NMExecutorManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return databaseExecutor;
    }

    /**
     * Lấy Main Executor
     * 
     * @return Main Executor
     */
    public static synchronized NMMainExecutor getMainExecutor() {
        if (mainExecutor == null) {
            throw new IllegalStateException(NMExecutorManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return mainExecutor;
    }

}
