/*
 * Hands callers a new VMCA server context for the local host on every call; nothing is cached.
 */
package com.vmware.certificatemanagement.impl.utils.cert;

import com.vmware.certificate.VMCAServerContext;

public class VmcaUtil {
    private static final String VMCA_SERVER = "localhost";

    public static VMCAServerContext getVMCAServerContext() throws Exception {
        return new VMCAServerContext(VMCA_SERVER);
    }
}
