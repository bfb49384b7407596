/*
 * Stand-in for the Lookup Service's registration API and its data types.
 */
package com.vmware.vim.binding.lookup;

import java.net.URI;

public interface ServiceRegistration {

    /** The registrations that match the filter. */
    Info[] list(Filter filter) throws Exception;

    class Filter {
        private final String serviceType;

        public Filter(String serviceType) {
            this.serviceType = serviceType;
        }

        public String getServiceType() {
            return serviceType;
        }
    }

    class Info {
        private Endpoint[] serviceEndpoints;

        public Endpoint[] getServiceEndpoints() {
            return serviceEndpoints;
        }

        public void setServiceEndpoints(Endpoint[] serviceEndpoints) {
            this.serviceEndpoints = serviceEndpoints;
        }
    }

    class Endpoint {
        private URI url;
        private EndpointType endpointType;
        private Attribute[] endpointAttributes;

        public URI getUrl() {
            return url;
        }

        public void setUrl(URI url) {
            this.url = url;
        }

        public EndpointType getEndpointType() {
            return endpointType;
        }

        public void setEndpointType(EndpointType endpointType) {
            this.endpointType = endpointType;
        }

        public Attribute[] getEndpointAttributes() {
            return endpointAttributes;
        }

        public void setEndpointAttributes(Attribute[] endpointAttributes) {
            this.endpointAttributes = endpointAttributes;
        }
    }

    class EndpointType {
        private String protocol;
        private String type;

        public String getProtocol() {
            return protocol;
        }

        public void setProtocol(String protocol) {
            this.protocol = protocol;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    class Attribute {
        private final String key;
        private final String value;

        public Attribute(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }
}
