package telvabex.plugins.archive;

import java.util.Map;

import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Archive account information
 */
public interface ArchiveAccount {

    /**
     * Name of account metadata flag for is_default setting
     */
    String DATA_FLAG_IS_DEFAULT = "is_default";
    /**
     * Name of account metadata flag for in_use setting
     */
    String DATA_FLAG_IN_USE = "in_use";
    /**
     * Returns the identifier for the account
     *
     * @return the account identifier as a string
     */
    String getIdentifier();

    /**
     * Checks if this account has been setup as the default
     *
     * @return true if this is the default account, false otherwise
     */
    boolean isDefault();

    /**
     * Checks if this account has been marked as in use
     *
     * @return true if this account is marked as in use
     */
    boolean isInUse();

    /**
     * Returns whether any of the mandatory parameters of the archive account
     * haven't been supplied yet.
     *
     * @return true if one or more mandatory parameter values is unspecified
     * else false.
     */
    boolean isMissingMandatoryValue();

    /**
     * Updates this connection archive parameters
     *
     * @param paramsIn a map of param names and values
     */
    void updateFromCommandParams(Map<String, String> paramsIn);

    /**
     * Updates this connection archive parameters
     *
     * @param details the archive parameters settings
     */
    void updateArchiveParameters(ArchiveParameters details);

    /**
     * Returns the full archive account information as a JSONObject
     *
     * @return the full archive account description
     */
    JSONObject getAsJSONObject();

}
