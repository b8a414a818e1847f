/*
 * Plain bean pairing a username with an integer credentials id; the setters do no checks, and
 * credentialsId stays 0 until it is set.
 */
package com.selmevia.insight.core.domain;

public class User implements Authenticable {

    private String username;
    private int credentialsId;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getCredentialsId() {
        return credentialsId;
    }

    public void setCredentialsId(int credentialsId) {
        this.credentialsId = credentialsId;
    }
}
