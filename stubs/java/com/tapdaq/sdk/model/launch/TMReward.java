// Stand-in for the mediation host's reward of a placement.
package com.tapdaq.sdk.model.launch;

public class TMReward {

	private final String name;
	private final int value;

	public TMReward(String name, int value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public int getValue() {
		return value;
	}
}
