/*
 * Keeps the local node's lookup-service registrations in step with a new certificate, and fetches
 * service endpoints from the lookup service. updateLSEndpoints reads the service-registration
 * subtree for this site from LDAP, keeps entries whose URI contains the node's PNID, and writes
 * the certificate as a PEM body or DER anchor, depending on the entry kind. The endpoint getters
 * build a VMOMI client trusted by the TRUSTED_ROOTS store, list registrations matching a
 * service-type filter, take the first registration's endpoints and narrow them by type and
 * protocol. getServiceInfos shuts the client down once listing ends, so each public getter creates
 * its own client.
 */
package com.vmware.certificatemanagement.impl.utils.sso;

import com.vmware.af.VmAfClient;
import com.vmware.certificatemanagement.impl.exceptions.NotFoundException;
import com.vmware.certificatemanagement.impl.utils.Helper;
import com.vmware.certificatemanagement.impl.utils.cert.CertUtil;
import com.vmware.certificatemanagement.impl.utils.filesystem.TimeUtility;
import com.vmware.certificatemanagement.impl.utils.ldap.LdapHandler;
import com.vmware.certificatemanagement.impl.utils.vecs.VecsUtil;
import com.vmware.sso.ldap.LdapEntry;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.lookup.client.LookupUtil;
import com.vmware.vim.lookup.client.constants.EndpointTypes;
import com.vmware.vim.lookup.client.constants.ServiceTypes;
import com.vmware.vim.lookup.client.tool.util.Version;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;

import java.net.URI;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LookupServiceUtil {
    private static final Logger _log = LoggerFactory.getLogger(LookupServiceUtil.class);
    private static final Log _eventlog = LogFactory.getLog("SyncProvider.AuditLog");
    private static final String HTTPS = "https";
    /**
     * Holds the result of the most recent updateLSEndpoints search; it is static, so it is shared
     * by every caller of this class.
     */
    private static List<LdapEntry> entries;

    // cert is PEM encoded
    public static void updateLSEndpoints(String cert) throws Exception {

        String serviceEndpointsDN = getServiceEndpointsDN();

        VmAfClient vmAfClient = new VmAfClient("localhost");
        // The PNID names this node; only entries whose URI contains it are changed, so other
        // nodes' registrations stay untouched.
        String pnid = vmAfClient.getPNID();

        X509Certificate x509Cert = CertUtil.convertPemtoX509(cert);
        String endpointCert = LookupServiceUtil.stripPrefixAndSuffix(cert);
        List<String> srvDN = null;
        try (LdapHandler ldapHandler = new LdapHandler()) {
            entries = ldapHandler.getLdapEntries(serviceEndpointsDN);
            // An empty subtree is reported as NotFoundException before any write is tried.
            if (entries == null || entries.size() == 0) {
                throw new NotFoundException("Found no entries");
            }
            List<String> serviceEndpointsDNList = getServiceEndpointsDNList(entries, pnid);
            List<String> legacySSOEndpointsDNList = getLegacySSOEndpointsDNList(entries, pnid);

            // Both updates use one connection; an entry can appear in both lists, since it can
            // have a PNID URI and a legacy anchor, and then it gets both attributes written.
            ldapHandler.updateCertToDN(serviceEndpointsDNList, endpointCert);
            ldapHandler.updateBinaryEncodedCertToDN(legacySSOEndpointsDNList, x509Cert);
        } catch (Exception e) {
            throw e;
        }

    }

    /**
     * Keeps the DNs of entries that have a cn and whose vmwLKUPURI contains the PNID, ignoring
     * case; a URI containing host-a matches PNID Host-A.
     */
    public static List<String> getServiceEndpointsDNList(List<LdapEntry> entries, String pnid) throws Exception {
        List<String> endpoints = new ArrayList<>();
        try(LdapHandler ldapHandler = new LdapHandler()) {
            for (LdapEntry entry : entries) {
                String id = LdapHandler.getIdFromLdapEntry(entry);
                if (id.isEmpty()) {
                    continue;
                } else {
                    String uri = LdapHandler.getURIFromLdapEntry(entry);
                    if (!uri.isEmpty() || !id.contains("Property")) {
                        if (uri.toLowerCase().contains(pnid.toLowerCase())) {
                            endpoints.add(entry.getDN());
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw e;
        }

        return endpoints;
    }

    /**
     * Collects the DNs of entries whose URI contains the PNID, ignoring case, and that also carry
     * vmwLKUPSslTrustAnchor; the cn is not checked here.
     */
    public static List<String> getLegacySSOEndpointsDNList(List<LdapEntry> entries, String pnid) throws Exception {
        List<String> legacySSOEndpoints = new ArrayList<>();
        try(LdapHandler ldapHandler = new LdapHandler()) {
            for (LdapEntry entry : entries) {
                String uri = LdapHandler.getURIFromLdapEntry(entry);
                if (!uri.isEmpty()) {
                    if (uri.toLowerCase().contains(pnid.toLowerCase())) {
                        if (LdapHandler.checkIfLegacySSoEndpoint(entry)) {
                            legacySSOEndpoints.add(entry.getDN());
                        }

                    }
                }
            }
        } catch (Exception e) {
            throw e;
        }

        return legacySSOEndpoints;
    }


    /**
     * Builds the registrations DN from the local site name and domain DN, for example
     * cn=ServiceRegistrations,cn=LookupService,cn=SiteA,cn=Sites,cn=Configuration,dc=corp,dc=test.
     */
    public static String getServiceEndpointsDN() {
        String domainDN = Helper.getDomainDN();
        VmAfClient vmAfClient = new VmAfClient("localhost");

        String siteName = vmAfClient.getSiteName();
        String serviceRegistrationsDN = "cn=ServiceRegistrations,cn=LookupService," + "cn=" + siteName + ",cn=Sites," +
                "cn=Configuration," + domainDN;

        return serviceRegistrationsDN;
    }


    /**
     * Returns the base64 body of the first PEM certificate in cert, with its lines joined and no
     * line breaks. Lines before the BEGIN marker are skipped and reading stops at the first END
     * marker, so a chain yields only its first certificate, and input without a BEGIN line gives
     * an empty string.
     */
    public static String stripPrefixAndSuffix(String cert) {
        // Strips prefix and suffix meaning -----BEGIN CERTIFICATE----- and
        // -----END CERTIFICATE-----
        String line = null;
        StringBuilder builder = new StringBuilder();
        Scanner scanner = new Scanner(cert);

        boolean isValidCert = false;
        while (scanner.hasNextLine()) {
            // every cert starts with
            // -----BEGIN CERTIFICATE-----
            line = scanner.nextLine();
            // The BEGIN line sets the flag but is not appended, because of the continue.
            if (!isValidCert) {
                if (line.startsWith("-----BEGIN CERTIFICATE-----")) {
                    isValidCert = true;
                }
                continue;
            }

            if (line.startsWith("-----END CERTIFICATE-----")) {
                //end of the valid cert, end the looop
                isValidCert = false;
                break;
            }

            builder.append(line);
        }
        scanner.close();

        return builder.toString();
    }

    /**
     * The lookup-service URL comes from the local VmAfClient, and HTTPS to it is checked against
     * the TRUSTED_ROOTS store loaded from VECS.
     */
    private static Client getLookupVmomiClient() throws Exception {
        VmAfClient vmAfClient = new VmAfClient("localhost");
        String lsURL = vmAfClient.getLSLocation();
        URI lsUri = new URI(lsURL);
        KeyStore trustedStore = VecsUtil.loadKeyStore("TRUSTED_ROOTS");
        HttpClientConfiguration config = HttpClientConfiguration.Factory.newInstance();
        config.getHttpConfiguration().setTrustStore(trustedStore);
        return LookupUtil.createVmomiClient(
                lsUri,
                config,
                true,
                Version.Version2_0);
    }

    /**
     * The client is shut down in finally whether or not listing succeeds, so the passed client
     * cannot be reused afterwards.
     */
    private static ServiceRegistration.Info[] getServiceInfos(Client vmomi, ServiceRegistration.Filter filter)
            throws Exception {
        ServiceRegistration.Info[] svcInfos;

        try {
            ServiceRegistration lsClient = LookupUtil.createStub(
                    vmomi,
                    ServiceRegistration.class,
                    "ServiceRegistration");
            svcInfos = lsClient.list(filter);
        } finally {
            if (vmomi != null) {
                vmomi.shutdown();

            }
        }
        if (svcInfos != null) {
            _log.debug("Completed listing from lookup service " + svcInfos.length);
        }
        return svcInfos;
    }

    /**
     * Only the endpoints of the first registration are used, even when the filter matches several;
     * zero registrations or a null endpoint array throws.
     */
    private static ServiceRegistration.Endpoint[] getAllEndpoints(Client vmomi, ServiceRegistration.Filter filter)
            throws Exception {
        ServiceRegistration.Info[] services = getServiceInfos(vmomi, filter);
        if (services.length == 0) {
            throw new Exception("No valid service end points found.");
        }

        ServiceRegistration.Info svcInfo = services[0];
        ServiceRegistration.Endpoint[] endpoints = svcInfo.getServiceEndpoints();

        if (endpoints == null) {
            throw new Exception("No valid service end points found.");
        }

        return endpoints;
    }

    // Get the endpoints of the first matching service whose type is one of
    // endpointTypes and whose protocol matches ( if provided )
    private static ServiceRegistration.Endpoint[] getFilteredEndPoints(
            Client vmomi,
            ServiceRegistration.Filter filter,
            String[] endpointTypes,
            String protocol) throws Exception {

        int returnObjCounter = 0;
        boolean areEndpointTypesMatch;
        boolean isCurrentTypeMatch;
        long startTime = TimeUtility.now();
        ServiceRegistration.Endpoint[] allEndpoints = getAllEndpoints(vmomi, filter);
        ServiceRegistration.Endpoint[] filteredEndpoints = new ServiceRegistration.Endpoint[allEndpoints.length];
        boolean isProtocolMatch;

        for (ServiceRegistration.Endpoint endpoint : allEndpoints) {
            if (endpoint != null) {
                isProtocolMatch = false;
                if (StringUtils.isNotBlank(protocol)) {
                    if (endpoint.getEndpointType() != null && endpoint.getEndpointType().getProtocol() != null &&
                            endpoint.getEndpointType().getProtocol().equals(protocol)) {
                        isProtocolMatch = true;
                    }
                } else {
                    // Query does not contain "protocol" as filter criteria hence every protocol matches
                    isProtocolMatch = true;
                }

                areEndpointTypesMatch = false;
                // An endpoint with no type, or no type string, keeps areEndpointTypesMatch false
                // and is dropped.
                if (ArrayUtils.isNotEmpty(endpointTypes) && endpoint.getEndpointType() != null && endpoint.getEndpointType().getType() != null) {
                    for (int i = 0; i < endpointTypes.length; i++) {
                        isCurrentTypeMatch = endpoint.getEndpointType().getType().equals(endpointTypes[i]);
                        if (isCurrentTypeMatch) {
                            _log.debug("Type match for: " + endpointTypes[i]);
                        } else {
                            _log.debug("Type mismatch for: " + endpointTypes[i]);
                        }

                        if (isCurrentTypeMatch) {
                            areEndpointTypesMatch = true;
                            break;
                        }
                    }
                }

                if (isProtocolMatch && areEndpointTypesMatch) {
                    filteredEndpoints[returnObjCounter] = endpoint;
                    returnObjCounter++;
                }
            }
        }

        // No match is logged, not thrown, so callers must check the returned slots for null
        // themselves.
        if (returnObjCounter == 0) {
            _log.debug("No endpoints found for provided filter criteria.");
        }

        _eventlog.debug("getting sso endpoints took " + TimeUtility.timeTakenForOp(startTime));
        return filteredEndpoints;
    }

    // Gets the inventory service endpoint
    public static ServiceRegistration.Endpoint getISEndpoint() throws Exception {
        ServiceRegistration.Endpoint ISEndPoint = null;
        Client vmomi = null;
        try {
            vmomi = getLookupVmomiClient();

            // Asks for inventory-service registrations and keeps only com.vmware.cis.inventory
            // endpoints over plain http.
            ServiceRegistration.Filter filter = LookupUtil.typeFilter(ServiceTypes.IS);
            ServiceRegistration.Endpoint[] endpoints = getFilteredEndPoints(
                    vmomi,
                    filter,
                    new String[] {
                            "com.vmware.cis.inventory"
                    },
                    "http");
            // Slot zero is null when nothing matched, because matches are packed at the front, so
            // the null check below turns "no match" into an exception.
            ISEndPoint = endpoints[0];
            if (ISEndPoint == null) {
                throw new Exception("Could not get IS endpoint.");
            }
        } finally {
            if (vmomi != null) {
                vmomi.shutdown();
            }
        }
        // On nodes that are not infrastructure nodes, the endpoint's local URL attribute replaces
        // its URL; this runs after the client is shut down, as it changes only the endpoint
        // object.
        if (!Helper.isInfraNode()) {
            applyLocalUrl(ISEndPoint);
        }
        return ISEndPoint;
    }

    // Replaces the endpoint URL with its local URL attribute, if present
    public static void applyLocalUrl(ServiceRegistration.Endpoint ep) {
        // The endpoint is changed in place. When cis.common.ep.localurl is present, its value
        // becomes the URL, and an endpoint with protocol vapi.json.https gets the protocol
        // vapi.json.http. If the key occurs more than once, the last value wins.
        ServiceRegistration.Attribute[] data = ep.getEndpointAttributes();
        if (data != null) {
            for (ServiceRegistration.Attribute datum : data) {
                if ("cis.common.ep.localurl"
                        .equals(datum.getKey())) {
                    ep.setUrl(URI.create(datum.getValue()));
                    ServiceRegistration.EndpointType type = ep.getEndpointType();
                    if ("vapi.json.https".equals(type.getProtocol())) {
                        type.setProtocol("vapi.json.http");
                    }
                }
            }
        }
    }

    // Gets sso sts and admin endPoint
    public static ServiceRegistration.Endpoint[] getSsoAndStsEndPoint() throws Exception {
        ServiceRegistration.Endpoint[] endpoints = null;
        Client vmomi = null;
        try {
            vmomi = getLookupVmomiClient();
            ServiceRegistration.Filter filter = LookupUtil.typeFilter(ServiceTypes.SSO);
            // get sso endpoints
            endpoints = getFilteredEndPoints(
                    vmomi,
                    filter,
                    new String[] {
                            EndpointTypes.SSO_ADMIN.getType(),
                            EndpointTypes.SSO_STS.getType()
                    },
                    null);

            // find sso and sts endpoints
            ServiceRegistration.Endpoint ssoEndpoint = null;
            ServiceRegistration.Endpoint stsEndpoint = null;
            for (int i = 0; i < endpoints.length; i++) {
                if (endpoints[i] != null) {
                    // get sso endpoint
                    if (endpoints[i].getEndpointType().getType().equals(EndpointTypes.SSO_ADMIN.getType())) {
                        ssoEndpoint = endpoints[i];
                        _log.info("Found SSO Endpoint.");
                    }
                    // get sts endpoint
                    if (endpoints[i].getEndpointType().getType().equals(EndpointTypes.SSO_STS.getType())) {
                        stsEndpoint = endpoints[i];
                        _log.info("Found STS Endpoint.");
                    }
                }
            }
            return new ServiceRegistration.Endpoint[] {
                    ssoEndpoint,
                    stsEndpoint
            };
        } finally {
            if (vmomi != null) {
                vmomi.shutdown();
            }
        }
    }
}
