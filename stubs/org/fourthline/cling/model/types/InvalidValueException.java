// Stand-in for Cling UPnP's InvalidValueException: thrown when an action argument is set that the
// action does not declare.
package org.fourthline.cling.model.types;

public class InvalidValueException extends Exception {

	public InvalidValueException(String message) {
		super(message);
	}
}
