// Stands in for the Innovar License Manager plugin's licence validator, which that plugin provides at run time:
// it always refuses.
package com.dorreto.licensemanager.shared.service;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseValidator {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private final String serverId;

    public LicenseValidator(String serverId) {
        this.serverId = serverId;
    }

    public boolean licenseValidatorFromOtherPlugin(byte[] license, String pluginName) {
        logger.info("Refused license " + new String(license, StandardCharsets.UTF_8) + " of " + pluginName
                + " for server " + serverId);
        return false;
    }
}
