/*
 * Stand-in for the Lookup Service API versions.
 */
package com.vmware.vim.lookup.client.tool.util;

public enum Version {
    Version2_0
}
