// Stand-in for Cling UPnP's ActionInvocation: one call of an action, holding its input values and,
// once answered, its output values by argument name.
package org.fourthline.cling.model.action;

import org.fourthline.cling.model.meta.Action;
import org.fourthline.cling.model.types.InvalidValueException;

import java.util.LinkedHashMap;
import java.util.Map;

public class ActionInvocation {

	private final Action action;
	private final Map<String, ActionArgumentValue> input = new LinkedHashMap<String, ActionArgumentValue>();
	private final Map<String, ActionArgumentValue> output = new LinkedHashMap<String, ActionArgumentValue>();

	public ActionInvocation(Action action) {
		this.action = action;
	}

	public Action getAction() {
		return action;
	}

	public void setInput(String argumentName, Object value) throws InvalidValueException {
		if (!action.hasInputArgument(argumentName)) {
			throw new InvalidValueException("Action " + action.getName() + " has no input argument " + argumentName);
		}
		// Stores the value unchecked; Cling's ActionArgumentValue converts a string to the
		// argument's datatype and throws InvalidValueException for a value that does not fit.
		input.put(argumentName, new ActionArgumentValue(argumentName, value));
	}

	public ActionArgumentValue getInput(String argumentName) {
		return input.get(argumentName);
	}

	public void setOutput(String argumentName, Object value) {
		if (!action.hasOutputArgument(argumentName)) {
			throw new IllegalArgumentException("Action " + action.getName() + " has no output argument " + argumentName);
		}
		output.put(argumentName, new ActionArgumentValue(argumentName, value));
	}

	public Map<String, ActionArgumentValue> getOutputMap() {
		return output;
	}
}
