package com.velnelia.paywall.core;

public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String LIBRARY_PACKAGE_NAME = "com.velnelia.paywall.core";
	public static final String BUILD_TYPE = "release";
	public static final String DEFAULT_API_ENDPOINT = "https://api.paywall-vendor.example/";
	public static final String TRANSACTION_WRITE_KEY = "TRANSACTION_WRITE_KEY_PLACEHOLDER";
	public static final String TRANSACTION_ANALYTICS_ENDPOINT = "transaction-analytics.paywall-vendor.example";
	public static final String FAILURE_MONITOR_BROWSER_WRITE_KEY = "FAILURE_MONITOR_WRITE_KEY_PLACEHOLDER";
	public static final String FAILURE_MONITOR_ANALYTICS_ENDPOINT = "failure-analytics.paywall-vendor.example";
	public static final String INITIALIZATION_BROWSER_WRITE_KEY = "INITIALIZATION_WRITE_KEY_PLACEHOLDER";
	public static final String INITIALIZATION_ANALYTICS_ENDPOINT = "initialization-analytics.paywall-vendor.example";
	public static final String HELIUM_SDK_VERSION = "4.3.1";
}
