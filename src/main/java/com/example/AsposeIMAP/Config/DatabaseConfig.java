/*
 * Makes sure the .emailbackup folder under the user's home directory exists during startup, using
 * a static factory post-processor for early creation and a post-construct hook that repeats the
 * check.
 */
package com.example.AsposeIMAP.Config;

import jakarta.annotation.PostConstruct;

import java.io.File;

import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DatabaseConfig {

    // Runs before any bean is made, so the folder exists when the datasource first connects.
    @Bean
    public static BeanFactoryPostProcessor databaseFolderCreator() {
        return beanFactory -> new DatabaseConfig().createDatabaseFolder();
    }

    @PostConstruct
    public void createDatabaseFolder() {
        String path = System.getProperty("user.home") + File.separator + ".emailbackup";
        File folder = new File(path);
        // The existence check makes repeat calls harmless, and mkdirs also creates any missing
        // parent folders.
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }
}
