package com.zoho.authentication.oauth;

/**
 * Transformer Interface for transforming the key value of the oauth service provider config and key value of particular feature provided by the provider
 * to different values based on the requirement of the implementing class.
 */
public interface OAuthConfigTransformer {

    /**
     * Transforms each property value in the provided {@link OAuthSettings}.
     *
     * This method should be overridden to apply the transformation logic on the key-value pairs
     * of the OAuth configuration, such as changing values, encrypting, or decrypting settings.
     *
     * @param oAuthSettings The {@link OAuthSettings} object representing the provider configuration.
     * @return The modified {@link OAuthSettings} object with transformed values.
     * @throws OAuthException if any error occurs during transformation.
     */
    default OAuthSettings transformProvider(OAuthSettings oAuthSettings) throws OAuthException {
        // The default returns the same instance unchanged, so an implementation overrides only the
        // method it needs and providers otherwise pass through untouched.
        return oAuthSettings;
    }

    /**
     * Transforms each property value in the provided {@link OAuthFeature}.
     *
     * This method should be overridden to modify the key-value pairs within the feature object.
     * The transformation may involve operations like value modification or encryption/decryption of feature settings.
     *
     * @param oAuthFeature The {@link OAuthFeature} object representing the feature configuration.
     * @return The modified {@link OAuthFeature} object with transformed values.
     * @throws OAuthException if any error occurs during transformation.
     */
    default OAuthFeature transformFeature(OAuthFeature oAuthFeature) throws OAuthException {
        // This default is also an identity, so a feature passes through unchanged unless an
        // implementation overrides it.
        return oAuthFeature;
    }
}
