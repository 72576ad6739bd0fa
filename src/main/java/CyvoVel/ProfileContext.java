package CyvoVel;

/**
 * The profile the profile operations read or write, and the namespace it is kept under.
 */
class ProfileContext {
  private final String namespace;
  /**
   * Null until setProfile is called; ProfileService sets it only on actions that save.
   */
  private Profile profile;

  ProfileContext(String namespace) {
    this.namespace = namespace;
  }

  String getNamespace() {
    return namespace;
  }

  Profile getProfile() {
    return profile;
  }

  void setProfile(Profile profile) {
    this.profile = profile;
  }
}
