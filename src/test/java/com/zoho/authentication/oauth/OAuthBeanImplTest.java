/*
 * Tests OAuthBeanImpl's provider and feature management against the real tables and the OAuthUtil
 * caches. Each add, update, enable, disable and delete is checked both in the stored row and in
 * what getSettingsFromCache or getFeatureFromCache returns. The helpers add a provider or feature
 * and read its generated ID back by name, so every test uses its own names. The tests also pin the
 * error codes for invalid input, and with the Decrypting transformer they check that config built
 * from a row is transformed while the row keeps the stored value.
 */
package com.zoho.authentication.oauth;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import org.junit.jupiter.api.Test;

class OAuthBeanImplTest
{
	private final OAuthBeanImpl bean = new OAuthBeanImpl();

	/**
	 * Reads the table directly and bypasses the caches, so assertions see what was stored; it
	 * returns null once the row is deleted.
	 */
	static Row row(String table, long id) throws Exception
	{
		return DataAccess.get(table, new Criteria(Column.getColumn(table, "ID"), id, 0)).getRow(table);
	}

	/**
	 * The generated ID is found by NAME, so names must stay unique across all tests that share the
	 * database.
	 */
	static long addProvider(OAuthBean bean, String name) throws Exception
	{
		bean.addProvider(new OAuthSettings.OAuthSettingsBuilder(name, "http://127.0.0.1:1/auth", "http://127.0.0.1:1/token", "client").build());
		return (Long) AuthDBUtil.getObject("OAuthProviders", "ID", "NAME", name);
	}

	static long addFeature(OAuthBean bean, long pid, String name) throws Exception
	{
		// Setting userProperty and keyName fills the USERPROPERTY and KEYNAME columns, which the
		// tests read back.
		bean.addFeature(new OAuthFeature.OAuthFeatureBuilder(name, pid, "http://127.0.0.1:1/user", "secret", "email", "http://127.0.0.1:1/cb")
				.userProperty("email").keyName("key").build());
		return (Long) AuthDBUtil.getObject("OAuthFeatures", "ID", "NAME", name);
	}

	@Test
	void addProviderStoresRowAndCachesSettings() throws Exception
	{
		long pid = addProvider(bean, "add-provider");
		assertEquals("http://127.0.0.1:1/token", row("OAuthProviders", pid).get("TOKENURL"));
		// A provider built without isEnabled is stored as false.
		assertEquals(false, row("OAuthProviders", pid).get("ISENABLED"));
		// addProvider also puts the settings in the cache, so they can be read without a row
		// lookup.
		assertEquals("client", OAuthUtil.getProvidersMap().get(pid).getClientID());

		// Null settings give code 20, and an empty client ID gives code 22.
		assertEquals(20, assertThrows(OAuthException.class, () -> bean.addProvider(null)).getErrorCode());
		OAuthSettings noClient = new OAuthSettings.OAuthSettingsBuilder("no-client", "http://a", "http://t", "").build();
		assertEquals(22, assertThrows(OAuthException.class, () -> bean.addProvider(noClient)).getErrorCode());
	}

	@Test
	@SuppressWarnings("deprecation")
	void changeProviderRebuildsCacheFromRow() throws Exception
	{
		long pid = addProvider(bean, "change-provider");
		// Here the field is named "tokenUrl", while configuredTransformerAppliesToRowBuiltSettings
		// passes the column name "CLIENTID"; both reach the stored row.
		bean.updateProvider(pid, "tokenUrl", "http://127.0.0.1:2/token");
		bean.enableProvider(pid);
		assertEquals(true, row("OAuthProviders", pid).get("ISENABLED"));
		// The cache shows the new URL and flag without any removal, so update and enable refresh
		// the cached entry themselves.
		assertEquals("http://127.0.0.1:2/token", OAuthUtil.getSettingsFromCache(pid).getTokenURL());
		assertTrue(OAuthUtil.getSettingsFromCache(pid).isEnabled());
		bean.disableProvider(pid);
		assertFalse(OAuthUtil.getSettingsFromCache(pid).isEnabled());

		// A cache miss reads the row back.
		OAuthUtil.getProvidersMap().remove(pid);
		assertEquals("http://127.0.0.1:2/token", OAuthUtil.getSettingsFromCache(pid).getTokenURL());
	}

	@Test
	void deleteProviderRemovesRowAndCacheEntry() throws Exception
	{
		long pid = addProvider(bean, "delete-provider");
		bean.deleteProvider(pid);
		assertNull(row("OAuthProviders", pid));
		assertFalse(OAuthUtil.getProvidersMap().containsKey(pid));
		// After the delete, a cache miss reaches readRow, which finds no row and throws.
		assertThrows(OAuthException.class, () -> OAuthUtil.getSettingsFromCache(pid));
	}

	@Test
	@SuppressWarnings("deprecation")
	void addFeatureInAllThreeForms() throws Exception
	{
		long pid = addProvider(bean, "feature-provider");
		long fid = addFeature(bean, pid, "builder-feature");
		assertEquals("key", row("OAuthFeatures", fid).get("KEYNAME"));
		assertEquals("email", OAuthUtil.getFeaturesMap().get(fid).getUserProperty());

		// Thirteen-argument form; the asserts below show it stores refresh support, the error
		// redirect URL and an enabled feature.
		bean.addFeature(pid, "long-feature", "d", "http://r", "s", "email", "email", null, "http://cb", true, "http://err", null, true);
		long longFid = (Long) AuthDBUtil.getObject("OAuthFeatures", "ID", "NAME", "long-feature");
		assertEquals(true, row("OAuthFeatures", longFid).get("SUPPORTSREFRESHTOKEN"));
		assertTrue(OAuthUtil.checkEnabledFeature(longFid));
		assertEquals("http://err", OAuthUtil.getFeatureFromCache(longFid).getErrorRedirectURL());

		// The nine-argument form stores the feature disabled.
		bean.addFeature(pid, "short-feature", "d", "http://r", "s", "email", "email", null, "http://cb");
		long shortFid = (Long) AuthDBUtil.getObject("OAuthFeatures", "ID", "NAME", "short-feature");
		assertEquals(false, row("OAuthFeatures", shortFid).get("ISENABLED"));
		assertFalse(OAuthUtil.checkEnabledFeature(shortFid));

		// An empty scope and a pid of 0 are both rejected with code 22.
		assertEquals(22, assertThrows(OAuthException.class,
				() -> bean.addFeature(pid, "no-scope", "d", "http://r", "s", "", "email", null, "http://cb")).getErrorCode());
		assertEquals(22, assertThrows(OAuthException.class,
				() -> bean.addFeature(0, "no-pid", "d", "http://r", "s", "email", "email", null, "http://cb", false, null, null, true)).getErrorCode());
	}

	@Test
	void changeFeatureRebuildsCacheFromRow() throws Exception
	{
		long fid = addFeature(bean, addProvider(bean, "change-feature-provider"), "change-feature");
		bean.updateFeature(fid, "scope", "openid");
		bean.enableFeature(fid);
		assertEquals("openid", row("OAuthFeatures", fid).get("SCOPE"));
		assertEquals("openid", OAuthUtil.getFeatureFromCache(fid).getScope());
		assertTrue(OAuthUtil.checkEnabledFeature(fid));
		bean.disableFeature(fid);
		assertEquals(false, row("OAuthFeatures", fid).get("ISENABLED"));
		assertFalse(OAuthUtil.checkEnabledFeature(fid));
	}

	@Test
	void deleteFeatureRemovesRowAndCacheEntry() throws Exception
	{
		long fid = addFeature(bean, addProvider(bean, "delete-feature-provider"), "delete-feature");
		bean.deleteFeature(fid);
		assertNull(row("OAuthFeatures", fid));
		assertThrows(OAuthException.class, () -> OAuthUtil.getFeatureFromCache(fid));
	}

	/**
	 * Loaded by name through TRANSFORMER_PROPERTY, so it must be public with a no-argument
	 * constructor. It rebuilds objects from the required fields only, so optional fields are
	 * absent from its results.
	 */
	public static class Decrypting implements OAuthConfigTransformer
	{
		@Override
		public OAuthSettings transformProvider(OAuthSettings settings)
		{
			return new OAuthSettings.OAuthSettingsBuilder(settings.getName(), settings.getEndpointURL(), settings.getTokenURL(), "decrypted-" + settings.getClientID()).build();
		}

		@Override
		public OAuthFeature transformFeature(OAuthFeature f)
		{
			return new OAuthFeature.OAuthFeatureBuilder(f.getName(), f.getPid(), f.getResourceURL(), "decrypted-" + f.getClientSecret(), f.getScope(), f.getFeatureRedirectURL()).build();
		}
	}

	@Test
	void configuredTransformerAppliesToRowBuiltSettings() throws Exception
	{
		long pid = addProvider(bean, "transform-provider");
		// The property is set after addProvider, so the provider's cached settings stay
		// untransformed until updateProvider rebuilds them from the row.
		System.setProperty(OAuthUtil.TRANSFORMER_PROPERTY, Decrypting.class.getName());
		try
		{
			long fid = addFeature(bean, pid, "transform-feature");
			// addFeature built the cached feature through the transformer, so the stored "secret"
			// reads back as "decrypted-secret".
			assertEquals("decrypted-secret", OAuthUtil.getFeatureFromCache(fid).getClientSecret());
			bean.updateProvider(pid, "CLIENTID", "stored");
			assertEquals("decrypted-stored", OAuthUtil.getSettingsFromCache(pid).getClientID());
			assertEquals("stored", row("OAuthProviders", pid).get("CLIENTID"));
		}
		finally
		{
			// Cleared in finally because system properties are shared by every test in the JVM,
			// and the later tests expect untransformed config.
			System.clearProperty(OAuthUtil.TRANSFORMER_PROPERTY);
		}
	}
}
