package CyvoVel;

/**
 * Resolves a path against a base path.
 */
public abstract interface PathResolver
{
	public abstract String resolve(String path, String base);

	/** The path with a leading ~ taken as the context's home directory. */
	public static String expandHome(ProcessingContext ctx, String path) {
		return path.startsWith("~") ? ctx.getHomeDir() + path.substring(1) : path;
	}

	/** The path found in the first directory of the context's search path that has it; else as given. */
	public static Found search(ProcessingContext ctx, String path) {
		for (String dir : ctx.getSearchPath()) {
			String candidate = PlatformUtils.resolve(dir, path);
			if (PlatformUtils.exists(candidate)) {
				return new Found(candidate);
			}
		}
		return new Found(path);
	}

	/** A path search's result. */
	public static final class Found {
		public final String path;

		Found(String path) {
			this.path = path;
		}
	}
}
