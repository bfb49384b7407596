/*
 * Replaces the machine SSL certificate with a caller-supplied certificate, optional root chain and
 * optional private key, running every check before VECS is written. The last certificate of the
 * root input is cut from the combined chain. The key comes from the spec, or else from the
 * __MACHINE_CSR entry left by CSR generation. The chain is then parsed, and the call stops if the
 * store comparison matches the new certificate. Next come the validity dates, a key-to-certificate
 * modulus match and a PKIX path to a self-signed root. Only then is VECS backed up and updated.
 * postTlsReplace then updates lookup service endpoints, rolling VECS back if that fails, and
 * finally deletes the CSR entry. Telemetry records the outcome of the whole call.
 */
package com.vmware.certificatemanagement.impl.tls;

import com.vmware.certificatemanagement.impl.exceptions.AlreadyExistsException;
import com.vmware.certificatemanagement.impl.exceptions.NotFoundException;
import com.vmware.certificatemanagement.impl.telemetry.TelemetryData;
import com.vmware.certificatemanagement.impl.trustedroots.TrustedRootsChainCreator;
import com.vmware.certificatemanagement.impl.utils.cert.CertUtil;
import com.vmware.certificatemanagement.impl.utils.filesystem.TimeUtility;
import com.vmware.certificatemanagement.impl.utils.sso.LookupServiceUtil;
import com.vmware.certificatemanagement.impl.utils.vecs.VecsUtil;
import com.vmware.vcenter.certificate_management.vcenter.TlsTypes;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TlsReplace {
    private final Logger _log = LoggerFactory.getLogger(TlsReplace.class);
    private static final String API_FAIL_STATUS = "FAILURE";
    private static final String API_PASS_STATUS = "SUCCESS";
    private static final String SET_API = "set";
    private static final String SET_API_DESC = "Replace Machine SSL certificate with new or custom certifiate.";

    /**
    * The replaceMachineCert API helps replacing the Machine SSL Certificate of the
    * Appliance with the user provided certificate,key and root certificate chain.
    * @param spec
    * @throws NotFoundException
    * @throws AlreadyExistsException
    * @throws Exception
    */
    public void replaceMachineCert(
            TlsTypes.Spec spec) throws Exception, NotFoundException, AlreadyExistsException {
        _log.info("Entering replace method to replace the TLS/SSL certificate ..");
        String inputX509Cert = null, inputSSLAndIntermediateCerts = null;
        Key newKey = null;
        X509Certificate[] x509CertArray = null;
        String apiStartTime = TimeUtility.getCurrentDateTime();
        try {
            String inputRootCert = spec.getRootCert();
            inputX509Cert = spec.getCert();
            // The combined string is built before any check on the root and is used only when a
            // root is given.
            String inputSSLAndRootCerts = inputX509Cert + "\n" + inputRootCert;
            if (inputX509Cert.isEmpty()) {
                throw new Exception("Machine SSL cert is not set");
            }
            _log.info("Input MACHINE_SSL certificate : " + inputX509Cert);
            // if a root cert is set, drop it from the combined chain so only SSL and intermediate certs remain
            if (inputRootCert == null || inputRootCert.isEmpty()) {
                // With no root, the chain to store is just the certificate input as given.
                inputSSLAndIntermediateCerts = inputX509Cert;
            } else {
                _log.info("Adding intermediate certificates to MACHINE_SSL certificate.");
                inputSSLAndIntermediateCerts = inputSSLAndRootCerts.substring(0,
                inputSSLAndRootCerts.lastIndexOf(CertUtil.CERT_PREFIX));
                _log.info("Input inputSSLAndIntermediateCerts certificate : " + inputSSLAndIntermediateCerts);
            }

            //get the private key
            newKey = getPrivateKey(spec);

            //Use Cert Factory to construct cert array
            x509CertArray = getCertArray(inputSSLAndIntermediateCerts);
            // The first parsed certificate is the one checked below, while the whole array is what
            // gets written to VECS.
            X509Certificate inputCertificate = x509CertArray[0];

            // Compare with the new Certificate and the existing one
            if (CertUtil.compareWithTlsStoreCert(inputCertificate)) {
                throw new AlreadyExistsException("Certificate already exists");
            }

            // Validity is judged against the current time, before the key and chain checks.
            validateCertExpiry(inputCertificate);

            //validate TLS with Priv Key
            validateTLSwithPrivKey(newKey, inputCertificate); 

            //validate TLS with Root
            validateTLSwithRoot(inputCertificate, inputRootCert); 

            //Backup and update MACHINE_SSL in VECS
            VecsUtil.backupAndUpdateTlsInVecs(x509CertArray, newKey); 

            // Runs only after VECS has been updated, which is why it owns the rollback. Any
            // exception thrown earlier in this block leaves VECS unwritten.
            postTlsReplace(newKey, inputSSLAndIntermediateCerts, inputX509Cert);
        } catch (Exception ex) {
            _log.error("TLS Certificate replacement failed : " + ex.getMessage());
            TelemetryData.pushTelemetryDatatoVAC(SET_API, SET_API_DESC, apiStartTime, API_FAIL_STATUS);
            // The exception is rethrown as is after failure telemetry, so NotFoundException and
            // AlreadyExistsException keep their types for the caller.
            throw ex;
        }
        _log.info("TLS Certificate replaced successfully");   
        TelemetryData.pushTelemetryDatatoVAC(SET_API, SET_API_DESC, apiStartTime,API_PASS_STATUS);
    }

    /**
     * A non-blank key in the spec is used, trimmed before conversion. Otherwise the key must
     * already exist in MACHINE_SSL_CERT under __MACHINE_CSR, as stored by CSR generation, or
     * NotFoundException is thrown.
     */
    private Key getPrivateKey (TlsTypes.Spec spec) throws Exception {
        String inputX509Key = null;
        Key newKey = null;

        if (spec.getKey() != null && !StringUtils.isBlank((String.valueOf(spec.getKey())))) {
            inputX509Key = (String.valueOf(spec.getKey()));
            newKey = CertUtil.convertToPrivateKey(inputX509Key.trim());
        } else {
            boolean bCheck = VecsUtil.isKeyExists("VKS2", "MACHINE_SSL_CERT", "__MACHINE_CSR");
            if (!bCheck) {
                _log.error("Private Key not found in VECS store MACHINE_SSL_CERT, alias __MACHINE_CSR");
                throw new NotFoundException("Private Key not found in VECS store");
            }
            newKey = VecsUtil.getKeyFromVecs("VKS2", "MACHINE_SSL_CERT", "__MACHINE_CSR");
        }
        return newKey;
    }

    private X509Certificate[] getCertArray(String inputSSLAndIntermediateCerts)
                                           throws CertificateException, UnsupportedEncodingException, Exception {
        try {
            Collection<X509Certificate> c = CertUtil.convertCertStringToX509CertCollection(inputSSLAndIntermediateCerts);
            // Certificates are copied in the collection's iteration order, so index 0 is whichever
            // certificate the parser returned first.
            final X509Certificate x509CertArray[] = new X509Certificate[c.size()];
            int count = 0;
            for (Iterator<X509Certificate> i = c.iterator(); i.hasNext();) {
                x509CertArray[count] = i.next();
                count++;
            }
            // Validation check for the cert string
            CertUtil.checkInputCertificate(x509CertArray[0]);
            return x509CertArray;
        } catch(UnsupportedEncodingException uee) {
            throw new Exception("Unsupported Encoding Exception. Caught exception" +uee.getMessage());
        }catch (CertificateException ce) {
            throw new Exception("Certificate Exception. Caught exception" + ce.getMessage());
        }
    }

    private void validateCertExpiry(X509Certificate inputCertificate) throws Exception {
        try {
             // An expired certificate and a not-yet-valid certificate produce distinct messages.
             inputCertificate.checkValidity();
        } catch (CertificateExpiredException cee) {
            throw new Exception("Certificate expired exception. Caught exception" +cee.getMessage());
        } catch (CertificateNotYetValidException cnyve) {
            throw new Exception("Certificate not yet valid exception. Caught exception" +cnyve.getMessage()); 
        }
    }

    private void validateTLSwithPrivKey(Key inputKey, X509Certificate certificate) throws Exception {
        try {
            _log.info("Validating the private key with the provided certificate");
            // An RSA private key and its certificate's public key share the modulus, so equal
            // moduli mean the key belongs to the certificate. A non-RSA certificate or key raises
            // ClassCastException here, which the catch below logs and rethrows.
            RSAPublicKey publicKey = (RSAPublicKey) certificate.getPublicKey();
            boolean check = ((RSAKey) inputKey).getModulus().equals( publicKey.getModulus() );
            if (!check) {
                _log.error("The provided MACHINE_SSL certificate and provided private key are not valid." +
                           " Please provide the correct key");
                throw new Exception("The provided MACHINE_SSL certificate and provided private key are not valid.");
            }
            _log.info("The provided MACHINE_SSL certificate and provided key are valid");
        }
        catch (Exception e) {
            _log.error("Validation of the provided private key and MACHINE_SSL certificate has failed. Caught exception" 
            + e.getMessage());
            throw e;
        }
    }

    /**
     * Succeeds only if a PKIX path leads from the certificate to a self-signed certificate in the
     * chosen source: either the VECS trusted root store or the given root input.
     */
    private void validateTLSwithRoot(X509Certificate cert, String inputRootCert) throws Exception {
        try {
            // A null or empty root selects the trusted roots already in VECS.
            if (StringUtils.isEmpty(inputRootCert)) {
                _log.info("Checking if the root certificate for the provided MACHINE_SSL certificate is already present in VECS store ... ");
                List<X509Certificate> listOfAvailableRootCerts = VecsUtil.getCertsFromTrustedRootStore();
                verifyInputCertificate(cert, listOfAvailableRootCerts);
                _log.info("Root certificate is present for the given MACHINE_SSL certificate in VECS store.");
            } else {
                   _log.info("Validating if the MACHINE_SSL Certificate is signed by the given root certificate ...");

                   List<X509Certificate> certChain = CertUtil.listOfCertChain(inputRootCert);
                   verifyInputCertificate(cert, certChain);
                   _log.info("The provided MACHINE_SSL certificate is valid and is signed by the provided root certificate");
                   // The given root is added to the trusted roots only after its chain has
                   // verified, so a chain that fails verification is not stored.
                   TrustedRootsChainCreator tc = new TrustedRootsChainCreator();
                   tc.addRootCert(inputRootCert);
            }
        } catch (Exception ex) {
                   // Errors are classified by the exception's class name. Anything not matched is
                   // logged and rethrown unchanged.
                   if (ex.toString().contains("InvalidAlgorithmParameterException")) {
                       // PKIXBuilderParameters rejects an empty anchor set with
                       // InvalidAlgorithmParameterException, so this case means no self-signed
                       // certificate was among the candidates.
                       _log.error("The root certificate is not present.");
                       throw new Exception("Caught exception : The root certificate is not present.");
                   }
                   // CertPathBuilderException means no path to any anchor could be assembled from
                   // the candidates, for example when an intermediate between the certificate and
                   // the root is absent.
                   if (ex.toString().contains("CertPathBuilderException")) {
                       _log.error("The issuer certificate or any of the intermediate certificate is not present.");
                       throw new Exception("Caught exception : The issuer certificate or any of the intermediate certificate is not present.");
                   } else {
                       _log.error("Caught exception while validating the root certificate for the provided MACHINE_SSL certificate  : "
                      + ex.getMessage());
                      throw ex;
                   }
        }
    }

    private PKIXCertPathBuilderResult verifyInputCertificate(X509Certificate cert, List<X509Certificate> additionalCerts)
                                                              throws Exception {
        try {
            List<X509Certificate> trustedRootCerts = new ArrayList<>();
            List<X509Certificate> intermediateCerts = new ArrayList<>();

            for (X509Certificate additionalCert : additionalCerts) {
                if (CertUtil.isSelfSigned(additionalCert)) {
                    trustedRootCerts.add(additionalCert);
                } else {
                    intermediateCerts.add(additionalCert);
                }
            }

            return verifyCertificate(cert, trustedRootCerts, intermediateCerts);
        } catch (Exception ex) {
            _log.error("Error verifying the certificate: " + ex.getMessage());
            throw ex;
        }
    }

    private PKIXCertPathBuilderResult verifyCertificate(X509Certificate cert,List<X509Certificate>
                                                        trustedRootCerts,List<X509Certificate> intermediateCerts)
            throws Exception {

        // The selector pins the target of the path to exactly this certificate.
        X509CertSelector selector = new X509CertSelector();
        selector.setCertificate(cert);

        Set<TrustAnchor> trustAnchors = new HashSet<>();
        for (X509Certificate trustedRootCert : trustedRootCerts) {
            trustAnchors.add(new TrustAnchor(trustedRootCert, null));
        }

        PKIXBuilderParameters pkixParams =
                new PKIXBuilderParameters(trustAnchors, selector);

        // Revocation is not checked, so no CRL or OCSP data is needed for the build.
        pkixParams.setRevocationEnabled(false);

        // The selector only describes the target, and the builder must find the certificate itself
        // in a CertStore. The list is the fresh one built in verifyInputCertificate, so adding to
        // it changes no list held by the caller.
        intermediateCerts.add(cert);
        CertStore intermediateCertStore = CertStore.getInstance("Collection",new CollectionCertStoreParameters(intermediateCerts));
        pkixParams.addCertStore(intermediateCertStore);

        CertPathBuilder builder = CertPathBuilder.getInstance("PKIX");

        // build throws CertPathBuilderException when no path from the target to an anchor exists.
        // Otherwise the result holds the path and the anchor used.
        return (PKIXCertPathBuilderResult) builder.build(pkixParams);
    }

    /**
     * A failure in key conversion or in the lookup service endpoint update rolls VECS back to the
     * backup taken before the update, and the exception is then rethrown.
     */
    private void postTlsReplace (Key newKey, String inputSSLAndIntermediateCerts, String inputX509Cert) throws Exception {
        try {
            CertUtil.convertKeyToString(newKey);
            LookupServiceUtil.updateLSEndpoints(inputX509Cert);
        } catch (Exception e) {
            _log.error("TlsReplace Exception : " + e.getMessage());
            VecsUtil.rollbackMachineSSLCert();
            throw e;
        }
        // The CSR entry is deleted only after the endpoints are updated, so a rolled-back
        // replacement still has its stored key for another attempt. A failure here does not roll
        // back, but the caller still reports the call as failed.
        try{
            VecsUtil.deleteEntryFromVecs("VKS", "MACHINE_SSL_CERT", "__MACHINE_CSR");
        }catch(Exception e){
            throw new Exception ("Delete Entry from VECS. Caught exception" + e.getMessage());
        }
    }
}
