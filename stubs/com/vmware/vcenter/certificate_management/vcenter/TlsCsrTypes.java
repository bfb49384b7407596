/*
 * Stand-in for the API binding types of the CSR operation: plain data classes with the members
 * that the code and the example call.
 */
package com.vmware.vcenter.certificate_management.vcenter;

import java.util.List;

public class TlsCsrTypes {

    /** The subject fields of ReplaceSpec, with an optional common name and alternative names. */
    public static class Spec extends TlsTypes.ReplaceSpec {
        private String commonName;
        private List<String> subjectAltName;

        public String getCommonName() {
            return commonName;
        }

        public void setCommonName(String commonName) {
            this.commonName = commonName;
        }

        public List<String> getSubjectAltName() {
            return subjectAltName;
        }

        public void setSubjectAltName(List<String> subjectAltName) {
            this.subjectAltName = subjectAltName;
        }
    }

    public static class Info {
        private String csr;

        public String getCsr() {
            return csr;
        }

        public void setCsr(String csr) {
            this.csr = csr;
        }
    }
}
