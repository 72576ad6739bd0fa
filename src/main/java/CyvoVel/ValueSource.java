package CyvoVel;

/**
* A ValueSource is an object that provides a value.
*/

public interface ValueSource {
  /**
* Returns the underlying Value for this object.
*/

  public Value getValue();
}
