/*
 * Callback notified when a list changes.
 */
package com.belvelor.control.commands;

public interface ListChangeListener {
    void onChangedEvent();
}
