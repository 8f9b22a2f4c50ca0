package com.sap.xsa.core.instancemanager.util;

import java.util.Base64;

public class Base64Util {

	/**
	 * @return the given bytes as standard Base64 text
	 */
	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
