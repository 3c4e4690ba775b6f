/*
 * Boots the Spring application with Spring Cache and scheduled tasks switched on; main passes the
 * command-line arguments to SpringApplication.run, which builds and starts the context.
 */
package com.brarolin;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableCaching
@EnableScheduling
@SpringBootApplication
public class BrarolinApplication {

    public static void main(String[] args) {
        SpringApplication.run(BrarolinApplication.class, args);
    }
}
