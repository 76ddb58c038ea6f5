/*
 * Lets extra code add or replace entries in the factory's binding map.
 */
package com.belvelor.control.bindings;

import com.belvelor.control.IContext;

import java.util.Map;

public interface AdditionalBindingFactory {
    void initializeBindings(IContext context, Map<String, IBinding> bindings);
}
