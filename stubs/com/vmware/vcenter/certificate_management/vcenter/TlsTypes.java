/*
 * Stand-in for the API binding types of the TLS operations: plain data classes with the members
 * that the code and the example call.
 */
package com.vmware.vcenter.certificate_management.vcenter;

public class TlsTypes {

    /** The subject fields of a certificate generated and signed by the appliance CA. */
    public static class ReplaceSpec {
        private Long keySize;
        private String organization;
        private String organizationUnit;
        private String locality;
        private String stateOrProvince;
        private String country;
        private String emailAddress;

        public Long getKeySize() {
            return keySize;
        }

        public void setKeySize(Long keySize) {
            this.keySize = keySize;
        }

        public String getOrganization() {
            return organization;
        }

        public void setOrganization(String organization) {
            this.organization = organization;
        }

        public String getOrganizationUnit() {
            return organizationUnit;
        }

        public void setOrganizationUnit(String organizationUnit) {
            this.organizationUnit = organizationUnit;
        }

        public String getLocality() {
            return locality;
        }

        public void setLocality(String locality) {
            this.locality = locality;
        }

        public String getStateOrProvince() {
            return stateOrProvince;
        }

        public void setStateOrProvince(String stateOrProvince) {
            this.stateOrProvince = stateOrProvince;
        }

        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public String getEmailAddress() {
            return emailAddress;
        }

        public void setEmailAddress(String emailAddress) {
            this.emailAddress = emailAddress;
        }
    }

    /** A custom certificate (PEM), its optional private key (PEM) and optional root chain (PEM). */
    public static class Spec {
        private String cert;
        private char[] key;
        private String rootCert;

        public String getCert() {
            return cert;
        }

        public void setCert(String cert) {
            this.cert = cert;
        }

        public char[] getKey() {
            return key;
        }

        public void setKey(char[] key) {
            this.key = key;
        }

        public String getRootCert() {
            return rootCert;
        }

        public void setRootCert(String rootCert) {
            this.rootCert = rootCert;
        }
    }
}
