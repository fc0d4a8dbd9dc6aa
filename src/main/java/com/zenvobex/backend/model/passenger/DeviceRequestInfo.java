/*
 * Describes a device for the server, always with userType ANDROID, and renders it as a
 * single-quoted, JSON-like string.
 */
package com.zenvobex.backend.model.passenger;

public class DeviceRequestInfo {

    public String deviceKey;

    public String userType;

    public String jsonAddressToServer;

    /**
     * deviceKey stays null and jsonAddressToServer stays empty until parseJsonAddressToServer is
     * called.
     */
    public DeviceRequestInfo(){
        userType = "ANDROID";
        jsonAddressToServer = "";
    }

    public DeviceRequestInfo(String newDeviceKey){
        userType = "ANDROID";
        deviceKey = newDeviceKey;
        jsonAddressToServer = "";
        parseJsonAddressToServer();
    }

    public void parseJsonAddressToServer(){

        jsonAddressToServer = "{\'userType\':\'"+this.userType+"\',"+
                "\'deviceKey\':\'"+this.deviceKey+"\'"+
                "}";
    }
}
