package CyvoVel;

/**
 * Told each time a property table checks whether a row may be edited: whether its name may be,
 * and the property's name.
 */
interface EditListener {
  /**
   * editable is the result of the check; it tells whether the row's name may be edited.
   */
  void editChecked(boolean editable, String name);
}
