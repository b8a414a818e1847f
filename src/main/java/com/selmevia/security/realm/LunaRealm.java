/*
 * Shiro realm with extra direct calls: authorization lookup by principals, user lookup by
 * username, the SSL setting, and clearing the authorization cache for one token or entirely, or
 * the authentication cache for principals.
 */
package com.selmevia.security.realm;

import com.selmevia.insight.core.domain.User;

import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.subject.PrincipalCollection;

public interface LunaRealm extends Realm {

    AuthorizationInfo getAuthorizationInfo(PrincipalCollection principals);

    User getUser(String username);

    boolean isSslEnabled();

    void clearAuthorizationCache(AuthenticationToken token);

    void clearAllAuthorizationCache();

    void clearAuthenticationCache(PrincipalCollection principals);
}
