/*
 * Produces the mail settings that ErrorMailFilter reads. They come from the classpath resource
 * /error-mail.properties when it loads. Otherwise they come from system properties, with a
 * built-in default for each key.
 */
package com.norbebex.error.mail.factory;

import com.norbebex.error.mail.annotation.ErrorMailProperties;

import java.io.InputStream;
import java.util.Properties;

import javax.enterprise.inject.Produces;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorMailPropertiesFactory {

	private static final Logger logger = LoggerFactory.getLogger(ErrorMailPropertiesFactory.class);

	/**
	 * Singleton, so the settings are read once and need no client proxy, which Properties cannot
	 * have. Later changes to the file or to system properties are not picked up.
	 */
	@Produces
	@Singleton
	@ErrorMailProperties
	public Properties getInstance() {
		Properties properties = new Properties();
		// When the resource is absent, getResourceAsStream returns null and load throws. That
		// lands in the catch just like a read error, and try-with-resources skips closing a null
		// stream.
		try (InputStream inputStream = getClass().getResourceAsStream("/error-mail.properties")) {
			properties.load(inputStream);
		} catch (Exception exception) {
			logger.debug("Could not load error-mail.properties. Trying system property way ..");
			// The fallback fills all eleven keys the filter reads, so none is null on this path. A
			// resource that loads but lacks a key gets no default for it.
			properties.put("error.mail.server", System.getProperty("error.mail.server", "localhost"));
			properties.put("error.mail.port", System.getProperty("error.mail.port", "25"));
			properties.put("error.mail.tls", System.getProperty("error.mail.tls", "false"));
			properties.put("error.mail.from.name", System.getProperty("error.mail.from.name", "app@localhost.com"));
			properties.put("error.mail.from.address", System.getProperty("error.mail.from.address", "app@localhost.com"));
			properties.put("error.mail.authenticate", System.getProperty("error.mail.authenticate", "false"));
			properties.put("error.mail.username", System.getProperty("error.mail.username", "xxxx"));
			properties.put("error.mail.password", System.getProperty("error.mail.password", "xxxx"));
			properties.put("error.mail.mailing.list", System.getProperty("error.mail.mailing.list", "app@localhost.com"));
			properties.put("error.mail.subject", System.getProperty("error.mail.subject", "App error"));
			properties.put("error.mail.charset", System.getProperty("error.mail.charset", "utf-8"));
		}
		logger.debug("Properties loaded successfully ", properties);
		return properties;
	}
}
