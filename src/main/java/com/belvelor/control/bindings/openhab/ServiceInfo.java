/*
 * Holds a found server's host and port, shown as "host port".
 */
package com.belvelor.control.bindings.openhab;

public class ServiceInfo {
    String host;
    Integer port;
    String name;

    @Override
    public String toString(){
        return host + " " + port;
    }
}
