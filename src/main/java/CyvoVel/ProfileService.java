package CyvoVel;

import java.util.HashMap;
import java.util.Map;

/**
 * The script service rsbProfile, as ProfileOpsConstants describes it: the input action is get
 * (when none is given), update, delete, replace or refresh; the inputs profile:NAME are the
 * attributes to update, to delete, or (replace) to make up the whole profile. It gives one row,
 * the profile after the action, as profile:NAME values. The profiles are kept in memory, one for
 * each namespace.
 */
class ProfileService implements Operation, ProfileOperations {
  private static final String PREFIX = "profile:";
  private final Map<String, Profile> saved = new HashMap<String, Profile>();
  private String namespace = "";

  public void setNamespace(String namespace) {
    this.namespace = namespace;
  }

  /** A copy of the profile kept for the context's namespace; an empty one when none is. */
  public Profile getProfile(ProfileContext context) {
    Profile profile = saved.get(context.getNamespace());
    // A copy, so the action edits it without touching the saved profile until it is put back.
    return profile == null ? new Profile() : new Profile(profile);
  }

  /** Keeps the context's profile for its namespace; held in memory alone, cached or not. */
  public void setProfile(ProfileContext context, boolean targetCache) {
    // Keeps the context's profile object itself, with no copy.
    saved.put(context.getNamespace(), context.getProfile());
  }

  public void run(ExecutionContext context) throws CatalogException {
    String action = context.getInputValue("action");
    // No action means get; the action matches whatever its case.
    action = action == null ? "get" : action.toLowerCase();
    // Uses the namespace as set now; the empty string unless setNamespace was called.
    ProfileContext target = new ProfileContext(namespace);
    Profile profile = getProfile(target);
    ParameterRecord input = context.getInputRecord();
    switch (action) {
      case "get":
      case "refresh":
        break;
      case "replace":
        profile.clear();
        // the given attributes then make up the profile
      case "update":
        // The prefix is stripped: input profile:Email sets attribute Email.
        for (String name : input.findNames(PREFIX + "*")) {
          profile.set(name.substring(PREFIX.length()), input.get(name));
        }
        break;
      case "delete":
        for (String name : input.findNames(PREFIX + "*")) {
          profile.remove(name.substring(PREFIX.length()));
        }
        break;
      default:
        throw new CatalogException("InvalidAction", "The profile action '" + action
            + "' is not one of get, update, delete, replace, refresh.");
    }
    // get and refresh change nothing, so only the other actions save.
    if (!action.equals("get") && !action.equals("refresh")) {
      target.setProfile(profile);
      setProfile(target, false);
    }
    // The one row: every attribute after the action, each as profile:NAME.
    for (String name : profile.getNames()) {
      context.setOutputValue(PREFIX + name, profile.get(name));
    }
    context.flushRow();
  }
}
