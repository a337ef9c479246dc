// Stands in for Mirth Connect's ControllerFactory, which the host provides at run time.
package com.mirth.connect.server.controllers;

public class ControllerFactory {

    private static final ControllerFactory factory = new ControllerFactory();

    public static ControllerFactory getFactory() {
        return factory;
    }

    public ConfigurationController createConfigurationController() {
        return ConfigurationController.getInstance();
    }
}
