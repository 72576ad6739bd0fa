package CyvoVel;

/**
 * The Kintone operations that the table and procedure scripts name (kintoneadoTestConnection,
 * kintoneadoListTables, kintoneadoListColumns, kintoneadoSelect, kintoneadoInsert,
 * kintoneadoUpdate, kintoneadoDelete, kintoneadoExecuteOperation), registered with the script
 * engine of each connection. An operation not registered is refused by the engine when a script
 * calls it.
 */
public class KintoneOperations {

  public static void register(OperationRegistry registry) {
    registry.register("kintoneadoTestConnection", context -> new ConnectionTest().run(context));
    registry.register("kintoneadoListTables", context -> new AppTableCollector().processRequest(context));
    registry.register("kintoneadoListColumns", context -> new KintoneColumnMetadata().init(context));
    registry.register("kintoneadoExecuteOperation", context -> new ExecuteOperation().run(context));
  }
}
