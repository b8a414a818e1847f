/*
 * Empty interface that declares no methods.
 */
package com.selmevia.security.client.dao.cache;

public interface AuthenticationInfoDAO {
}
