/*
 * Shiro authentication info that also carries a credentials id, fixed at construction, and an
 * optional Authenticable, which is null until setAuthenticable is called. Through
 * SimpleAuthenticationInfo, the username becomes the principal and the char array becomes the
 * credentials under the given realm name.
 */
package com.selmevia.security;

import com.selmevia.insight.core.domain.Authenticable;

import org.apache.shiro.authc.SimpleAuthenticationInfo;

public class CredentialsAuthenticationInfo extends SimpleAuthenticationInfo {

    private final int credentialsId;
    private Authenticable authenticable;

    public CredentialsAuthenticationInfo(String username, char[] password, String realmName, int credentialsId) {
        super(username, password, realmName);
        this.credentialsId = credentialsId;
    }

    public int getCredentialsId() {
        return credentialsId;
    }

    public Authenticable getAuthenticable() {
        return authenticable;
    }

    public void setAuthenticable(Authenticable authenticable) {
        this.authenticable = authenticable;
    }
}
