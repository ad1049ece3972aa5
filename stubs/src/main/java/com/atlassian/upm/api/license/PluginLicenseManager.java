// Stand-in for the host's API: the licence server is not here, so there is never a licence.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public class PluginLicenseManager {
    public Option<PluginLicense> getLicense() {
        return Option.none();
    }
}
