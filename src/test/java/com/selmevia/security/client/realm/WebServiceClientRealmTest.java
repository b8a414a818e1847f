/*
 * Runs the web service client realm against a LunaSecurityServer that is started once on a free
 * loopback port. The server reads the same properties file as the test, so expected passwords,
 * roles, ids and the checkSsl flag all come from one source. Before each test, a new realm is
 * pointed at the service URLs and placed in a new DefaultSecurityManager with an in-memory cache
 * manager. That way, a wrong service password or cached entries from one test never reach another.
 * Only the server's static PURGED list is shared between tests.
 */
package com.selmevia.security.client.realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selmevia.security.CredentialsAuthenticationInfo;
import com.selmevia.security.IpAddressUsernamePasswordToken;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import luna.LunaSecurityServer;

import org.apache.shiro.authc.AccountException;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.cache.MemoryConstrainedCacheManager;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.subject.Subject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class WebServiceClientRealmTest {

    static final String DATA = "stubs/users.properties";
    /**
     * Holds keys such as alice.password, bob.roles, bob.credentialsId, luna.password and checkSsl;
     * tests read expected values from here rather than from literals.
     */
    static final Properties users = new Properties();
    static HttpServer server;
    static String base;

    WebServiceClientRealm realm;
    DefaultSecurityManager securityManager;

    @BeforeClass
    public static void startService() throws Exception {
        try (FileReader reader = new FileReader(DATA, StandardCharsets.UTF_8)) {
            users.load(reader);
        }
        // Port 0 lets the system choose a free port, so base is built from the port actually
        // bound.
        server = LunaSecurityServer.start(0, DATA);
        base = "http://localhost:" + server.getAddress().getPort() + "/luna/security/service";
    }

    @AfterClass
    public static void stopService() {
        server.stop(0);
    }

    @Before
    public void wireRealm() {
        realm = new WebServiceClientRealm();
        realm.setAuthenticationWebServiceURL(base + "/authc");
        // The {user} placeholders are left for the realm; cachesArePurged expects the one in the
        // authentication cache URL to become the username.
        realm.setAuthorizationWebServiceURL(base + "/authz/{user}");
        realm.setAuthorizationCacheWebServiceURL(base + "/cache/authz/purge");
        realm.setAuthenticationCacheWebServiceURL(base + "/cache/authc/{user}");
        realm.setUserInfoWebServiceURL(base + "/{user}");
        realm.setSslCheckURL(base + "/checkSsl");
        realm.setHttpClientFactory(new LunaSecurityHttpClientFactory());
        realm.setAuthUsername("luna");
        // The service credentials are the luna account's; rolesAndPermissionsComeFromTheService
        // expects luna to hold every permission.
        realm.setAuthPassword(users.getProperty("luna.password"));
        securityManager = new DefaultSecurityManager(realm);
        // Without a cache manager the realm would have no authorization cache for cachesArePurged
        // to count.
        securityManager.setCacheManager(new MemoryConstrainedCacheManager());
    }

    /**
     * A new subject for each call, so logins in one test do not share a session; the password is
     * read from the key username + ".password".
     */
    Subject login(String username) {
        Subject subject = new Subject.Builder(securityManager).buildSubject();
        subject.login(token(username, users.getProperty(username + ".password")));
        return subject;
    }

    static IpAddressUsernamePasswordToken token(String username, String password) {
        return new IpAddressUsernamePasswordToken(username, password, "127.0.0.1");
    }

    @Test
    public void logsInThroughTheService() {
        assertEquals("alice", login("alice").getPrincipal());
        // Calls the realm itself, since the subject exposes only the principal and not the
        // credentials id.
        CredentialsAuthenticationInfo info = (CredentialsAuthenticationInfo) realm.getAuthenticationInfo(token("alice", users.getProperty("alice.password")));
        assertEquals(Integer.parseInt(users.getProperty("alice.credentialsId")), info.getCredentialsId());
        // bob's password holds & and <, which the client escapes in its XML
        assertTrue(users.getProperty("bob.password").matches(".*[&<].*"));
        assertEquals("bob", login("bob").getPrincipal());
    }

    @Test
    public void refusedLoginsThrow() {
        Subject subject = new Subject.Builder(securityManager).buildSubject();
        try {
            // The server refuses with a message naming the user, and the test expects that message
            // on the cause, not on the exception itself.
            subject.login(token("alice", "wrong"));
            fail("wrong password logged in");
        } catch (AuthenticationException e) {
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("alice"));
        }
        try {
            // Only AccountException is caught here, so a refusal of any other
            // AuthenticationException type fails the test.
            subject.login(token(null, "any"));
            fail("null username logged in");
        } catch (AccountException e) {
            assertFalse(subject.isAuthenticated());
        }
    }

    @Test
    public void rolesAndPermissionsComeFromTheService() {
        Subject bob = login("bob");
        // bob.roles is passed whole as one role name, so this holds only while that key lists a
        // single role.
        assertTrue(bob.hasRole(users.getProperty("bob.roles")));
        assertFalse(bob.hasRole(users.getProperty("alice.roles")));
        assertTrue(bob.isPermitted("report:view"));
        assertFalse(bob.isPermitted("document:write"));
        assertTrue(login("luna").isPermitted("anything:at:all"));
        // Login still succeeds with the wrong service password, because the test expects the
        // authentication post to need only the user's own credentials. The role check afterwards
        // fetches authorization info, which needs the service password, and alice is not cached
        // yet in this fresh realm.
        realm.setAuthPassword("wrong");
        try {
            login("alice").hasRole("editor");
            fail("authorized with a wrong service password");
        } catch (AuthorizationException e) {
            assertTrue(e.getMessage().contains("401"));
        }
    }

    @Test
    public void userInfoAndSslSetting() {
        assertEquals(Integer.parseInt(users.getProperty("bob.credentialsId")), realm.getUser("bob").getCredentialsId());
        assertEquals(Boolean.parseBoolean(users.getProperty("checkSsl")), realm.isSslEnabled());
        try {
            // An unknown user surfaces as Spring's HttpClientErrorException with the 404 status,
            // not as a Shiro exception.
            realm.getUser("nobody");
            fail("an unknown user has info");
        } catch (HttpClientErrorException e) {
            assertEquals(HttpStatus.NOT_FOUND, e.getStatusCode());
        }
        realm.setAuthPassword("wrong");
        try {
            realm.isSslEnabled();
            fail("the SSL setting was read with a wrong service password");
        } catch (HttpClientErrorException e) {
            assertEquals(HttpStatus.UNAUTHORIZED, e.getStatusCode());
        }
    }

    @Test
    public void cachesArePurged() {
        // the service password holds &, which the cache calls escape in their XML
        assertTrue(users.getProperty("luna.password").contains("&"));
        Subject alice = login("alice");
        // Each role check fills the authorization cache for that user, giving the two entries
        // asserted below.
        alice.hasRole("editor");
        login("bob").hasRole("viewer");
        assertEquals(2, realm.getAuthorizationCache().size());
        // PURGED is static and outlives each test, and logins add nothing to it, so clearing here
        // leaves only the purges made below.
        LunaSecurityServer.PURGED.clear();
        // Clearing one token removes only alice's local entry, yet the expected PURGED record
        // shows this call also purging authorization for all users on the service.
        realm.clearAuthorizationCache(token("alice", users.getProperty("alice.password")));
        assertEquals(1, realm.getAuthorizationCache().size());
        realm.clearAllAuthorizationCache();
        assertEquals(0, realm.getAuthorizationCache().size());

        realm.clearAuthenticationCache(alice.getPrincipals());
        // Expected order: one service purge from the single-token clear, one from the clear-all,
        // then the authentication purge with {user} filled as alice.
        assertEquals("[authz for all, authz for all, authc for alice]", LunaSecurityServer.PURGED.toString());
    }

    @Test
    public void postsAuthenticationDirectly() {
        // Uses the client without any realm, so no Shiro subject or cache is involved.
        LunaSecurityClient client = new LunaSecurityHttpClientFactory().newInstance();
        assertTrue(client.postLunaAuthenticationInfo(base + "/authc", "alice", users.getProperty("alice.password"), "127.0.0.1").isAuthenticated());
        assertFalse(client.postLunaAuthenticationInfo(base + "/authc", "alice", "wrong", "127.0.0.1").isAuthenticated());
        try {
            // An unknown path is answered with 404, and the test expects the client to turn that
            // into an AuthenticationException naming the status, rather than returning a result.
            client.postLunaAuthenticationInfo(base + "/no-such-call", "alice", users.getProperty("alice.password"), "127.0.0.1");
            fail("a failed post returned");
        } catch (AuthenticationException e) {
            assertTrue(e.getMessage().contains("404"));
        }
    }
}
