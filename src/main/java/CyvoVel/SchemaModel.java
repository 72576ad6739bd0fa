package CyvoVel;

/**
 * The model of a schema tree. Node.Kind is the kind of a node; its constants come with the code
 * that makes nodes.
 */
class SchemaModel {
  interface Node {
    enum Kind {
    }
  }
}
