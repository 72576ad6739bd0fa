package CyvoVel;

/**
 * Namespace, profile read and profile write operations over a ProfileContext; implementations
 * report failures as CatalogException.
 */
interface ProfileOperations {

	/**
	 * Sets the namespace string for the profile operations.
	 * 
	 * @param namespace
	 *            The namespace string.
	 */
	public abstract void setNamespace(String namespace);

	/**
	 * Sets the profile.
	 * 
	 * @throws CatalogException
	 */
	public abstract void setProfile(ProfileContext context, boolean targetCache) throws CatalogException;

	/**
	 * Gets the profile.
	 * 
	 * @return The profile.
	 * @throws CatalogException
	 */
	public abstract Profile getProfile(ProfileContext context) throws CatalogException;

}
