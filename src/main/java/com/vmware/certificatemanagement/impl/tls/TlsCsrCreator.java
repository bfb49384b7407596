/*
 * Builds a certificate signing request from the spec's subject fields and keeps the generated
 * private key in VECS for a later certificate replacement. Input is resolved first: a missing key
 * size defaults to 2048, a missing common name defaults to the local PNID, and the PNID and any
 * subject alt names supply the SAN hostnames and IP addresses. The key size is then range-checked.
 * VMCA creates the key and the CSR, then signs a short-lived certificate over that CSR, and the
 * certificate and key are stored under MACHINE_SSL_CERT / __MACHINE_CSR. A failure telemetry event
 * is pushed before each throw, and a success event is pushed just before the CSR is returned.
 */
package com.vmware.certificatemanagement.impl.tls;

import com.google.common.net.InetAddresses;
import com.google.common.net.InternetDomainName;
import com.vmware.af.VmAfClient;
import com.vmware.certificate.VMCAAdapter2;
import com.vmware.certificate.VMCAServerContext;
import com.vmware.certificatemanagement.impl.telemetry.TelemetryData;
import com.vmware.certificatemanagement.impl.utils.Helper;
import com.vmware.certificatemanagement.impl.utils.cert.VmcaUtil;
import com.vmware.certificatemanagement.impl.utils.filesystem.TimeUtility;
import com.vmware.certificatemanagement.impl.utils.vecs.VecsUtil;
import com.vmware.vcenter.certificate_management.vcenter.TlsCsrTypes;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TlsCsrCreator {
    private final Logger _log = LoggerFactory.getLogger(TlsCsrCreator.class);
    private static final String API_FAIL_STATUS = "FAILURE";
    private static final String API_PASS_STATUS = "SUCCESS";
    private static final String CREATE_CSR_API = "create";
    private static final String CREATE_CSR_API_DESC = "Generating a new certifcate signing request.";

    /**
     * Subject fields other than the common name are passed through as given. The returned Info
     * carries only the CSR text, and the private key is not returned.
     */
    public TlsCsrTypes.Info generateCSR(TlsCsrTypes.Spec spec)
            throws Exception {
        _log.info("Generating a new certifcate signing request for user provided input specifications");
        String apiStartTime = TimeUtility.getCurrentDateTime();
        long key_size = 0;
        String cName = "";
        String hostnames = "";
        String ipAddress = "";
        String organization = spec.getOrganization();
        String orgUnit = spec.getOrganizationUnit();
        String locality = spec.getLocality();
        String state = spec.getStateOrProvince();
        String country = spec.getCountry();
        String email = spec.getEmailAddress();
        try {
            // The PNID is read inside the parsing block, so a failure to reach the local service
            // is reported by the catch below as an input parsing failure.
            String pnid = new VmAfClient("localhost").getPNID();
            if (spec.getKeySize() == null) {
                key_size = 2048L;
            } else {
                key_size = spec.getKeySize();
            }
            if (spec.getCommonName() == null) {
                cName = pnid;
            } else {
                cName = spec.getCommonName();
            }

            // figure out the hostname or IP address to be used in SAN field
            if (InetAddresses.isInetAddress(pnid)) {
                    ipAddress = pnid;
            } else if (InternetDomainName.isValid(pnid)) {
                    hostnames = pnid;
            }

            if (spec.getSubjectAltName() != null) {
                // Helper splits the alt names so that index 0 is appended to the hostnames and
                // index 1 to the IP addresses, each after a comma.
                String[] subjectAltNames = Helper.getIpDnsEntries(spec.getSubjectAltName());
                hostnames = hostnames + "," + subjectAltNames[0];
                ipAddress = ipAddress + "," + subjectAltNames[1];
            }
            if (hostnames.isEmpty() && ipAddress.isEmpty()) {
                _log.error("hostname and ipaddress not set, pnid = " + pnid);
                throw new Exception("Invalid PNID");
            }
        } catch (Exception e) {
            TelemetryData.pushTelemetryDatatoVAC(CREATE_CSR_API, CREATE_CSR_API_DESC, apiStartTime, API_FAIL_STATUS);
            // Every failure in this block, including the Invalid PNID one, is rethrown as a plain
            // Exception. Its message is this prefix followed directly by the original message, and
            // the original exception is not attached as the cause.
            throw new Exception("Failed to parse input arguments" + e.getMessage());
        }
        _log.info("Input Spec - ");
        _log.info("key size: " + key_size);
        _log.info("Common Name: " + cName);
        _log.info("Organization: " + organization);
        _log.info("Organization Unit Name: " + orgUnit);
        _log.info("Email: " + email);
        _log.info("Locality: " + locality);
        _log.info("State: " + state);
        _log.info("Country: " + country);
        _log.info("Hostnames: " + hostnames);
        _log.info("IP Address: " + ipAddress);
        String privKey;

        // The lower bound is checked on the int copy and the upper bound on the long value. For
        // example, 4096 passes, while 1024 and 32768 are rejected with failure telemetry.
        int keyLength = (int) key_size;

        if (keyLength < 2048 || key_size > 16384L) {
            _log.error("Supported Key length ranges from 2048 bits to 16384 bits. User Provided Key length is "
                    + keyLength);
            TelemetryData.pushTelemetryDatatoVAC(CREATE_CSR_API, CREATE_CSR_API_DESC, apiStartTime, API_FAIL_STATUS);
            throw new Exception("Key length is not valid");
        } else {
            _log.info("User provided key size: " + keyLength);
        }
        String csr;
        try {
            privKey = VMCAAdapter2.GetPrivateKey(keyLength);
            _log.info("Successfully generated private key");
            csr = VMCAAdapter2.GetCertificateRequest(privKey, cName, null,
                    organization, orgUnit,
                    locality, state, country, hostnames, null, email, ipAddress,
                    7);
            _log.info("Successfully generated certificate signing request");

            VMCAServerContext context = VmcaUtil.getVMCAServerContext();
                
            // The validity window is counted in seconds since the epoch. It opens now and closes
            // six seconds later, so a start of 1000000 gives an end of 1000006.
            Date notBefore = new Date();
            long timebefore = (notBefore.getTime() / 1000);
            long timeafter = timebefore + 6L;

            String certificate = VMCAAdapter2.VMCAGetSignedCertificateFromCSR
                    (context, csr, timebefore, timeafter);

            // Storing the signed certificate together with the key places the key in the same
            // MACHINE_SSL_CERT / __MACHINE_CSR entry that TlsReplace reads when no key is supplied
            // and deletes after a successful replacement.
            VecsUtil.convertTypesAndSetEntryToVecs("VKS", "MACHINE_SSL_CERT", "__MACHINE_CSR",
                    certificate, privKey);
            _log.info("Successfully stored the private key to VECS store MACHINE_SSL_CERT, alias __MACHINE_CSR");
        } catch (Exception e) {
            TelemetryData.pushTelemetryDatatoVAC(CREATE_CSR_API, CREATE_CSR_API_DESC, apiStartTime, API_FAIL_STATUS);
            throw e;
        }
        _log.info("CSR generation API executed successfully");
        TlsCsrTypes.Info result = new TlsCsrTypes.Info();
        result.setCsr(csr);
        TelemetryData.pushTelemetryDatatoVAC(CREATE_CSR_API, CREATE_CSR_API_DESC, apiStartTime, API_PASS_STATUS);
        return result;
    }
}
