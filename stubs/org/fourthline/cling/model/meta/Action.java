// Stand-in for Cling UPnP's Action: an action of a service with the names of its input and output
// arguments.
package org.fourthline.cling.model.meta;

import java.util.Arrays;

public class Action {

	private final String name;
	private final String[] inputArguments;
	private final String[] outputArguments;
	Service service;

	public Action(String name, String[] inputArguments, String[] outputArguments) {
		this.name = name;
		this.inputArguments = inputArguments;
		this.outputArguments = outputArguments;
	}

	public String getName() {
		return name;
	}

	public Service getService() {
		return service;
	}

	public boolean hasInputArgument(String argumentName) {
		return Arrays.asList(inputArguments).contains(argumentName);
	}

	public boolean hasOutputArgument(String argumentName) {
		return Arrays.asList(outputArguments).contains(argumentName);
	}

	@Override
	public String toString() {
		return "(Action) " + name;
	}
}
