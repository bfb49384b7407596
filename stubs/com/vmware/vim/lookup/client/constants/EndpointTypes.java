/*
 * Stand-in for the Lookup Service's endpoint types, as the registrations in the directory stand-in
 * name them (vmwLKUPEndpointType).
 */
package com.vmware.vim.lookup.client.constants;

public enum EndpointTypes {
    SSO_ADMIN("sso.admin"),
    SSO_STS("sso.sts");

    private final String type;

    EndpointTypes(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
