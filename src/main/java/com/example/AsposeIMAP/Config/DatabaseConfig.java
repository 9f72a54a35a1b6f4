package com.example.AsposeIMAP.Config;

import jakarta.annotation.PostConstruct;

import java.io.File;

import org.springframework.context.annotation.Configuration;

@Configuration
public class DatabaseConfig {

    @PostConstruct
    public void createDatabaseFolder() {
        String path = System.getProperty("user.home") + File.separator + ".emailbackup";
        File folder = new File(path);
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }
}
