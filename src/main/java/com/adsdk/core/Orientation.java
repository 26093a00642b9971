package com.adsdk.core;

/**
 * The Orientation class contains possible Orientation values.
 */
public enum Orientation {
	/** PORTRAIT. */
	PORTRAIT(1),
	/** PORTRAIT_UPSIDE_DOWN. */
	PORTRAIT_UPSIDE_DOWN(2),
	/** LANDSCAPE_LEFT. */
	LANDSCAPE_LEFT(3),
	/** LANDSCAPE_RIGHT. */
	LANDSCAPE_RIGHT(4);
	
	/**
	 * Numeric code per orientation, 1 to 4 in declaration order.
	 */
	private final int value;
	
	Orientation(final int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
}
