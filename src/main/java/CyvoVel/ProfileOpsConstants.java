/*
 * Holds shared string constants for profile operations: an admin user name and markup fragments
 * that declare the profile namespace prefix and describe the action input, the profile attribute
 * input and the profile output.
 */
package CyvoVel;

/**
 * Metadata strings describing the profile operations.
 */
class ProfileOpsConstants {

	public static final String ADMIN_USER = "admin";

	public static final String NS_DECLARATION = "<ns prefix='profile' name='http://www.schemas.example/ns?ProfileOps/v1'/>";

	public static final String ACTION_INPUT = "<input name=action desc='The action to be performed on the profile.' values='get, update, delete, replace, refresh' default='get' req='true'/>";

	public static final String PROFILE_INPUT = "<input name=profile:* desc='The profile attribute to be manipulated.'/>";

	public static final String PROFILE_OUTPUT = "<output name=profile:* desc='The profile as a result of the action.'/>";
}
