/*
 * Stand-in for the SOAP client's HTTP settings; the stand-in client reads the directory and does not
 * use HTTP, so the trust store is only kept.
 */
package com.vmware.vim.vmomi.client.http;

import java.security.KeyStore;

public class HttpClientConfiguration {
    private final HttpConfiguration httpConfiguration = new HttpConfiguration();

    public HttpConfiguration getHttpConfiguration() {
        return httpConfiguration;
    }

    public static class Factory {
        public static HttpClientConfiguration newInstance() {
            return new HttpClientConfiguration();
        }
    }

    public static class HttpConfiguration {
        private KeyStore trustStore;

        public void setTrustStore(KeyStore trustStore) {
            this.trustStore = trustStore;
        }
    }
}
