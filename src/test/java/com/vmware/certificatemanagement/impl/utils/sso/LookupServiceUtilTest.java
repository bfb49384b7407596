/*
 * Checks how LookupServiceUtil turns the registrations held in StandInTest's directory into
 * endpoints: the SSO admin and STS URLs, the inventory endpoint off infrastructure nodes, and the
 * switch to an endpoint's local URL.
 */
package com.vmware.certificatemanagement.impl.utils.sso;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vmware.certificatemanagement.impl.StandInTest;
import com.vmware.vim.binding.lookup.ServiceRegistration;

import java.net.URI;

import org.junit.jupiter.api.Test;

class LookupServiceUtilTest extends StandInTest {
    @Test
    void ssoAdminAndStsEndpointsComeFromTheSsoRegistration() throws Exception {
        // Index 0 is expected to be the SSO admin endpoint and index 1 the STS endpoint.
        ServiceRegistration.Endpoint[] endpoints = LookupServiceUtil.getSsoAndStsEndPoint();

        assertEquals(URI.create("https://vc1.vsphere.local/sso-adminserver/sdk/vsphere.local"), endpoints[0].getUrl());
        assertEquals(URI.create("https://vc1.vsphere.local/sts/STSService/vsphere.local"), endpoints[1].getUrl());
    }

    @Test
    void inventoryEndpointUsesLocalUrlOffInfrastructureNodes() throws Exception {
        // The node type is a JVM-wide system property, so finally clears it even when an assertion
        // fails, which keeps it out of other tests.
        System.setProperty("deployment.node.type", "management");
        try {
            ServiceRegistration.Endpoint endpoint = LookupServiceUtil.getISEndpoint();

            assertEquals(URI.create("http://localhost:10080/invsvc"), endpoint.getUrl());
            assertEquals("com.vmware.cis.inventory", endpoint.getEndpointType().getType());
        } finally {
            System.clearProperty("deployment.node.type");
        }
    }

    @Test
    void localUrlSwitchesHttpsJsonProtocolToHttp() {
        ServiceRegistration.EndpointType type = new ServiceRegistration.EndpointType();
        type.setType("api");
        type.setProtocol("vapi.json.https");
        ServiceRegistration.Endpoint endpoint = new ServiceRegistration.Endpoint();
        endpoint.setUrl(URI.create("https://vc1.vsphere.local/api"));
        endpoint.setEndpointType(type);
        endpoint.setEndpointAttributes(new ServiceRegistration.Attribute[] {
            new ServiceRegistration.Attribute("cis.common.ep.localurl", "http://localhost:12346/api")});

        // The endpoint is changed in place: the URL becomes the cis.common.ep.localurl value,
        // vapi.json.https becomes vapi.json.http, and the type string stays as it was.
        LookupServiceUtil.applyLocalUrl(endpoint);

        assertEquals(URI.create("http://localhost:12346/api"), endpoint.getUrl());
        assertEquals("vapi.json.http", type.getProtocol());
        assertEquals("api", type.getType());
    }
}
