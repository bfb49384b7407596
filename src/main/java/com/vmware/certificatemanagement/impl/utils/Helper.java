package com.vmware.certificatemanagement.impl.utils;

import com.google.common.net.InetAddresses;
import com.vmware.af.VmAfClient;

import java.util.ArrayList;
import java.util.List;

public class Helper {
    private static final String NODE_TYPE_PROPERTY = "deployment.node.type";
    private static final String MANAGEMENT_NODE = "management";

    /**
     * Splits subject alternative names into DNS names and IP addresses; index 0 holds the DNS
     * names and index 1 the IP addresses, each comma-joined.
     */
    public static String[] getIpDnsEntries(List<String> subjectAltNames) {
        List<String> dnsNames = new ArrayList<>();
        List<String> ipAddresses = new ArrayList<>();
        for (String name : subjectAltNames) {
            String entry = name.trim();
            if (InetAddresses.isInetAddress(entry)) {
                ipAddresses.add(entry);
            } else {
                dnsNames.add(entry);
            }
        }
        return new String[] {String.join(",", dnsNames), String.join(",", ipAddresses)};
    }

    /**
     * The domain vsphere.local gives dc=vsphere,dc=local.
     */
    public static String getDomainDN() {
        String domainName = new VmAfClient("localhost").getDomainName();
        return "dc=" + String.join(",dc=", domainName.split("\\."));
    }

    /**
     * Every node type but a management node (one without the directory) holds the
     * infrastructure services. The type is read from the deployment.node.type setting.
     */
    public static boolean isInfraNode() {
        return !MANAGEMENT_NODE.equals(System.getProperty(NODE_TYPE_PROPERTY, "embedded"));
    }
}
