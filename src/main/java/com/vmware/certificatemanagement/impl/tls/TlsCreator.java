package com.vmware.certificatemanagement.impl.tls;

import com.vmware.certificatemanagement.impl.telemetry.TelemetryData;
import com.vmware.certificatemanagement.impl.utils.cert.CertUtil;
import com.vmware.certificatemanagement.impl.utils.filesystem.TimeUtility;
import com.vmware.certificatemanagement.impl.utils.sso.LookupServiceUtil;
import com.vmware.certificatemanagement.impl.utils.vecs.VecsUtil;
import com.vmware.vcenter.certificate_management.vcenter.TlsTypes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replaces the Machine SSL certificate with one generated from the spec, and records SUCCESS or
 * FAILURE telemetry for each call.
 */
public class TlsCreator {
    private final Logger _log = LoggerFactory.getLogger(TlsCreator.class);
    private static final String API_FAIL_STATUS = "FAILURE";
    private static final String API_PASS_STATUS = "SUCCESS";
    private static final String REPLACE_VMCA_SIGNED_API = "replaceVmcaSigned";
    private static final String REPLACE_VMCA_SIGNED_API_DESC =
            "Replace Machine SSL Certificate with VMCA signed certificate.";

    /**
    * The replaceMachineSSLwithVMCAcert API helps replacing the Machine SSL Certificate of the
    * Appliance with a VMCA signed certificate.
    * @param spec
    * @throws Exception
    */
    public void replaceMachineSSLwithVMCAcert(
            TlsTypes.ReplaceSpec spec) throws Exception {
        // Taken before validation so that the FAILURE record also covers calls rejected by
        // validateInput.
        String apiStartTime = TimeUtility.getCurrentDateTime();
        boolean vecsTouched = false;
        try {
            this.validateInput(spec);

            // Index 0 holds the certificate and index 1 its private key.
            String[] result = CertUtil.genCertificate(spec);

            String certificate = result[0];
            String privateKey = result[1];

            //Backup and Update in VECS
            vecsTouched = true;
            VecsUtil.backupAndUpdateTlsInVecs(certificate, privateKey);

            //Delete the _MACHINE_CSR
            VecsUtil.deleteEntryFromVecs("VKS", "MACHINE_SSL_CERT", "__MACHINE_CSR");

            //Update LS endpoints
            LookupServiceUtil.updateLSEndpoints(certificate);
        } catch (Exception ex) {
            _log.error("replaceMachineSSLwithVMCAcert :: Update failed. Caught exception" + ex.getMessage());
            // Runs only once the backup and update has begun, so a failure before VECS was
            // touched leaves the current certificate. The original exception is rethrown after
            // telemetry.
            if (vecsTouched) {
                VecsUtil.rollbackMachineSSLCert();
            }
            TelemetryData.pushTelemetryDatatoVAC(REPLACE_VMCA_SIGNED_API, REPLACE_VMCA_SIGNED_API_DESC, apiStartTime,API_FAIL_STATUS);
            throw ex;
        }
        TelemetryData.pushTelemetryDatatoVAC(REPLACE_VMCA_SIGNED_API, REPLACE_VMCA_SIGNED_API_DESC, apiStartTime,API_PASS_STATUS);
    }

    /**
    * The validateInput validates the input payload for replaceMachineSSLwithVMCAcert API.
    * @param spec
    * @throws IllegalArgumentException
    * @throws Exception
    */
    private void validateInput(TlsTypes.ReplaceSpec spec) throws IllegalArgumentException, Exception {

        _log.info("Validating the input.");

        // Checking null parameters
        if ((spec.getOrganization() == null)
                || (spec.getOrganizationUnit() == null)
                || (spec.getLocality() == null)
                || (spec.getStateOrProvince() == null)
                || (spec.getCountry() == null)
                || (spec.getEmailAddress() == null)) {
            _log.error("Mandatory field can not be empty");
            throw new IllegalArgumentException("Mandatory field can not be empty");
        }
        // Add country length validation if country field is not null
        if (spec.getCountry().length() != 2) {
            _log.error("Country length is not valid." +
                "Provide two character country code.");
            throw new IllegalArgumentException("Country length is not valid." +
                "Provide two character country code.");
        }

        // Key size is optional. A given value must lie in 2048..16384 inclusive, so 1024 and 32768
        // are both rejected.
        if ((spec.getKeySize() != null)
        && (spec.getKeySize() < 2048L
        || spec.getKeySize() > 16384L)) {
            _log.error("Supported Key length ranges from 2048 bits to 16384 bits");
            throw new IllegalArgumentException("Key length is not valid");
        }
        _log.info("Successfully validated Input spec");
    }
}
