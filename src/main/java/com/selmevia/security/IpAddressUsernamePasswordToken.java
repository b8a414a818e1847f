/*
 * Shiro username and password token that also carries the client's IP address string, fixed at
 * construction; the superclass turns the password into a char array.
 */
package com.selmevia.security;

import org.apache.shiro.authc.UsernamePasswordToken;

public class IpAddressUsernamePasswordToken extends UsernamePasswordToken {

    private final String ipAddress;

    public IpAddressUsernamePasswordToken(String username, String password, String ipAddress) {
        super(username, password);
        this.ipAddress = ipAddress;
    }

    public String getIpAddress() {
        return ipAddress;
    }
}
