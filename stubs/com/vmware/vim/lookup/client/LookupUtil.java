/*
 * Stand-in for the Lookup Service client helpers. The registrations are read from the directory
 * stand-in, under the site's ServiceRegistrations entry: one entry per service (vmwLKUPType) with
 * its endpoint entries below it (vmwLKUPURI, vmwLKUPEndpointType, vmwLKUPEndpointProtocol and
 * vmwLKUPEndpointAttribute values of the form key=value).
 */
package com.vmware.vim.lookup.client;

import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.vmware.certificatemanagement.impl.utils.sso.LookupServiceUtil;
import com.vmware.sso.ldap.connection.LdapConnectionFactory;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.lookup.client.constants.ServiceTypes;
import com.vmware.vim.lookup.client.tool.util.Version;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class LookupUtil {

    /**
     * The Lookup Service URI, HTTP configuration, host check and version are all ignored; the
     * client only wraps a directory connection built from the stub settings.
     */
    public static Client createVmomiClient(URI lookupServiceUri, HttpClientConfiguration config,
            boolean verifyHost, Version version) {
        return new Client(LdapConnectionFactory.buildLdapConnectionUsingVmAfClient());
    }

    public static ServiceRegistration.Filter typeFilter(ServiceTypes serviceType) {
        return new ServiceRegistration.Filter(serviceType.getType());
    }

    /**
     * name is ignored and the result is always a ServiceRegistration whose list searches the
     * directory, so any other type fails the cast with ClassCastException, unlike the lookup
     * client, which builds a remote stub of the requested type.
     */
    public static <T> T createStub(Client client, Class<T> type, String name) {
        ServiceRegistration registration = filter -> list(client.getConnection().getConnection(), filter);
        return type.cast(registration);
    }

    private static ServiceRegistration.Info[] list(LDAPConnection connection, ServiceRegistration.Filter filter)
            throws Exception {
        String registrationsDN = LookupServiceUtil.getServiceEndpointsDN();
        List<ServiceRegistration.Info> infos = new ArrayList<>();
        for (SearchResultEntry service : connection.search(registrationsDN, SearchScope.ONE,
                Filter.createEqualityFilter("vmwLKUPType", filter.getServiceType())).getSearchEntries()) {
            List<ServiceRegistration.Endpoint> endpoints = new ArrayList<>();
            for (SearchResultEntry entry : connection.search(service.getDN(), SearchScope.ONE,
                    Filter.createPresenceFilter("vmwLKUPURI")).getSearchEntries()) {
                endpoints.add(toEndpoint(entry));
            }
            ServiceRegistration.Info info = new ServiceRegistration.Info();
            info.setServiceEndpoints(endpoints.toArray(new ServiceRegistration.Endpoint[0]));
            infos.add(info);
        }
        return infos.toArray(new ServiceRegistration.Info[0]);
    }

    private static ServiceRegistration.Endpoint toEndpoint(SearchResultEntry entry) {
        ServiceRegistration.EndpointType type = new ServiceRegistration.EndpointType();
        type.setType(entry.getAttributeValue("vmwLKUPEndpointType"));
        type.setProtocol(entry.getAttributeValue("vmwLKUPEndpointProtocol"));
        List<ServiceRegistration.Attribute> attributes = new ArrayList<>();
        String[] values = entry.getAttributeValues("vmwLKUPEndpointAttribute");
        for (String value : values == null ? new String[0] : values) {
            String[] keyValue = value.split("=", 2);
            attributes.add(new ServiceRegistration.Attribute(keyValue[0], keyValue.length > 1 ? keyValue[1] : ""));
        }
        ServiceRegistration.Endpoint endpoint = new ServiceRegistration.Endpoint();
        endpoint.setUrl(URI.create(entry.getAttributeValue("vmwLKUPURI")));
        endpoint.setEndpointType(type);
        endpoint.setEndpointAttributes(attributes.toArray(new ServiceRegistration.Attribute[0]));
        return endpoint;
    }
}
