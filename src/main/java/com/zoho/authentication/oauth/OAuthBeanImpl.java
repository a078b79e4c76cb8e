package com.zoho.authentication.oauth;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * OAuthBeanImpl implements the OAuthBean interface and provides the implementation for managing 
 * OAuth providers and their features.
 */
public class OAuthBeanImpl implements OAuthBean
{
    /**
     * Every mutating method writes to the database first and touches the OAuthUtil cache only
     * after that write succeeds. A database failure therefore leaves the cache unchanged, while a
     * cache failure after a successful write leaves the two out of step. Database errors map to
     * codes 28, 33, 34 and 36, and cache errors to 30, 32, 35 and 37.
     */
    protected static final Logger LOGGER = Logger.getLogger(OAuthBeanImpl.class.getName());

    /**
     * Disables a feature by its feature ID.
     * 
     * @param fid The feature ID
     * @throws OAuthException If there is an error disabling the feature
     */
	@Override
	public void disableFeature(long fid) throws OAuthException
	{
		DataObject dataObject = null;
		Row row = null;
		try
		{
			// Only DataAccessException is wrapped in this block. Any other exception raised while
			// reading or changing the row leaves the method unwrapped and skips the cache step.
			Criteria crit1 = new Criteria(Column.getColumn("OAuthFeatures", "ID"), fid, 0);
            dataObject = DataAccess.get("OAuthFeatures", crit1);
            row = dataObject.getRow("OAuthFeatures");
            row.set("ISENABLED", Boolean.valueOf(false));
            dataObject.updateRow(row);
            DataAccess.update(dataObject);
		} catch (DataAccessException e)
		{
			throw new OAuthException("Error in disabling feature in database. " + e.getMessage(), 33);
		}
		try
		{
			// The cache entry is rebuilt from the same row that was just written, so it holds
			// every stored column of the feature, not only the changed flag.
			OAuthUtil.getFeaturesMap().put(Long.valueOf(fid), OAuthUtil.getFeature(row));
		} catch (Throwable t)
		{
			throw new OAuthException("Error in disabling feature in cache. " + t.getMessage(), 30);
		}
	}

    /**
     * Disables a provider by its provider ID.
     *
     * @param pid The provider ID
     * @throws OAuthException If there is an error disabling the provider
     */
	@Deprecated
	@Override
	public void disableProvider(long pid) throws OAuthException
	{
		DataObject dataObject = null;
		Row row = null;
		try
		{
			Criteria crit1 = new Criteria(Column.getColumn("OAuthProviders", "ID"), pid, 0);
            dataObject = DataAccess.get("OAuthProviders", crit1);
            row = dataObject.getRow("OAuthProviders");
            row.set("ISENABLED", Boolean.valueOf(false));
            dataObject.updateRow(row);
            DataAccess.update(dataObject);
		} catch (DataAccessException e)
		{
			throw new OAuthException("Error in disabling provider in database. " + e.getMessage(), 33);
		}
		try
		{
			// The cached settings come from the updated row via getSettings and replace whatever
			// object was cached under this ID.
			OAuthUtil.getProvidersMap().put(Long.valueOf(pid), OAuthUtil.getSettings(row));
		} catch (Throwable t)
		{
			throw new OAuthException("Error in disabling provider in cache. " + t.getMessage(), 30);
		}
	}

    /**
     * Enables a feature by its feature ID.
     * 
     * @param fid The feature ID
     * @throws OAuthException If there is an error enabling the feature
     */
	@Override
	public void enableFeature(long fid) throws OAuthException
	{
		DataObject dataObject = null;
		Row row = null;
		try
		{
			Criteria crit1 = new Criteria(Column.getColumn("OAuthFeatures", "ID"), fid, 0);
            dataObject = DataAccess.get("OAuthFeatures", crit1);
            row = dataObject.getRow("OAuthFeatures");
            row.set("ISENABLED", Boolean.valueOf(true));
            dataObject.updateRow(row);
            DataAccess.update(dataObject);
		} catch (DataAccessException e)
		{
			throw new OAuthException("Error in enabling feature in database. " + e.getMessage(), 33);
		}
		try
		{
			OAuthUtil.getFeaturesMap().put(Long.valueOf(fid), OAuthUtil.getFeature(row));
		} catch (Throwable t)
		{
			throw new OAuthException("Adding new provider to cache failed. " + t.getMessage(), 32);
		}
	}

    /**
     * Enables a provider by its provider ID.
     * 
     * @param pid The provider ID
     * @throws OAuthException If there is an error enabling the provider
     */
	@Deprecated
	@Override
	public void enableProvider(long pid) throws OAuthException
	{
		DataObject dataObject = null;
		Row row = null;
		try
		{
			Criteria crit1 = new Criteria(Column.getColumn("OAuthProviders", "ID"), pid, 0);
            dataObject = DataAccess.get("OAuthProviders", crit1);
            row = dataObject.getRow("OAuthProviders");
            row.set("ISENABLED", Boolean.valueOf(true));
            dataObject.updateRow(row);
            DataAccess.update(dataObject);
		} catch (DataAccessException e)
		{
			throw new OAuthException("Error in enabling provider in database. " + e.getMessage(), 33);
		}
		try
		{
			OAuthUtil.getProvidersMap().put(Long.valueOf(pid), OAuthUtil.getSettings(row));
		} catch (Throwable t)
		{
			throw new OAuthException("Adding new provider to cache failed. " + t.getMessage(), 32);
		}
	}

    /**
     * Updates a feature's property value.
     * 
     * @param fid The feature ID
     * @param column The column name to update
     * @param value The new value for the column
     * @throws OAuthException If there is an error updating the feature
     */
	@Override
	public void updateFeature(long fid, String column, Object value) throws OAuthException
	{
		DataObject dataObject = null;
		Row row = null;
		try
		{
			Criteria crit1 = new Criteria(Column.getColumn("OAuthFeatures", "ID"), fid, 0);
            dataObject = DataAccess.get("OAuthFeatures", crit1);
            row = dataObject.getRow("OAuthFeatures");
            // The column name is upper-cased first, so callers may pass it in any case. The value
            // is stored as given, null included.
            row.set(column.toUpperCase(), value);
            dataObject.updateRow(row);
            DataAccess.update(dataObject);
		} catch (DataAccessException e)
		{
			throw new OAuthException("Error in updating feature details in database. " + e.getMessage(), 33);
		}
		try
		{
			// Unlike the other cache steps, this catch takes Exception rather than Throwable, so
			// an Error from building the feature propagates unwrapped.
			OAuthUtil.getFeaturesMap().put(Long.valueOf(fid), OAuthUtil.getFeature(row));
		} catch (Exception e)
		{
			throw new OAuthException("Error in updating feature details in cache. " + e.getMessage(), 30);
		}
	}

    /**
     * Updates a provider's property value.
     * 
     * @param pid The provider ID
     * @param column The column name to update
     * @param value The new value for the column
     * @throws OAuthException If there is an error updating the provider
     */
	@Override
	public void updateProvider(long pid, String column, Object value) throws OAuthException
	{
		DataObject dataObject = null;
		Row row = null;
		try
		{
			Criteria crit1 = new Criteria(Column.getColumn("OAuthProviders", "ID"), pid, 0);
            dataObject = DataAccess.get("OAuthProviders", crit1);
            row = dataObject.getRow("OAuthProviders");
            row.set(column.toUpperCase(), value);
            dataObject.updateRow(row);
            DataAccess.update(dataObject);
		} catch (DataAccessException e)
		{
			throw new OAuthException("Error in updating provider details in database. " + e.getMessage(), 33);
		}
		try
		{
			OAuthUtil.getProvidersMap().put(Long.valueOf(pid), OAuthUtil.getSettings(row));
		} catch (Throwable t)
		{
			throw new OAuthException("Adding new provider to cache failed. " + t.getMessage(), 30);
		}
	}

    /**
     * Deletes a feature by its feature ID.
     * 
     * @param fid The feature ID
     * @throws OAuthException If there is an error deleting the feature
     */
	@Override
	public void deleteFeature(long fid) throws OAuthException
	{
		// A row carrying only the ID is enough for the delete, and no read is done first.
		Row r = new Row("OAuthFeatures");
		r.set("ID", Long.valueOf(fid));
		try 
		{
			DataAccess.delete(r);
		} catch (DataAccessException e) 
		{
			throw new OAuthException("Error in deleting feature from database. " + e.getMessage(), 34);
		}
		try {
			// Reached only after the database delete succeeded. A failed delete leaves the cached
			// feature in place.
			OAuthUtil.getFeaturesMap().remove(Long.valueOf(fid));
		} catch (Exception e) {
			throw new OAuthException("Error in deleting feature from cache. " + e.getMessage(), 35);
		}
	}

    /**
     * Adds a new feature with detailed configuration.
     * 
     * @param pid The provider ID
     * @param name The feature name
     * @param description The feature description
     * @param getResourceURL The resource URL
     * @param clientSecret The client secret
     * @param scope The scope
     * @param userProperty The user property
     * @param mappedProperty The mapped property
     * @param featureRedirectURL The redirect URL
     * @param isRefreshTokenSupported Whether refresh token is supported
     * @param errorRedirectURL The error redirect URL
     * @param logoutURL The logout URL
     * @param isEnabled Whether the feature is enabled
     * @throws OAuthException If there is an error adding the feature
     */
	@SuppressWarnings("resource")
	@Override
	public void addFeature(long pid, String name, String description, String getResourceURL, String clientSecret, String scope, String userProperty, String mappedProperty, 
			String featureRedirectURL, boolean isRefreshTokenSupported, String errorRedirectURL, String logoutURL, boolean isEnabled) throws OAuthException 
	{
		// The mandatory inputs are a non-zero provider ID and a non-empty name, resource URL,
		// client secret, scope and feature redirect URL. Any miss throws code 22 and nothing is
		// written. Description, user property, mapped property and the other URLs are optional.
		if (pid != 0 && name != null && !name.isEmpty() && getResourceURL != null && !getResourceURL.isEmpty() && clientSecret != null && !clientSecret.isEmpty()
				&& scope != null && !scope.isEmpty() && featureRedirectURL != null && !featureRedirectURL.isEmpty()) 
		{
			WritableDataObject dobj = new WritableDataObject();
			Row r = new Row("OAuthFeatures");
			r.set("PROVIDER_ID", Long.valueOf(pid));
			r.set("NAME", name);
			// Description is set even when null. The optional columns below are set only when
			// non-null, so an absent value leaves the column unset rather than explicitly null.
			r.set("DESCRIPTION", description);
			r.set("GETRESOURCEURL", getResourceURL);
			r.set("CLIENTSECRET", clientSecret);
			r.set("SCOPE", scope);
			if (userProperty != null) {
				r.set("USERPROPERTY", userProperty);
			}
			if (mappedProperty != null) {
				r.set("MAPPEDPROPERTY", mappedProperty);
			}
			r.set("FEATUREREDIRECTURL", featureRedirectURL);
			// The flags are written only when true. False leaves the column unset, so the stored
			// value then depends on the table's default.
			if (isRefreshTokenSupported) {
				r.set("SUPPORTSREFRESHTOKEN", Boolean.valueOf(true));
			}
			if (errorRedirectURL != null) {
				r.set("ERRORREDIRECTURL", errorRedirectURL);
			}
			if (logoutURL != null) {
				r.set("LOGOUTURL", logoutURL);
			}
			if (isEnabled) {
				r.set("ISENABLED", Boolean.valueOf(true));
			}
			try 
			{
				dobj.addRow(r);
				DataAccess.add(dobj);
			} catch (Throwable t) 
			{
				throw new OAuthException("Error in adding feature details in database. " + t.getMessage(), 36);
			}
			try 
			{
				// The row is built without an ID, so the cache key is read back only after
				// DataAccess.add has run.
				OAuthUtil.getFeaturesMap().put(r.getLong("ID"), OAuthUtil.getFeature(r));
			} catch (Throwable e) 
			{
				throw new OAuthException("Error in adding feature details in cache. " + e.getMessage(), 37);
			}
		} else {
			throw new OAuthException("Mandatory columns should not be null in table OAuthFeatures. ", 22);
		}
	}

    /**
     * Adds a new feature with basic configuration.
     * 
     * @param pid The provider ID
     * @param name The feature name
     * @param description The feature description
     * @param getResourceURL The resource URL
     * @param clientSecret The client secret
     * @param scope The scope
     * @param userProperty The user property
     * @param mappedProperty The mapped property
     * @param featureRedirectURL The redirect URL
     * @throws OAuthException If there is an error adding the feature
     */
	@Deprecated
	@SuppressWarnings("resource")
	@Override
	public void addFeature(long pid, String name, String description, String getResourceURL, String clientSecret, String scope, String userProperty, String mappedProperty, 
			String featureRedirectURL) throws OAuthException 
	{
		// This overload runs the same checks as the full one but never sets the refresh-token
		// flag, the enabled flag, or the error and logout URLs, so those columns are left unset.
		if (pid != 0 && name != null && !name.isEmpty() && getResourceURL != null && !getResourceURL.isEmpty() && clientSecret != null && !clientSecret.isEmpty()
				&& scope != null && !scope.isEmpty() && featureRedirectURL != null && !featureRedirectURL.isEmpty()) 
		{
			WritableDataObject dobj = new WritableDataObject();
			Row r = new Row("OAuthFeatures");
			r.set("PROVIDER_ID", Long.valueOf(pid));
			r.set("NAME", name);
			r.set("DESCRIPTION", description);
			r.set("GETRESOURCEURL", getResourceURL);
			r.set("CLIENTSECRET", clientSecret);
			r.set("SCOPE", scope);
			if (userProperty != null) {
				r.set("USERPROPERTY", userProperty);
			}
			if (mappedProperty != null) {
				r.set("MAPPEDPROPERTY", mappedProperty);
			}
			r.set("FEATUREREDIRECTURL", featureRedirectURL);
			try 
			{
				dobj.addRow(r);
				DataAccess.add(dobj);
			} catch (Throwable t) 
			{
				throw new OAuthException("Error in adding feature details in database. " + t.getMessage(), 36);
			}
			try 
			{
				OAuthUtil.getFeaturesMap().put(r.getLong("ID"), OAuthUtil.getFeature(r));
			} catch (Throwable e) 
			{
				throw new OAuthException("Error in adding feature details in cache. " + e.getMessage(), 37);
			}
		} else {
			throw new OAuthException("Mandatory columns should not be null in table OAuthFeatures. ", 22);
		}
	}

    /**
     * Adds a new OAuth provider with the given settings.
     * 
     * @param oauthsettings The OAuth settings for the provider
     * @throws OAuthException If there is an error adding the provider
     */
	@SuppressWarnings("resource")
	@Override
	public void addProvider(OAuthSettings oauthsettings) throws OAuthException
	{
		// Null settings fail with code 20 before the mandatory-field check, which fails with code
		// 22.
		if (oauthsettings == null) {
			throw new OAuthException("Provider object cannot be null. ", 20);
		}
		// The mandatory fields are a non-empty name, endpoint URL, token URL and client ID. The
		// revoke URL is written even when null, and both flags are always written, false included.
		if ((oauthsettings.getName() != null) && (!oauthsettings.getName().isEmpty()) && (oauthsettings.getEndpointURL() != null) && (!oauthsettings.getEndpointURL().isEmpty()) && 
				(oauthsettings.getTokenURL() != null) && (!oauthsettings.getTokenURL().isEmpty()) && (oauthsettings.getClientID() != null) && (!oauthsettings.getClientID().isEmpty()))
		{
			WritableDataObject dobj = new WritableDataObject();
			Row r = new Row("OAuthProviders");
			r.set("NAME", oauthsettings.getName());
			r.set("ENDPOINTURL", oauthsettings.getEndpointURL());
			r.set("TOKENURL", oauthsettings.getTokenURL());
			r.set("CLIENTID", oauthsettings.getClientID());
			r.set("REVOKETOKENURL", oauthsettings.getRevokeTokenURL());
			r.set("ISENABLED", Boolean.valueOf(oauthsettings.isEnabled()));
			r.set("GETREFRESHTOKEN", Boolean.valueOf(oauthsettings.isGetRefreshToken()));
			try {
				dobj.addRow(r);
				DataAccess.add(dobj);
			} catch (DataAccessException e) {
				// Only this database failure is logged before being rethrown, here with code 28.
				LOGGER.log(Level.WARNING, e.toString());
				throw new OAuthException("Error in adding provider to database. " + e.getMessage(), 28);
			}
			try
			{
				// The caller's settings object is cached as given rather than rebuilt from the
				// row, unlike the enable, disable and update paths. The ID is read back after the
				// add.
				OAuthUtil.getProvidersMap().put(r.getLong("ID"), oauthsettings);
			} catch (Throwable t) {
				// This exception carries no error code, unlike every other failure in this class.
				throw new OAuthException("Adding new provider to cache failed. " + t.getMessage());
			}
		} else {
			throw new OAuthException("Mandatory columns should not be null in table OAuthProviders.", 22);
		}
	}

    /**
     * Deletes a provider by its provider ID.
     * 
     * @param pid The provider ID to delete
     * @throws OAuthException If there is an error deleting the provider
     */
	@Override
	public void deleteProvider(long pid) throws OAuthException
	{
		Row r = new Row("OAuthProviders");
		// The ID is set by column index 1, while the cache key below is read by the name ID, so
		// both must refer to the same column.
		r.set(1, Long.valueOf(pid));
		try 
		{
			DataAccess.delete(r);
		} catch (Throwable t) {
			throw new OAuthException("Error in deleting provider from database. " + t.getMessage(), 34);
		}
		try
		{
			OAuthUtil.getProvidersMap().remove(r.getLong("ID"));
		} catch (Throwable t) {
			throw new OAuthException("Error in deleting provider from cache. " + t.getMessage(), 35);
		}
	}

    /**
     * Adds a new feature to a provider.
     * 
     * @param oAuthFeature The OAuth feature to add
     * @throws OAuthException If there is an error adding the feature
     */
	@SuppressWarnings("resource")
	@Override
	public void addFeature(OAuthFeature oAuthFeature) throws OAuthException 
	{
		// The mandatory fields match the long overload but are read from the feature object, and a
		// miss throws code 22. PROTOCOL and KEYNAME are written only by this overload.
		if (oAuthFeature.getPid() != 0 && oAuthFeature.getName() != null && !oAuthFeature.getName().isEmpty() && oAuthFeature.getResourceURL() != null && !oAuthFeature.getResourceURL().isEmpty() && oAuthFeature.getClientSecret() != null && !oAuthFeature.getClientSecret().isEmpty()
				&& oAuthFeature.getScope() != null && !oAuthFeature.getScope().isEmpty() && oAuthFeature.getFeatureRedirectURL() != null && !oAuthFeature.getFeatureRedirectURL().isEmpty()) 
		{
			WritableDataObject dobj = new WritableDataObject();
			Row r = new Row("OAuthFeatures");
			r.set("PROVIDER_ID", Long.valueOf(oAuthFeature.getPid()));
			r.set("NAME", oAuthFeature.getName());
			r.set("DESCRIPTION", oAuthFeature.getDescription());
			r.set("GETRESOURCEURL", oAuthFeature.getResourceURL());
			r.set("CLIENTSECRET", oAuthFeature.getClientSecret());
			r.set("SCOPE", oAuthFeature.getScope());
			if (oAuthFeature.getUserProperty() != null) {
				r.set("USERPROPERTY", oAuthFeature.getUserProperty());
			}
			if (oAuthFeature.getMappedProperty() != null) {
				r.set("MAPPEDPROPERTY", oAuthFeature.getMappedProperty());
			}
			if (oAuthFeature.isRefreshTokenSupported()) {
				r.set("SUPPORTSREFRESHTOKEN", Boolean.valueOf(true));
			}
			if (oAuthFeature.isEnabled()) {
				r.set("ISENABLED", Boolean.valueOf(true));
			}
			if (oAuthFeature.getErrorRedirectURL() != null) {
				r.set("ERRORREDIRECTURL", oAuthFeature.getErrorRedirectURL());
			}
			if (oAuthFeature.getLogoutURL() != null) {
				r.set("LOGOUTURL", oAuthFeature.getLogoutURL());
			}
			if (oAuthFeature.getProtocol() != null) {
				r.set("PROTOCOL", oAuthFeature.getProtocol());
			}
			if (oAuthFeature.getKeyName() != null) {
				r.set("KEYNAME", oAuthFeature.getKeyName());
			}
			r.set("FEATUREREDIRECTURL", oAuthFeature.getFeatureRedirectURL());
			try 
			{
				dobj.addRow(r);
				DataAccess.add(dobj);
			} catch (Throwable t) 
			{
				throw new OAuthException("Error in adding feature details in database. " + t.getMessage(), 36);
			}
			try 
			{
				OAuthUtil.getFeaturesMap().put(r.getLong("ID"), OAuthUtil.getFeature(r));
			} catch (Throwable e) 
			{
				throw new OAuthException("Error in adding feature details in cache. " + e.getMessage(), 37);
			}
		} else {
			throw new OAuthException("Mandatory columns should not be null in table OAuthFeatures. ", 22);
		}
	}

}
