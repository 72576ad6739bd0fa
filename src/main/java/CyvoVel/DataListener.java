package CyvoVel;

import java.util.ArrayList;

/**
 * Hears the data items a request gives.
 */
public interface DataListener {
  void onItems(ArrayList<ParameterRecord> items);

  /**
   * The data comes as one whole array together with its description and format.
   */
  void onData(byte[] data, String description, String format, String otherType, boolean[] flags);

  void onLabel(String label);

  void onEntry(String name, int size, String date);
}
