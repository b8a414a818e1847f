/*
 * Implements a Shiro realm that hands both login and permission lookup to the remote security
 * service, creating a new LunaSecurityHttpClient from the injected factory on every call. Login
 * runs from doGetAuthenticationInfo through the client to postAuthentication, which turns a
 * positive answer into a CredentialsAuthenticationInfo carrying the user's credentials id.
 * Authorization sends the primary principal's string form to the client. The URLs, the
 * service-account name and password, and the factory are set through setters, and the factory must
 * be set before any remote call. The cache methods purge the remote caches and, for authorization,
 * Shiro's local cache as well.
 */
package com.selmevia.security.client.realm;

import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.User;
import com.selmevia.security.CredentialsAuthenticationInfo;
import com.selmevia.security.IpAddressUsernamePasswordToken;
import com.selmevia.security.LunaAuthenticationInfo;
import com.selmevia.security.client.dao.cache.AuthenticationInfoDAO;
import com.selmevia.security.realm.LunaRealm;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.credential.CredentialsMatcher;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.cache.Cache;
import org.apache.shiro.cache.CacheManager;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.springframework.http.HttpEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class WebServiceClientRealm extends AuthorizingRealm implements LunaRealm {
	
    protected final Log logger = LogFactory.getLog(getClass());
	
	protected RestTemplate restTemplate = null;
	protected String authenticationWebServiceURL = "http://localhost:8180/luna/security/service/authc";
	/**
	 * The "{user}" part is a URI template variable that the client fills with the principal's
	 * name.
	 */
	protected String authorizationWebServiceURL = "http://localhost:8180/luna/security/service/authz/{user}";
	protected String authorizationCacheWebServiceURL = "http://localhost:8180/luna/security/service/cache/authz/purge";
	protected String authenticationCacheWebServiceURL = "http://localhost:8180/luna/security/service/cache/authc/{user}";
	protected String userInfoWebServiceURL ="http://localhost:8180/luna/security/service/{user}";
	protected String sslCheckURL = "http://localhost:8180/luna/security/service/checkSsl";
	protected AuthenticationInfoDAO authenticationInfoDao;
	protected LunaSecurityHttpClientFactory httpClientFactory = null;
	/**
	 * The service-account credentials are sent with every administrative request; the client only
	 * logs when either is null.
	 */
	protected String authUsername = null;
	protected String authPassword = null;


	public WebServiceClientRealm() {
		super();
	}
	
	public WebServiceClientRealm(CacheManager cacheManager) {
		super(cacheManager);
	}
	
	public WebServiceClientRealm(CredentialsMatcher matcher) {
		super(matcher);
	}
	
	public WebServiceClientRealm(CacheManager cacheManager, CredentialsMatcher matcher) {
		super(cacheManager, matcher);
	}

	public void setRestTemplate(RestTemplate template) {
		this.restTemplate = template;
	}
	
	@Override
	protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
		
		// The cast requires the factory to produce LunaSecurityHttpClient instances, and each
		// lookup uses a new one.
		LunaSecurityHttpClient securityClient = (LunaSecurityHttpClient) httpClientFactory.newInstance();

		Object principal = principals.getPrimaryPrincipal();
        String user = principal.toString();

		return securityClient.getLunaAuthorizationInfo(authorizationWebServiceURL, user, authUsername, authPassword);

	}

	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {

		LunaSecurityHttpClient securityClient = (LunaSecurityHttpClient) httpClientFactory.newInstance();

		// Spring HTTP errors propagate from here; only a response whose authenticated flag is
		// false becomes an AuthenticationException, in postAuthentication.
		LunaAuthenticationInfo lunaAuthc = securityClient.getLunaAuthenticationInfo(this.authenticationWebServiceURL,token);

        IpAddressUsernamePasswordToken upToken = (IpAddressUsernamePasswordToken) token;
        return postAuthentication(lunaAuthc, upToken.getUsername(), upToken.getPassword());

	}

	/**
	 * The credentials id stays 0 unless the authenticable is a User, and getName() ties the
	 * resulting info to this realm.
	 */
	protected AuthenticationInfo buildAuthenticationInfo(String username, char[] password, Authenticable au) {
		int lunaCredentialsId = 0 ;
		if (au != null && au instanceof User){
        	lunaCredentialsId = ((User) au).getCredentialsId();
        }

        CredentialsAuthenticationInfo authenticationInfo = new CredentialsAuthenticationInfo(username, password, getName(), lunaCredentialsId );
		
		authenticationInfo.setAuthenticable(au);
		return authenticationInfo;
	}

	/**
	 * Widens the inherited protected method to public. Caching still runs through Shiro's
	 * implementation, which calls doGetAuthorizationInfo on a cache miss.
	 */
	@Override
	public AuthorizationInfo getAuthorizationInfo(PrincipalCollection principals) {
		return super.getAuthorizationInfo(principals);
	}
	
	/**
	 * Posts the service-account token to the authorization purge URL, and the request names no
	 * user, so the remote call is the same as in doClearAllAuthorizationCache. It then drops only
	 * this principal's local entry and always returns null.
	 */
	protected AuthenticationInfo doClearAuthorizationCache(AuthenticationToken token) throws AuthenticationException {

		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><lunaToken><password>" + LunaSecurityHttpClient.escapeXml(authPassword)
				+ "</password><username>" + LunaSecurityHttpClient.escapeXml(authUsername) + "</username><ipAddress></ipAddress></lunaToken>";
		
		HttpEntity<String> entity = new HttpEntity<String>(xml);
		LunaSecurityHttpClient securityClient = (LunaSecurityHttpClient) httpClientFactory.newInstance();

		RestTemplate restTemplate = securityClient.createRestTemplate();
		
		ResponseEntity<LunaAuthenticationInfo> response = restTemplate.postForEntity(authorizationCacheWebServiceURL, entity, LunaAuthenticationInfo.class);

		LunaAuthenticationInfo lunaAuthc = response.getBody();
		logger.debug("lunaAuth = " + lunaAuthc.isAuthenticated());
		// The local entry is cleared only after the remote purge returns, because a failed post
		// throws before this line. The key is rebuilt from the token's principal and the realm
		// name.
		clearCachedAuthorizationInfo(new SimplePrincipalCollection(token.getPrincipal(), getName()));

		return null;
	}
	
	/**
	 * Sends the same remote purge, then empties the whole local authorization cache;
	 * getAuthorizationCache returns null when caching is disabled, hence the check.
	 */
	protected AuthenticationInfo doClearAllAuthorizationCache() throws AuthenticationException {

		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><lunaToken><password>" + LunaSecurityHttpClient.escapeXml(authPassword)
				+ "</password><username>" + LunaSecurityHttpClient.escapeXml(authUsername) + "</username><ipAddress></ipAddress></lunaToken>";
		
		HttpEntity<String> entity = new HttpEntity<String>(xml);
		LunaSecurityHttpClient securityClient = (LunaSecurityHttpClient) httpClientFactory.newInstance();

		RestTemplate restTemplate = securityClient.createRestTemplate();
		
		ResponseEntity<LunaAuthenticationInfo> response = restTemplate.postForEntity(authorizationCacheWebServiceURL, entity, LunaAuthenticationInfo.class);

		LunaAuthenticationInfo lunaAuthc = response.getBody();
		logger.debug("lunaAuth = " + lunaAuthc.isAuthenticated());
		
		Cache<Object, AuthorizationInfo> cache = getAuthorizationCache();
		if (cache != null) {
			cache.clear();
		}
		return null;
	}
	
	 /**
	  * Purges only the remote authentication cache for this user; this method leaves Shiro's local
	  * authentication cache untouched.
	  */
	 protected void doClearAuthenticationCache(
	     PrincipalCollection principals) throws AuthenticationException{
		 
		 String username = principals.getPrimaryPrincipal().toString();

		LunaSecurityHttpClient securityClient = (LunaSecurityHttpClient) httpClientFactory.newInstance();

		 securityClient.clearAuthenticationCache(this.authenticationCacheWebServiceURL,username, this.authUsername, this.authPassword);

	}

	 public User getUser(String username){
		 
		 LunaSecurityHttpClient securityClient = (LunaSecurityHttpClient) httpClientFactory.newInstance();
		 return securityClient.getUserInfo(userInfoWebServiceURL, username, this.authUsername, this.authPassword);
	 }

	 /**
	  * Asks the service on every call, with no caching of the answer.
	  */
	 public boolean isSslEnabled(){
		 LunaSecurityHttpClient securityClient = (LunaSecurityHttpClient) httpClientFactory.newInstance();
		 return securityClient.isSslEnabled(sslCheckURL, this.authUsername, this.authPassword);
	 }
	
	 /**
	  * These public entry points call the protected do* methods and discard their null return.
	  */
	 public void clearAuthorizationCache(AuthenticationToken token){
		 doClearAuthorizationCache(token);
	 }
	
	 public void clearAllAuthorizationCache(){
		 doClearAllAuthorizationCache();
	 }
	
	 public void clearAuthenticationCache(PrincipalCollection principals){
		 doClearAuthenticationCache(principals);
	 }

	/**
	 * An authenticated answer yields info built from the user the service returned. Otherwise the
	 * service's message is kept as the cause of the thrown AuthenticationException.
	 */
	private AuthenticationInfo postAuthentication(LunaAuthenticationInfo lunaAuthc, String username, char[] password) throws AuthenticationException {
		AuthenticationInfo info = null;

		if (lunaAuthc.isAuthenticated()) {
			info = this.buildAuthenticationInfo(username, password, lunaAuthc.getUser());

		} else {
			// we throw this in case of authentication failure
			throw new AuthenticationException("Authentication failed.", new Exception(lunaAuthc.getMessage()));

		}
		return info;
	}
	
	
	public void setAuthenticationWebServiceURL(String authcURL) {
		this.authenticationWebServiceURL = authcURL;
	}
	
	public void setAuthorizationWebServiceURL(String authzURL) {
		this.authorizationWebServiceURL = authzURL;
	}
	
	public String getUserInfoWebServiceURL() {
		return userInfoWebServiceURL;
	}

	public void setUserInfoWebServiceURL(String userURL) {
		this.userInfoWebServiceURL = userURL;
	}
	
	public void setAuthorizationCacheWebServiceURL(String authzCacheURL) {
		this.authorizationCacheWebServiceURL = authzCacheURL;
	}

	public void setAuthenticationInfoDao(AuthenticationInfoDAO authenticationInfoDao) {
		this.authenticationInfoDao = authenticationInfoDao;
	}
	
	public void setAuthenticationCacheWebServiceURL(String authenticationCacheWebServiceURL) {
		this.authenticationCacheWebServiceURL = authenticationCacheWebServiceURL;
	}
	
	public String getAuthUsername() {
		return authUsername;
	}
	
	public void setAuthUsername(String username) {
		this.authUsername = username;
	}
	
	public String getAuthPassword() {
		return authPassword;
	}
	
	public void setAuthPassword(String password) {
		this.authPassword = password;
	}

	public LunaSecurityHttpClientFactory getHttpClientFactory() {
		return httpClientFactory;
	}

	public void setHttpClientFactory(LunaSecurityHttpClientFactory factory) {
		this.httpClientFactory = factory;
	}

	public void setSslCheckURL(String sslCheckURL) {
		this.sslCheckURL = sslCheckURL;
	}
}
