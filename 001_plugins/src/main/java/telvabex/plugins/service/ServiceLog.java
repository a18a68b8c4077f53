/*
 * Keeps a static registry of logs by service type and prints tagged lines to standard output.
 * Static debug calls find the log registered for a type and forward to it; instance methods prefix
 * each line with the uppercased type and print debug lines only while the flag is on.
 */
package telvabex.plugins.service;

import java.util.HashMap;
import java.util.Map;

public class ServiceLog {
	/**
	 * A second register call with the same type replaces the earlier log.
	 */
	private static Map<String, ServiceLog> registeredLogs = new HashMap<String, ServiceLog>();
	public static void register(String serviceType, ServiceLog serviceLog) {
		registeredLogs.put(serviceType, serviceLog);
	}
	public static ServiceLog get(String serviceType) {
		return registeredLogs.get(serviceType);
	}
	public static void debug(String serviceType, String message) {
		// A message for a type with no registered log is dropped without error.
		if (registeredLogs.containsKey(serviceType)) {
			registeredLogs.get(serviceType).debug(message);
		}
	}
	public static void debug(String serviceType, String className, String methodName, String message) {
		if (registeredLogs.containsKey(serviceType)) {
			registeredLogs.get(serviceType).debug(className, methodName, message);
		}
	}

	private String serviceType;
	private boolean debug;

	public ServiceLog(String serviceType, boolean debug) {
		this.serviceType = serviceType;
		this.debug = debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public boolean getDebug() {
		return this.debug;
	}

	public void debug(String message) {
		if (this.debug) {
			// Type "ingest" with message "ready" prints "INGEST_LOG_DEBUG ready".
			System.out.println(serviceType.toUpperCase() + "_LOG_DEBUG " + message);
		}
	}

	public void debug(String className, String methodName, String message) {
		if (this.debug) {
			System.out.println(serviceType.toUpperCase() + "_LOG_DEBUG " + className + "::" + methodName + " - " + message);
		}
	}
	
	public void info(String message) {
		// Printed whatever the debug flag is.
		System.out.println(serviceType.toUpperCase() + "_LOG_INFO " + message);
	}
}
