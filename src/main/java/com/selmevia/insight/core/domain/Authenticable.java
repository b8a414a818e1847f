/*
 * Empty marker type; User implements it and CredentialsAuthenticationInfo holds one.
 */
package com.selmevia.insight.core.domain;

public interface Authenticable {
}
