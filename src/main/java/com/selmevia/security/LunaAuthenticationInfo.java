/*
 * Mutable result bean for one authentication call: whether it succeeded, an optional message and
 * the user. The fields start as false and null, and nothing ties them together, so callers check
 * isAuthenticated before trusting user.
 */
package com.selmevia.security;

import com.selmevia.insight.core.domain.User;

public class LunaAuthenticationInfo {

    private boolean authenticated;
    private String message;
    private User user;

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
