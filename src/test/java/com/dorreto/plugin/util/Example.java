// What a Mirth Connect plugin does when it starts: it creates LicenseCheck and calls it.
package com.dorreto.plugin.util;

import com.mirth.connect.server.controllers.ExtensionController;

import java.util.Properties;

public class Example {

    // arguments: the plugin's name and, optionally, a license to install the License Manager plugin with
    public static void main(String[] args) throws Exception {
        // With one argument no License Manager entry is put in, as when that plugin is not
        // installed.
        if (args.length > 1) {
            Properties properties = new Properties();
            properties.setProperty("current", args[1]);
            ExtensionController.getInstance().getPluginMetaData().put("Innovar License Manager Plugin", properties);
        }
        LicenseCheck licenseCheck = new LicenseCheck();
        System.out.println("MAC addresses: " + licenseCheck.getMacAddresses());
        System.out.println("IP address: " + licenseCheck.getIpAddress());
        System.out.println("Mirth server id: " + licenseCheck.getMirthServerId());
        // args[0] is required: with no arguments the three lookups above still print before this
        // line throws.
        System.out.println(args[0] + " licensed: " + licenseCheck.execute(args[0]));
    }
}
