package com.sap.xsa.core.instancemanager.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The version of this client library, as the build wrote it into version.properties.
 */
public class VersionUtil {

	public static String getVersion() {
		Properties properties = new Properties();
		try (InputStream in = VersionUtil.class.getResourceAsStream("version.properties")) {
			properties.load(in);
		} catch (IOException | NullPointerException e) {
			throw new IllegalStateException("The client library version is not available", e);
		}
		return properties.getProperty("version");
	}
}
