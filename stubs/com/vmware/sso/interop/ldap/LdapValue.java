/*
 * Stand-in for the directory client's attribute value: the raw bytes of one value.
 */
package com.vmware.sso.interop.ldap;

import java.nio.charset.StandardCharsets;

public class LdapValue {
    private final byte[] value;

    public LdapValue(byte[] value) {
        this.value = value;
    }

    public byte[] getValue() {
        return value;
    }

    public int getInteger() {
        return Integer.parseInt(toString().trim());
    }

    /** The value as UTF-8 text. */
    @Override
    public String toString() {
        return new String(value, StandardCharsets.UTF_8);
    }
}
