/*
 * Activates a license key from the client side. It collects the host's hostids from the server and
 * asks the activator for a license. On success it records the activation key and stores the
 * returned license on the server. Server calls are query strings on the address from
 * BrowserWindow, and their JSON replies are parsed with Gson.
 */
package com.pelvavel;

import com.google.gson.Gson;
import com.pelvavel.lac.JLicenseActivator;
import com.pelvavel.lac.Soap_Response_License;

public class LicenseManagementUtils {

    public static boolean saveLicenseFile(String licenseFilename, String licenseContent){
        Gson gson = new Gson();
        // The filename goes into the query string and the JSON-encoded content is passed as the
        // second argument. The reply is parsed as a Boolean and returned.
        return gson.fromJson(HttpPage.get(BrowserWindow.getServerAddress() + "?json=SaveLicenseFile&licenseFilename=" + licenseFilename,
                "licenseContent=" + gson.toJson(licenseContent).toString()), Boolean.class);
    }
    
    /**
     * An empty key sends nothing and returns false. Otherwise the Boolean reply is parsed but
     * ignored, so true only means the request was sent.
     */
    public static boolean setActivationKey(String activationKey, String activationTime){
        
        //Save activationKey*****************************************************
        if (!activationKey.isEmpty()) {
            Gson gson = new Gson();
        
            gson.fromJson(HttpPage.get(
                BrowserWindow.getServerAddress() + "?json=SetActivationKey"
                + "&activationKey="
                + activationKey
                + "&activationTime="
                + activationTime
            ), Boolean.class);
    
            return true;
        }
        else
            return false;
    }    
    
    private static String getCommaSeparatedHostids(){        
        Hostid[] hostidsArr = (Hostid[]) JSONRequest.get(Hostid[].class, "GetHostids");
        String hostids = "";
        
        for(Hostid hostid : hostidsArr)            
            hostids += hostid.type + "=" + hostid.value + ", ";
        
        // Strips the trailing ", ". Two hostids give e.g. "A=1, B=2", and none give an empty
        // string.
        if (hostids.length() != 0)
            return hostids.substring(0, hostids.length() - 2);
        else
            return hostids;
    }
    
    public static boolean activateKey(ActivationKey akey) {
        JLicenseActivator jLicenseActivator = new JLicenseActivator();        
                
        String hostids = LicenseManagementUtils.getCommaSeparatedHostids();
        
        Soap_Response_License response = jLicenseActivator.ActivateLicense(akey.activationKey, hostids);

        // Success needs result code 0 and a non-empty license text. The activation time is sent in
        // whole seconds, and the license is saved under the key plus ".lic".
        if (response.getResult_code() == 0
                && !response.getResult_string().isEmpty()) {
            LicenseManagementUtils.setActivationKey(akey.activationKey, String.valueOf(System.currentTimeMillis()/1000));
            LicenseManagementUtils.saveLicenseFile(akey.activationKey + ".lic", response.getResult_string());
            return true;
        } else {
            // Code 0 with empty text is reported as no connection. Any other code is shown
            // together with the result string.
            if (response.getResult_code() == 0){
                akey.activationStatus = ApplicationResourcesBundle.getText("tab.licenseManagement.activationMsg.noInternet");
            } else {
                akey.activationStatus = ApplicationResourcesBundle.getText("tab.licenseManagement.activationMsg.error") + " " + response.getResult_code().toString() + ", " 
                        + ApplicationResourcesBundle.getText("tab.licenseManagement.activationMsg.code") + " " + response.getResult_string().toString();
            }
        }        
        
        return false;
    }
    
}
