/*
 * Calls a remote security web service over HTTP and turns its answers into Shiro authentication
 * and authorization objects, building each request with a fresh RestTemplate from the inherited
 * createRestTemplate. Lookups that act for a service account send its name and password
 * Base64-encoded in an "Authc" header. Login and cache-purge calls instead post a small hand-built
 * XML token whose values pass through escapeXml. Callers pass the URL templates in, and the
 * username, where given, fills the template's first URI variable. Apart from the logger, no state
 * is kept between calls, so the methods can be called in any order.
 */
package com.selmevia.security.client.realm;

import com.selmevia.insight.core.domain.User;
import com.selmevia.publisher.common.http.PublisherHttpClient;
import com.selmevia.security.CredentialsAuthorizationInfo;
import com.selmevia.security.IpAddressUsernamePasswordToken;
import com.selmevia.security.LunaAuthenticationInfo;
import com.selmevia.security.LunaAuthorizationInfo;

import java.util.Set;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.authc.AccountException;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.permission.AllPermission;
import org.apache.shiro.codec.Base64;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class LunaSecurityHttpClient extends PublisherHttpClient implements LunaSecurityClient {

    protected final Log logger = LogFactory.getLog(getClass());

    public LunaSecurityHttpClient(HttpClient hc) {
        super(hc);
    }

    /**
     * Builds headers carrying "name:password" Base64-encoded under the custom "Authc" header name
     * rather than the standard Authorization header; for example "admin" and "pw" encode the
     * string "admin:pw". String concatenation turns a null argument into the text "null", and
     * getBytes uses the platform default charset.
     */
    protected HttpHeaders createSuperUserHeader(final String superUsername, final String password) {

        return new HttpHeaders() {

            {
                String authc = superUsername + ":" + password;
                byte[] encodedAuth = Base64.encode(authc.getBytes());
                this.set("Authc", new String(encodedAuth));
            }
        };
    }

    // Escapes XML special characters; null stays null
    static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        // Each of the five XML-reserved characters becomes its entity and everything else is
        // copied, so "a<b&c" becomes "a&lt;b&amp;c"; the builder starts at the input length, which
        // is the exact size when nothing needs escaping.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Sends a GET with the service-account header, and username fills the URL's template variable,
     * so a "{user}" segment with "alice" becomes "alice". Roles and string permissions come
     * straight from the response body, and the credentials id is copied when a body is present.
     */
    @Override
    public AuthorizationInfo getLunaAuthorizationInfo( final String authorizationWebServiceURL,
                                                final String username,
                                                final String authUsername,
                                                final String authPassword) {

        // Missing service-account credentials are only logged; the request still goes out,
        // carrying "null" inside the encoded header.
        if (authUsername == null || authPassword == null) {
            logger.error("Set authUsername and authPassword.");
        }

        HttpHeaders headers = createSuperUserHeader(authUsername, authPassword);

        RestTemplate restTemplate = createRestTemplate();

        ResponseEntity<LunaAuthorizationInfo> lunaAuthorizationInfoResponseEntity = null;
        // The timing covers only the remote exchange and is written at debug level.
        long starttime = System.currentTimeMillis();

        try {
             lunaAuthorizationInfoResponseEntity = restTemplate.exchange(authorizationWebServiceURL, HttpMethod.GET, new HttpEntity(headers), LunaAuthorizationInfo.class, username);
        }catch (Exception e){
            logger.error(e.getMessage());
            e.printStackTrace();
            // Any exception from the exchange is rethrown as a Shiro AuthorizationException, so
            // callers see an authorization failure rather than a Spring client exception.
            throw new AuthorizationException(e.getMessage(), e);
        }
        long elapsedTime = System.currentTimeMillis() - starttime;
        logger.debug("Time elapsed in getLunaAuthorizationInfo(): " + elapsedTime + "ms");

        LunaAuthorizationInfo lunaAuthz = lunaAuthorizationInfoResponseEntity.getBody();
        logger.debug("doGetAuthorizationInfo(..): trying to get authz for user = " + username);

        Set<String> roleNames = null;
        Set<String> permissions = null;
        boolean superAdmin = false;

        // An empty body leaves roles and permissions null and superAdmin false, and no credentials
        // id is set.
        if (lunaAuthz != null) {
            roleNames = lunaAuthz.getRoles();
            permissions = lunaAuthz.getPermissions();
            superAdmin = lunaAuthz.isSuperAdmin();
        }
        CredentialsAuthorizationInfo info = new CredentialsAuthorizationInfo(roleNames);

        info.setStringPermissions(permissions);
        if (lunaAuthz != null) {
            info.setCredentialsId(lunaAuthz.getCredentialsId());
        }

        // AllPermission implies every permission, so a super admin passes every check whatever the
        // string permission set holds.
        if (superAdmin) {
            info.addObjectPermission(new AllPermission());
        }

        return info;
    }

    /**
     * The token must be an IpAddressUsernamePasswordToken, because the cast fails for any other
     * type. Unlike postLunaAuthenticationInfo, this method does not wrap RestTemplate errors, so
     * HTTP failures reach the caller as Spring exceptions.
     */
    public LunaAuthenticationInfo getLunaAuthenticationInfo(String authenticationWebServiceURL, AuthenticationToken token) throws AuthenticationException {
        IpAddressUsernamePasswordToken upToken = (IpAddressUsernamePasswordToken) token;
        String ipAddress = upToken.getIpAddress();
        String username = upToken.getUsername();
        String password = new String(upToken.getPassword());

        // A null username is rejected before any request is made; a null IP address, by contrast,
        // is written into the XML as the text "null".
        if (username == null) {
            throw new AccountException("Null usernames are not allowed by this realm.");
        }

        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" +
                "<lunaToken>" +
                "<password>" + escapeXml(password) + "</password>" +
                "<username>" + escapeXml(username) + "</username>" +
                "<ipAddress>" + escapeXml(ipAddress) + "</ipAddress>" +
                "</lunaToken>";
        HttpEntity<String> entity = new HttpEntity<String>(xml);

        RestTemplate restTemplate = createRestTemplate();
        ResponseEntity<LunaAuthenticationInfo> response = restTemplate.postForEntity(authenticationWebServiceURL, entity, LunaAuthenticationInfo.class);

        LunaAuthenticationInfo lunaAuthc = response.getBody();
        logger.debug("lunaAuth = " + lunaAuthc.isAuthenticated());
        return lunaAuthc;
    }

    /**
     * The XML token carries the service-account credentials, not the target user's; the user to
     * purge travels only as the URI variable, for example the "{user}" segment of the cache URL.
     * The body is parsed only so that its authenticated flag can be logged, and nothing is
     * returned.
     */
    @Override
    public void clearAuthenticationCache(String authenticationCacheWebServiceURL,String username, String authUsername, String authPassword){
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" +
                "<lunaToken>" +
                "<password>" + escapeXml(authPassword) + "</password>" +
                "<username>" + escapeXml(authUsername) + "</username>" +
                "<ipAddress></ipAddress>" +
                "</lunaToken>";

        HttpEntity<String> entity = new HttpEntity<String>(xml);

        RestTemplate restTemplate = createRestTemplate();
        ResponseEntity<LunaAuthenticationInfo> response = restTemplate.postForEntity(authenticationCacheWebServiceURL, entity, LunaAuthenticationInfo.class, username);

        LunaAuthenticationInfo lunaAuthc = response.getBody();
        logger.debug("lunaAuth = " + lunaAuthc.isAuthenticated());
    }

    /**
     * Fetches the user record with the service-account header, with username as the URI variable.
     * Errors are logged and rethrown unchanged, and the body is returned as is, which may be null.
     */
    @Override
    public User getUserInfo(String userInfoWebServiceURL, String username, String authUsername, String authPassword) {
        if (authUsername == null || authPassword == null) {
            logger.error("Set authUsername and authPassword.");
        }

        HttpHeaders headers = createSuperUserHeader(authUsername, authPassword);

        RestTemplate restTemplate = createRestTemplate();

        ResponseEntity<User> userResponseEntity = null;

        logger.debug("username: "+username+" authUsername: "+authUsername);
        try {
            userResponseEntity = restTemplate.exchange(userInfoWebServiceURL, HttpMethod.GET, new HttpEntity(headers), User.class, username);

        }catch (Exception e){
            logger.error(e.getMessage());
            e.printStackTrace();
            // The rethrow needs no throws clause: the try block throws only unchecked exceptions,
            // and Java's precise rethrow lets the catch of Exception pass them on.
            throw e;
        }
        logger.debug("responseEntity is null? "+(userResponseEntity==null? "yes" : "no" ));
        return userResponseEntity.getBody();
    }

    /**
     * The check URL takes no URI variables, and Boolean.TRUE.equals makes a null or false body
     * both read as false.
     */
    @Override
    public boolean isSslEnabled(String checkSslURL, String authUsername, String authPassword){
        if (authUsername == null || authPassword == null) {
            logger.error("Set authUsername and authPassword.");
        }

        HttpHeaders headers = createSuperUserHeader(authUsername, authPassword);

        RestTemplate restTemplate = createRestTemplate();

        ResponseEntity<Boolean> isSslEnabledResponseEntity = null;

        try {

            isSslEnabledResponseEntity = restTemplate.exchange(checkSslURL, HttpMethod.GET, new HttpEntity(headers), Boolean.class);

        }catch (Exception e){
            logger.error(e.getMessage());
            e.printStackTrace();
            throw e;
        }
        return Boolean.TRUE.equals(isSslEnabledResponseEntity.getBody());
    }

    /**
     * Builds the same XML token as getLunaAuthenticationInfo, but from plain strings and without
     * the null-username check. Any failure of the post is wrapped as a Shiro
     * AuthenticationException.
     */
    @Override
     public LunaAuthenticationInfo postLunaAuthenticationInfo(String authenticationWebServiceURL, String username, String password, String ipAddress){
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" +
                "<lunaToken>" +
                "<password>" + escapeXml(password) + "</password>" +
                "<username>" + escapeXml(username) + "</username>" +
                "<ipAddress>" + escapeXml(ipAddress) + "</ipAddress>" +
                "</lunaToken>";
        HttpEntity<String> entity = new HttpEntity<String>(xml);

        RestTemplate restTemplate = createRestTemplate();

        ResponseEntity<LunaAuthenticationInfo> response = null;

        logger.debug("doGetAuthenticationInfo(..) login started. username = " + username);
        try {
            response = restTemplate.postForEntity(authenticationWebServiceURL, entity, LunaAuthenticationInfo.class );
        }catch (Exception e){
            e.printStackTrace();
            throw new AuthenticationException(e.getMessage(), e);
        }

        return response.getBody();

    }

}
