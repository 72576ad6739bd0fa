package CyvoVel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The attributes of a profile, by name in the order they were first set.
 */
class Profile {
  private final Map<String, String> attributes = new LinkedHashMap<String, String>();

  Profile() {
  }

  Profile(Profile other) {
    // Copies the entries, so setting or removing on one profile leaves the other alone.
    attributes.putAll(other.attributes);
  }

  String get(String name) {
    return attributes.get(name);
  }

  void set(String name, String value) {
    attributes.put(name, value);
  }

  void remove(String name) {
    attributes.remove(name);
  }

  void clear() {
    attributes.clear();
  }

  List<String> getNames() {
    // A snapshot in first-set order; setting a name again keeps its place, but removing it and
    // setting it anew moves it to the end.
    return new ArrayList<String>(attributes.keySet());
  }
}
