package com.pg;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.servlet.ViewResolver;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;

/**
 * Starts the back end: the HTTP handlers, and through CloudBackupController the backup and
 * restore engines.
 */
@SpringBootApplication(scanBasePackages = { "com.pg", "com.zallavia" })
public class Application {

	public static void main(String[] args) {
		SpringApplication.run(Application.class, args);
	}

	/** Every view a handler names, or leaves unnamed, renders its model as JSON. */
	@Bean
	public ViewResolver jsonViewResolver() {
		return (viewName, locale) -> new MappingJackson2JsonView();
	}
}
