/*
 * Declares two Spring beans: a plain RestTemplate, and the named thread pool that backup work is
 * handed to.
 */
package com.example.AsposeIMAP.Config;

import java.util.concurrent.Executor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.client.RestTemplate;

@Configuration
public class AppConfig {

    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }

    /**
     * Runs the background backups that @Async("backupExecutor") hands over.
     */
    @Bean(name = "backupExecutor")
    public Executor backupExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // Up to 4 threads run backups while the queue holds up to 100 waiting tasks. Only a full
        // queue makes the pool grow toward 8 threads, and past that new submissions are rejected.
        executor.setCorePoolSize(4);
        executor.setMaxPoolSize(8);
        executor.setQueueCapacity(100);
        executor.setThreadNamePrefix("backup-");
        executor.initialize();
        return executor;
    }
}
