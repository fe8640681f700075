/*
 * Builds a ThreadPoolTaskExecutor through ThreadPoolBuilder's fluent setters and
 * buildAndInitialize, then reads each setting back from the executor and its underlying pool.
 */
package com.jalrotia.commonspring.threadpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

class ThreadPoolBuilderTest {

    @Test
    void buildsAnInitializedPoolWithTheSettingsThatWereSet() throws Exception {
        ThreadPoolTaskExecutor executor = ThreadPoolBuilder.builder()
                .corePoolSize(2)
                .maxPoolSize(4)
                .queueCapacity(10)
                .threadNamePrefix("order-pool-")
                .buildAndInitialize();
        try {
            assertEquals(2, executor.getCorePoolSize());
            assertEquals(4, executor.getMaxPoolSize());
            // With nothing queued, remaining capacity equals the configured 10, so this check must
            // come before any task is submitted.
            assertEquals(10, executor.getThreadPoolExecutor().getQueue().remainingCapacity());
            // A task reporting its own thread name shows that the prefix was applied.
            String threadName = executor.submit(() -> Thread.currentThread().getName()).get(5, TimeUnit.SECONDS);
            assertTrue(threadName.startsWith("order-pool-"), threadName);
        } finally {
            // Shut down in finally so pool threads do not outlive a failed assertion.
            executor.shutdown();
        }
    }
}
