package CyvoVel;

/** Paths on an SFTP server. */
class PathConstants {

  /** The separator of remote paths; a path that starts with it is absolute. */
  static final String SEPARATOR = "/";
}
