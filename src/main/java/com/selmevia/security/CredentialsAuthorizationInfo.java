/*
 * Shiro authorization info whose roles come from the constructor and whose credentials id is
 * mutable and stays 0 until setCredentialsId is called; permissions are added through the
 * inherited methods.
 */
package com.selmevia.security;

import java.util.Set;

import org.apache.shiro.authz.SimpleAuthorizationInfo;

public class CredentialsAuthorizationInfo extends SimpleAuthorizationInfo {

    private int credentialsId;

    public CredentialsAuthorizationInfo(Set<String> roles) {
        super(roles);
    }

    public int getCredentialsId() {
        return credentialsId;
    }

    public void setCredentialsId(int credentialsId) {
        this.credentialsId = credentialsId;
    }
}
