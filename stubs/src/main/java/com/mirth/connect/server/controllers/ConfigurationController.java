// Stands in for Mirth Connect's ConfigurationController, which the host provides at run time.
package com.mirth.connect.server.controllers;

import java.util.UUID;

public class ConfigurationController {

    private static final ConfigurationController instance = new ConfigurationController();
    // made once per start, as Mirth makes one for a new server
    private final String serverId = UUID.randomUUID().toString();

    public static ConfigurationController getInstance() {
        return instance;
    }

    public String getServerId() {
        return serverId;
    }
}
