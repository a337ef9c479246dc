// Stands in for the Innovar License Manager plugin's properties, which that plugin provides at run time.
package com.dorreto.licensemanager.shared.model;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class LicenseManagerProperties {

    private final Map<String, byte[]> licenseMap = new HashMap<>();

    public LicenseManagerProperties(Properties properties) {
        // each property is a license by name; "current" is the one in use
        for (String name : properties.stringPropertyNames()) {
            licenseMap.put(name, properties.getProperty(name).getBytes(StandardCharsets.UTF_8));
        }
    }

    public Map<String, byte[]> getLicenseMap() {
        return licenseMap;
    }
}
