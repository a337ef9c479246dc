/*
 * Decides whether a named plugin may run by trying an online license check first and falling back
 * to an offline one. The online path collects host details (MAC addresses, outbound IP, server id,
 * plus the EC2 account id or the ECS container image) and asks a license service over HTTP, unless
 * EC2 instance metadata already shows a listed product code. The offline path loads a separate
 * license manager plugin's classes by reflection and validates its stored current license against
 * this server's id. Both paths log failures and return false instead of throwing. The ECS fields
 * are shared state that onlineCheck writes and getContainerImage reads.
 */
package com.dorreto.plugin.util;

import com.mirth.connect.server.controllers.ConfigurationController;
import com.mirth.connect.server.controllers.ControllerFactory;
import com.mirth.connect.server.controllers.ExtensionController;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import lombok.SneakyThrows;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.regions.internal.util.EC2MetadataUtils;

public class LicenseCheck {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Holds the ECS task metadata endpoint read from the environment by onlineCheck; it stays null
     * until onlineCheck runs and is passed on to getContainerImage.
     */
    private String ecsEnvInformation;
    /**
     * Only onlineCheck sets this, and only to true, so once a non-empty endpoint is seen the
     * instance keeps treating itself as running in ECS.
     */
    private boolean inEcsContainer = false;

    /**
     * The offline check runs only when the online check returns false, so a successful online
     * check never touches the license manager plugin.
     */
    public boolean execute(String pluginName){
        if(onlineCheck(pluginName)){
            return true;
        }
        if(offlineCheck(pluginName)){
           return true;
        }
        return false;
    }

    public ArrayList<String> getMacAddresses() throws SocketException {
        Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
        ArrayList<String> res = new ArrayList<String>();
        while (networkInterfaces.hasMoreElements()) {
            NetworkInterface ni = networkInterfaces.nextElement();
            // Interfaces that report no hardware address give null here and add nothing, so the
            // list can come back empty.
            byte[] hardwareAddress = ni.getHardwareAddress();
            if (hardwareAddress != null) {
                // Convert the MAC address to a hexadecimal string
                String[] hexadecimalFormat = new String[hardwareAddress.length];
                for (int i = 0; i < hardwareAddress.length; i++) {
                    // %02X prints a Byte as unsigned two-digit hex, so the bytes 0, 26 and -1
                    // become "00", "1A" and "FF", joined as "00-1A-FF".
                    hexadecimalFormat[i] = String.format("%02X", hardwareAddress[i]);
                }
                // Add the dash-separated MAC address to the result
                res.add(String.join("-", hexadecimalFormat));
            }
        }
        return res;
    }

    public String getIpAddress() throws java.io.IOException {
        try (java.net.Socket socket = new java.net.Socket()) {
            // Connecting to port 80 on the host from IP_CHECK_HOST makes the system pick the local
            // interface used for outbound traffic; no data is sent, and the try-with-resources
            // closes the socket.
            socket.connect(new java.net.InetSocketAddress(System.getenv().getOrDefault("IP_CHECK_HOST", "google.com"), 80));
            return socket.getLocalAddress().toString().replace("/","");
        }
    }

    public String getMirthServerId() {
        ConfigurationController serverInstance = ControllerFactory.getFactory().createConfigurationController();
        return serverInstance.getServerId();
    }

    @SneakyThrows
    private String getContainerImage(String ecsEnvInformation) {
        URIBuilder builder = new URIBuilder(ecsEnvInformation);
        // The one-second limits cover leasing and opening the connection; the request goes to the
        // metadata endpoint URI exactly as read from the environment.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(1000)
                .setConnectTimeout(1000).build();
        HttpClient httpClient = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig)
                .build();
        HttpGet httpget = new HttpGet(builder.build());

        HttpResponse response = httpClient.execute(httpget);
        HttpEntity entity = response.getEntity();

        if (entity != null) {
            String responseString = EntityUtils.toString(entity, "UTF-8");
            JSONObject resp = new JSONObject(responseString);
            // A missing or non-string Image field throws, and @SneakyThrows lets that reach
            // onlineCheck's catch, which turns the whole online check into false.
            return (String) resp.get("Image");
        }
        else {
            // This text is not an error signal; onlineCheck sends it to the license service as the
            // Image parameter.
            return "Cannot find the container image identity";
        }
    }

    private boolean onlineCheck(String pluginName) {
        boolean onlineCheckResult = false;
        try {
            // variables
            String[] innovarProductId = {"PRODUCT_CODE_1", "PRODUCT_CODE_2", "PRODUCT_CODE_3", "PRODUCT_CODE_4"};
            // Stays empty inside ECS or when the EC2 lookup fails, and is still sent as an empty
            // accountId parameter.
            String accountId = "";
            HashSet<String> h = new HashSet<>();
            ecsEnvInformation = System.getenv("ECS_CONTAINER_METADATA_URI_V4");
            if (ecsEnvInformation != null && !ecsEnvInformation.isEmpty()) {
                inEcsContainer = true;
            }

            // check product code and get account id
            if (!inEcsContainer) {
                // EC2 metadata is queried only outside ECS; both lookups swallow their own errors
                // so the service call below still runs.
                try {
                    Collection<String> productCodes = EC2MetadataUtils.getProductCodes();
                    // in case property is empty
                    if (productCodes != null) {
                        h.addAll(productCodes);
                        for (String productId : innovarProductId) {
                            // Any one listed product code on the instance is enough to pass, and a
                            // match skips the license service call entirely.
                            if (h.contains(productId)) {
                                // if the mirth instance runs on the aws market place
                                onlineCheckResult = true;
                            }
                        }
                    }
                } catch (Exception exp) {
                    logger.debug("Error when getting product codes: " + exp.getMessage());
                }
                try {
                    accountId = EC2MetadataUtils.getInstanceInfo().getAccountId();
                } catch (Exception exp) {
                    logger.debug("Error when getting aws accountId: " + exp.getMessage());
                }
            }

            // if license is unavailable, then go online check
            if (!onlineCheckResult) {
                ArrayList<String> macAddresses = new ArrayList<>();
                String ip = "";
                String mcServerId = "";
                String image = "";

                // Any exception from these lookups or the HTTP call jumps to the outer catch, so
                // one failing step makes the check return false.
                macAddresses = getMacAddresses();
                ip = getIpAddress();
                mcServerId = getMirthServerId();
                if (inEcsContainer) {
                    image = getContainerImage(ecsEnvInformation);
                }
                // LICENSE_SERVICE_URL overrides the built-in endpoint; every value below is sent
                // as a query parameter on a GET.
                URIBuilder builder = new URIBuilder(System.getenv().getOrDefault("LICENSE_SERVICE_URL", "https://license-service.example/development/licenseCheck"));
                builder.setParameter("ip", ip);
                // The list's toString form is sent, for example "[00-1A-FF, 02-42-AC]".
                builder.setParameter("macId", macAddresses.toString());
                builder.setParameter("mirthServerId", mcServerId);
                builder.setParameter("accountId", accountId);
                builder.setParameter("Image", image);
                builder.setParameter("productName", pluginName);
                HttpClient httpClient = HttpClients.createDefault();
                HttpGet httpGet = new HttpGet(builder.build());
                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    String responseString = EntityUtils.toString(entity, "UTF-8");
                    JSONObject resp = new JSONObject(responseString);
                    // getString throws when licenseCheck is absent, which ends in the catch and
                    // returns false; only the exact text "SUCCESS" passes.
                    if (Objects.equals(resp.getString("licenseCheck"), "SUCCESS")) {
                        onlineCheckResult = true;
                    }
                }
            }
            return onlineCheckResult;
        } catch (Exception e) {
            logger.error("Error: "+ e.getMessage());
            return false;
        }
    }

    private boolean offlineCheck(String pluginName) {
        boolean offlineCheckResult = false;
        try {
            // Without the license manager plugin installed this returns false without logging
            // anything.
            if (ExtensionController.getInstance().getPluginMetaData().containsKey("Innovar License Manager Plugin")) {

                Properties LMproperties = ExtensionController.getInstance().getPluginProperties("Innovar License Manager Plugin");

                // load the license map through the license manager's properties class via reflection
                Class<?> licenseManagerPropertiesClass = Class.forName("com.dorreto.licensemanager.shared.model.LicenseManagerProperties");
                // The license manager's properties class must have a public constructor taking
                // Properties; it wraps that plugin's stored properties and exposes the license
                // map.
                Constructor<?> licenseManagerPropertiesConstructor = licenseManagerPropertiesClass.getConstructor(Properties.class);
                Object propertiesInstance = licenseManagerPropertiesConstructor.newInstance(LMproperties);
                Method getLicenseMapMethod = licenseManagerPropertiesClass.getMethod("getLicenseMap");
                Object result = getLicenseMapMethod.invoke(propertiesInstance);
                Map<String, Object> licenseMap = (Map<String, Object>) result;

                // validate the current license through the license manager's validator via reflection
                String serverId = ConfigurationController.getInstance().getServerId();
                Class<?> clazz = Class.forName("com.dorreto.licensemanager.shared.service.LicenseValidator");
                Constructor<?> constructor = clazz.getConstructor(String.class);
                // The validator is built with this server's id before the map is checked, so a
                // missing validator class fails even when no license is stored.
                Object instance = constructor.newInstance(serverId);
                // A null or empty map logs an error and leaves the result false.
                if (licenseMap == null || licenseMap.isEmpty()) {
                    logger.error("Error - Innovar Plugin License not found");
                } else {
                    // The license under the "current" key is expected as raw bytes; a value of
                    // another type throws and ends in the catch.
                    byte[] licenseRawData = (byte[]) licenseMap.get("current");
                    Method validateLicenseMethod = clazz.getMethod("licenseValidatorFromOtherPlugin", byte[].class, String.class);
                    Object validateResult = validateLicenseMethod.invoke(instance, licenseRawData, pluginName);
                    // The reflective call's Boolean result is unboxed here; false logs that the
                    // plugin cannot start.
                    if ((boolean) validateResult) {
                        offlineCheckResult = true;
                    } else {
                        logger.error(pluginName + " - Unable to start plugin because of failed license check");
                    }
                }
            }
            return offlineCheckResult;
        } catch (Exception e) {
            logger.error("Error: "+ e.getMessage());
            return false;
        }
    }
}
