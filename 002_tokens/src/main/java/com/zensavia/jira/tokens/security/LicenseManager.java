/*
 * Reports whether this add-on's license, as held by the plugin license manager, is usable.
 */
package com.zensavia.jira.tokens.security;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import javax.inject.Inject;
import javax.inject.Named;

@Named
public class LicenseManager {

    @ComponentImport
    private final PluginLicenseManager pluginLicenseManager;

    @Inject
    public LicenseManager(PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    /**
     * Check if the current license is valid or not
     *
     * @return if the license is currently valid
     */
    public boolean isValid() {
        // Starts false, so a missing license counts as invalid.
        boolean isValid = false;
        Option<PluginLicense> license = pluginLicenseManager.getLicense();
        if (license.isDefined()) {
            // A license that exists but carries any error is invalid. Only a defined license with
            // no error yields true.
            isValid = !(license.get().getError().isDefined());
        }
        return isValid;
    }

}
