// Stand-in for Cling UPnP's ActionArgumentValue: the value of one named action argument.
package org.fourthline.cling.model.action;

public class ActionArgumentValue {

	private final String argumentName;
	private final Object value;

	public ActionArgumentValue(String argumentName, Object value) {
		this.argumentName = argumentName;
		this.value = value;
	}

	public String getArgumentName() {
		return argumentName;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return value == null ? "" : value.toString();
	}
}
