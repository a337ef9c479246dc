/*
 * Tests LicenseCheck against the controller stubs and a local HTTP server that answers its
 * metadata and license requests. The server is started once for the whole class. Each test may set
 * the server's product codes and the installed plugin metadata, which are static state that
 * uninstall clears afterwards. Tests of execute capture what is printed and check the messages and
 * the query sent to the license service.
 */
package com.dorreto.plugin.util;

import com.mirth.connect.server.controllers.ConfigurationController;
import com.mirth.connect.server.controllers.ExtensionController;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LicenseCheckTest {

    private static HttpServer server;
    /**
     * JUnit makes a new test instance for each method by default, so every test gets a fresh
     * LicenseCheck.
     */
    private final LicenseCheck licenseCheck = new LicenseCheck();

    @BeforeAll
    static void startStandIn() throws Exception {
        server = StandInServer.start("123456789012", "stand-in-image");
    }

    @AfterAll
    static void stopStandIn() {
        server.stop(0);
    }

    @AfterEach
    void uninstall() {
        // Null makes the product-codes path answer 404, and clearing the metadata removes any
        // installed license, so neither carries over into the next test.
        StandInServer.setProductCodes(null);
        ExtensionController.getInstance().getPluginMetaData().clear();
    }

    @Test
    void macAddressesAreDashSeparatedUpperCaseHexPairs() throws Exception {
        ArrayList<String> expected = new ArrayList<>();
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (ni.getHardwareAddress() != null) {
                // Uses the same filter and order as the expected result: interfaces with no
                // hardware address are skipped, and bytes 0A 1B 2C 3D 4E 5F become
                // "0A-1B-2C-3D-4E-5F".
                expected.add(HexFormat.ofDelimiter("-").withUpperCase().formatHex(ni.getHardwareAddress()));
            }
        }
        assertEquals(expected, licenseCheck.getMacAddresses());
    }

    @Test
    void ipAddressIsTheOutgoingAddressToTheCheckHost() throws Exception {
        assertEquals("127.0.0.1", licenseCheck.getIpAddress());
    }

    @Test
    void mirthServerIdIsTheHostsServerId() {
        assertEquals(ConfigurationController.getInstance().getServerId(), licenseCheck.getMirthServerId());
    }

    @Test
    void executeIsLicensedByAMarketplaceProductCode() {
        // One of the two lines is PRODUCT_CODE_3, which the test expects to be enough for a
        // license.
        StandInServer.setProductCodes("OTHER_CODE\nPRODUCT_CODE_3");
        assertTrue(licenseCheck.execute("ExamplePlugin"));
    }

    @Test
    void executeAsksTheLicenseServiceWhichRefuses() throws Exception {
        // With no product codes and no plugin metadata, the license service is asked, and the
        // server prints the decoded query; macId is the list's toString, such as
        // "[0A-1B-2C-3D-4E-5F]".
        String output = run(() -> assertFalse(licenseCheck.execute("ExamplePlugin")));
        assertTrue(output.contains("ip=" + licenseCheck.getIpAddress() + "&macId=" + licenseCheck.getMacAddresses()
                + "&mirthServerId=" + licenseCheck.getMirthServerId()
                + "&accountId=123456789012&Image=&productName=ExamplePlugin"), output);
    }

    @Test
    void executeAsksTheLicenseManagerToValidateTheCurrentLicense() {
        Properties properties = new Properties();
        properties.setProperty("current", "stand-in-license");
        // The "current" property is the license the validator stub receives, and the stub logs a
        // refusal naming that license, the plugin and the server id.
        ExtensionController.getInstance().getPluginMetaData().put("Innovar License Manager Plugin", properties);
        String output = run(() -> assertFalse(licenseCheck.execute("ExamplePlugin")));
        assertTrue(output.contains("Refused license stand-in-license of ExamplePlugin for server "
                + licenseCheck.getMirthServerId()), output);
        assertTrue(output.contains("ExamplePlugin - Unable to start plugin because of failed license check"), output);
    }

    @Test
    void executeWithoutALicenseDoesNotAskTheLicenseManager() {
        // This entry has no "current" license, so the validator must not be asked and the
        // not-found message must appear.
        ExtensionController.getInstance().getPluginMetaData().put("Innovar License Manager Plugin", new Properties());
        String output = run(() -> assertFalse(licenseCheck.execute("ExamplePlugin")));
        assertFalse(output.contains("Refused license"), output);
        assertTrue(output.contains("Error - Innovar Plugin License not found"), output);
    }

    // what the call prints to System.out and System.err
    private static String run(Runnable call) {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        // Must come after setOut, so that errors land in the same buffer.
        System.setErr(System.out);
        try {
            call.run();
        } finally {
            // These are restored in finally, so an assertion that fails inside call still leaves
            // the real streams in place.
            System.setOut(out);
            System.setErr(err);
        }
        return buffer.toString();
    }
}
