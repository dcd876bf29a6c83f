package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.List;

/** Stand-in for the Xiaomi push SDK's command result: a registration's arguments, the registration id first. */
public class MiPushCommandMessage implements Serializable {
	private final List<String> commandArguments;

	MiPushCommandMessage(List<String> commandArguments) {
		this.commandArguments = commandArguments;
	}

	public List<String> getCommandArguments() {
		return commandArguments;
	}
}
