package CyvoVel;

/**
 * Resolves a path against a base path.
 */
public abstract interface PathResolver
{
	public abstract String resolve(String path, String base);
}
