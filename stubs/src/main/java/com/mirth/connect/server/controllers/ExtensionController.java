// Stands in for Mirth Connect's ExtensionController, which the host provides at run time.
package com.mirth.connect.server.controllers;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ExtensionController {

    private static final ExtensionController instance = new ExtensionController();
    // the installed plugins by name, with their properties
    private final Map<String, Properties> plugins = new HashMap<>();

    public static ExtensionController getInstance() {
        return instance;
    }

    public Map<String, Properties> getPluginMetaData() {
        return plugins;
    }

    public Properties getPluginProperties(String name) {
        return plugins.get(name);
    }
}
