/*
 * Stand-in for the Lookup Service's service types, as the registrations in the directory stand-in
 * name them (vmwLKUPType).
 */
package com.vmware.vim.lookup.client.constants;

public enum ServiceTypes {
    IS("inventory"),
    SSO("sso");

    private final String type;

    ServiceTypes(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
