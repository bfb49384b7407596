/*
 * Stand-in for the client of the node daemon: reports the node's facts from the stand-in
 * settings (stubs/standin.properties).
 */
package com.vmware.af;

import standin.Settings;

public class VmAfClient {

    public VmAfClient(String hostname) {
    }

    public String getPNID() {
        return Settings.get("pnid");
    }

    public String getSiteName() {
        return Settings.get("site");
    }

    public String getLSLocation() {
        return Settings.get("ls.url");
    }

    public String getDomainName() {
        return Settings.get("domain");
    }
}
