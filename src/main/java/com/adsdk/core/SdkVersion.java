package com.adsdk.core;

/**
 *
 * The SdkVersion class is used to define the version of the SDK.
 */
public final class SdkVersion {

	/** The current version of the SDK. */
	public static final String version = "1.8.0";
}
