/*
 * Implements the import directive, which registers a library with the processing context's loader.
 * The constructor checks the element's attributes up front and keeps lib, ns and prefix as
 * unresolved Locations. process later resolves them against a ProcessingContext, searches several
 * directories for the library file, and hands file, namespace and prefix to addLibrary. writeTo
 * emits only the directive name.
 */
package CyvoVel;

import java.util.Enumeration;

class ImportDirective implements Directive {

  static final DirectiveIdent IMPORT_IDENT = new DirectiveIdent(
      "import", "rsb:import", "api:import", "arc:import");

  private Location libLocation;

  private Location nsLocation;

  private Location prefixLocation;

  protected DirectiveElement context;

  private String name = null;

  private String baseDir = null;

  /**
   * Constructor
   *
   * @param context DirectiveElement
   * @throws DirectiveException
   */
  public ImportDirective(DirectiveElement context)
      throws DirectiveException {
    Enumeration enums = null;

    this.context = context;
    // The field name holds what IMPORT_IDENT.resolve returns for this element, and getName reports
    // it in every error below and in writeTo.
    this.name = IMPORT_IDENT.resolve(this.context);

    this.baseDir = this.context.config.baseDir;

    DirectiveUtil.check(this.context.getLocator());

    enums = this.context.attributes.elements();
    while (enums.hasMoreElements()) {
      AttributeNode attr = (AttributeNode) enums.nextElement();
      String name = attr.getName();
      String value = attr.getValue();

      // Attribute names match case-insensitively, and any name other than lib, prefix or ns aborts
      // construction; the loop-local name shadows the field, which keeps the directive name.
      if (name.equalsIgnoreCase("lib")) {
        libLocation = new Location(value, this.context);
      }
      else if (name.equalsIgnoreCase("prefix")) {
        prefixLocation = new Location(value, this.context);
      }
      else if (name.equalsIgnoreCase("ns")) {
        nsLocation = new Location(value, this.context);
      }
      else {
        throw new DirectiveException(getName(),
                                     "Unknown attribute " + name + ".",
                                     this.context);
      }
    }

    if (libLocation == null) {
      throw new DirectiveException(getName(),
                                   "Attribute 'lib' must be specified for " +
                                   getName() + ".",
                                   this.context);
    }

    // A prefix without ns is rejected while ns alone is accepted; both become the optional
    // arguments to addLibrary.
    if (prefixLocation != null && nsLocation == null) {
      throw new DirectiveException(getName(),
                                   "Attribute 'ns' must be specified with the 'prefix' attribute in " + getName() + ".",
                                   this.context);
    }
  }

  /**
   * process; locates the library file and registers it with the loader
   *
   * @param ctx ProcessingContext
   * @throws CatalogException
   */
  @Override
  public void process(ProcessingContext ctx) throws CatalogException {



    String libFile = libLocation.resolve(ctx);
    // Absolute paths are used unchanged. A relative path is tried in this order: against the
    // project base dir, then home-expanded when it contains '~', then against this directive's
    // config base dir, and finally through PathResolver.search. At each step the bare name is
    // tried before the name with ".jar" appended, and the first existing file wins.
    if (!PlatformUtils.isAbsolute(libFile)) {
      String combined = PlatformUtils.resolve(ctx.project.baseDir, libFile);
      if (PlatformUtils.exists(combined)) {
        libFile = combined;
      } else if (PlatformUtils.exists(combined + ".jar")) {
        libFile = combined + ".jar";
      } else {
        boolean found = false;
        if (libFile.indexOf('~') != -1) {
          combined = PathResolver.expandHome(ctx, libFile);
          if (PlatformUtils.exists(combined)) {
            libFile = combined;
            found = true;
          } else if (PlatformUtils.exists(combined + ".jar")) {
            libFile = combined + ".jar";
            found = true;
          }
        }
        if (!found) {
          combined = PlatformUtils.resolve(baseDir, libFile);
          if (PlatformUtils.exists(combined)) {
            libFile = combined;
          } else if (PlatformUtils.exists(combined + ".jar")) {
            libFile = combined + ".jar";
          } else {
            combined = PathResolver.search(ctx, libFile).path;
            if (PlatformUtils.exists(combined)) {
              libFile = combined;
            } else {
              combined = PathResolver.search(ctx, libFile + ".jar").path;
                if (PlatformUtils.exists(combined)) {
                  libFile = combined;
                }
            }
          }
        }
      }
    }
    // When no candidate exists, libFile keeps the value resolved from lib; ns and prefix are
    // resolved only when given, otherwise null is passed.
    ctx.getLoader().addLibrary(libFile,
                               nsLocation != null ?
                               nsLocation.resolve(ctx) : null,
                               prefixLocation != null ?
                               prefixLocation.resolve(ctx) : null);
  }

  /**
   * getName
   *
   * @return String
   */
  @Override
  public String getName() {
    return this.name;
  }

  /**
   * writeTo
   *
   * @param writer OutputWriter
   * @throws CatalogException
   */
  @Override
  public void writeTo(OutputWriter writer) throws CatalogException {
    writer.writeDirective(getName());
  }
}
