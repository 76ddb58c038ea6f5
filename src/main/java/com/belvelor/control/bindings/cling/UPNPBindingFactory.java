/*
 * Registers one UPNPBinding under the key "upnp", the same name its getName returns; put replaces
 * any binding already stored under that key.
 */
package com.belvelor.control.bindings.cling;

import com.belvelor.control.IContext;
import com.belvelor.control.bindings.AdditionalBindingFactory;
import com.belvelor.control.bindings.IBinding;

import java.util.Map;

public class UPNPBindingFactory implements AdditionalBindingFactory {
    public static String TAG = "UPNPBindingFactory";

    @Override
    public void initializeBindings(IContext context, Map<String, IBinding> bindings) {
        bindings.put("upnp", new UPNPBinding(context));
    }

}
