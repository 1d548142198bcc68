/*
 * Boots the Spring application, scanning every package under com.elberen.vcf so library beans load
 * beside the host's own, and turns on scheduling. It also registers a second Tomcat connector on
 * internal.server.port, so the same controllers answer on two ports.
 */
package com.elberen.vcf.example;

import org.apache.catalina.connector.Connector;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Example host service: scans the library, enables scheduled rotation and opens the internal port.
 */
@SpringBootApplication(scanBasePackages = "com.elberen.vcf")
@EnableScheduling
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /** The second connector that internal.server.port presumes. */
    @Bean
    public WebServerFactoryCustomizer<TomcatServletWebServerFactory> internalConnector(
            @Value("${internal.server.port}") int internalPort) {
        // Runs when Spring Boot builds the Tomcat factory. The property has no default, so startup
        // fails if internal.server.port is unset.
        return factory -> {
            Connector connector = new Connector();
            connector.setPort(internalPort);
            factory.addAdditionalTomcatConnectors(connector);
        };
    }
}
