/*
 * Describes a device for the server, always with userType ANDROID, and renders it as a
 * single-quoted, JSON-like string.
 */
package com.zenvobex.backend.model.passenger;

public class DeviceRequestInfo {

    public String deviceKey;

    public String userType;

    public String jsonDeviceToServer;

    /**
     * deviceKey stays null and jsonDeviceToServer stays empty until parseJsonDeviceToServer is
     * called.
     */
    public DeviceRequestInfo(){
        userType = "ANDROID";
        jsonDeviceToServer = "";
    }

    public DeviceRequestInfo(String newDeviceKey){
        userType = "ANDROID";
        deviceKey = newDeviceKey;
        jsonDeviceToServer = "";
        parseJsonDeviceToServer();
    }

    public void parseJsonDeviceToServer(){

        jsonDeviceToServer = "{\'userType\':\'"+this.userType+"\',"+
                "\'deviceKey\':\'"+this.deviceKey+"\'"+
                "}";
    }
}
