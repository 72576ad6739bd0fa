/*
 * Forwards Session and ResultNavigator calls to one wrapped session and, when a retry policy is
 * present, lets a failed call be repeated once. The policy is the configuration object itself,
 * taken only when that object also implements RetryPolicy; otherwise calls pass straight through.
 * On a failure the policy is asked with the exception and the session. If it agrees, most methods
 * call disconnect and then commit on that same session before repeating the call, and a second
 * failure reaches the caller. The two statement-based methods also close their statement and
 * reopen it through this wrapper's open before repeating.
 */
package CyvoVel;

// Wraps a session and, when the configuration supplies a retry policy, reconnects and retries failed calls once.
public class RetryingConnection implements Session, ResultNavigator {
   /**
    * The wrapped session. It is set only in the constructor, so a retry repeats the call on this
    * same object after disconnect and commit.
    */
   private Session connection;
   /**
    * Null when the configuration is not a RetryPolicy. Every method except getDelegate, open,
    * disconnect and setCatalog then skips the try/catch and calls the session directly.
    */
   private RetryPolicy retryPolicy;

   /**
    * The instanceof test fixes, for the life of this wrapper, whether retries are enabled; nothing
    * else assigns the policy.
    */
   public RetryingConnection(ConnectionConfig config, Session connection) {
      this.connection = connection;
      if (config instanceof RetryPolicy) {
         this.retryPolicy = (RetryPolicy)config;
      }

   }

   /**
    * Returns the wrapped session itself, so calls made on it bypass the retry handling here.
    */
   @Override
   public Session getDelegate() throws Exception {
      return this.connection;
   }

   /**
    * The pattern shared by the methods below is: try once; on an exception ask shouldRetry; if it
    * agrees, call disconnect and commit, then call again outside any catch. If it declines,
    * rethrow the original exception.
    */
   @Override
   public int getCount() throws Exception {
      if (this.retryPolicy != null) {
         try {
            return this.connection.getCount();
         } catch (Exception e) {
            if (this.retryPolicy.shouldRetry(e, this.connection)) {
               this.connection.disconnect();
               this.connection.commit();
               return this.connection.getCount();
            } else {
               throw e;
            }
         }
      } else {
         return this.connection.getCount();
      }
   }

   /**
    * An exception is never turned into false here: it is either retried once or rethrown.
    */
   @Override
   public boolean isReady() throws Exception {
      if (this.retryPolicy != null) {
         try {
            return this.connection.isReady();
         } catch (Exception e) {
            if (this.retryPolicy.shouldRetry(e, this.connection)) {
               this.connection.disconnect();
               this.connection.commit();
               return this.connection.isReady();
            } else {
               throw e;
            }
         }
      } else {
         return this.connection.isReady();
      }
   }

   /**
    * After a retry, the repeated call's columns are returned; nothing from the failed attempt is
    * kept.
    */
   @Override
   public Column[] getColumns() throws Exception {
      if (this.retryPolicy != null) {
         try {
            return this.connection.getColumns();
         } catch (Exception e) {
            if (this.retryPolicy.shouldRetry(e, this.connection)) {
               this.connection.disconnect();
               this.connection.commit();
               return this.connection.getColumns();
            } else {
               throw e;
            }
         }
      } else {
         return this.connection.getColumns();
      }
   }

   /**
    * The catalog argument goes unchanged to both the first attempt and the repeat.
    */
   @Override
   public TableInfo[] getTables(String catalog) throws Exception {
      if (this.retryPolicy != null) {
         try {
            return this.connection.getTables(catalog);
         } catch (Exception e) {
            if (this.retryPolicy.shouldRetry(e, this.connection)) {
               this.connection.disconnect();
               this.connection.commit();
               return this.connection.getTables(catalog);
            } else {
               throw e;
            }
         }
      } else {
         return this.connection.getTables(catalog);
      }
   }

   /**
    * All four arguments go to the repeat as they were, including the same types array reference.
    */
   @Override
   public ProcedureInfo[] getProcedures(String catalog, String schema, String filter, String[] types) throws Exception {
      if (this.retryPolicy != null) {
         try {
            return this.connection.getProcedures(catalog, schema, filter, types);
         } catch (Exception e) {
            if (this.retryPolicy.shouldRetry(e, this.connection)) {
               this.connection.disconnect();
               this.connection.commit();
               return this.connection.getProcedures(catalog, schema, filter, types);
            } else {
               throw e;
            }
         }
      } else {
         return this.connection.getProcedures(catalog, schema, filter, types);
      }
   }

   /**
    * Same single-retry pattern with disconnect and commit before the repeat; the three name
    * arguments are reused.
    */
   @Override
   public Column[] getIndexes(String catalog, String schema, String table) throws Exception {
      if (this.retryPolicy != null) {
         try {
            return this.connection.getIndexes(catalog, schema, table);
         } catch (Exception e) {
            if (this.retryPolicy.shouldRetry(e, this.connection)) {
               this.connection.disconnect();
               this.connection.commit();
               return this.connection.getIndexes(catalog, schema, table);
            } else {
               throw e;
            }
         }
      } else {
         return this.connection.getIndexes(catalog, schema, table);
      }
   }

   /**
    * Same single-retry pattern; any exception thrown by shouldRetry itself also propagates
    * unchanged.
    */
   @Override
   public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception {
      if (this.retryPolicy != null) {
         try {
            return this.connection.getPrimaryKeys(catalog, schema, table);
         } catch (Exception e) {
            if (this.retryPolicy.shouldRetry(e, this.connection)) {
               this.connection.disconnect();
               this.connection.commit();
               return this.connection.getPrimaryKeys(catalog, schema, table);
            } else {
               throw e;
            }
         }
      } else {
         return this.connection.getPrimaryKeys(catalog, schema, table);
      }
   }

   /**
    * Same single-retry pattern; a failure of the repeated call is not caught again.
    */
   @Override
   public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table) throws Exception {
      if (this.retryPolicy != null) {
         try {
            return this.connection.getForeignKeys(catalog, schema, table);
         } catch (Exception e) {
            if (this.retryPolicy.shouldRetry(e, this.connection)) {
               this.connection.disconnect();
               this.connection.commit();
               return this.connection.getForeignKeys(catalog, schema, table);
            } else {
               throw e;
            }
         }
      } else {
         return this.connection.getForeignKeys(catalog, schema, table);
      }
   }

   /**
    * Same single-retry pattern as the other metadata lookups, with the catalog, schema and table
    * arguments reused.
    */
   @Override
   public IndexInfo[] getIndexInfo(String catalog, String schema, String table) throws Exception {
      if (this.retryPolicy != null) {
         try {
            return this.connection.getIndexInfo(catalog, schema, table);
         } catch (Exception e) {
            if (this.retryPolicy.shouldRetry(e, this.connection)) {
               this.connection.disconnect();
               this.connection.commit();
               return this.connection.getIndexInfo(catalog, schema, table);
            } else {
               throw e;
            }
         }
      } else {
         return this.connection.getIndexInfo(catalog, schema, table);
      }
   }

   /**
    * Unlike the other methods this tests the connection rather than the policy; with a null policy
    * the catch path rethrows the original error.
    */
   @Override
   public Statement open(ConnectionInfo info) throws Exception {
      // A null session yields a null statement instead of an exception. The execute methods call
      // this open to rebuild their statement during a retry, so a rebuild can itself retry once.
      if (this.connection != null) {
         try {
            return this.connection.open(info);
         } catch (Exception e) {
            if (this.retryPolicy != null && this.retryPolicy.shouldRetry(e, this.connection)) {
               this.connection.disconnect();
               this.connection.commit();
               return this.connection.open(info);
            } else {
               throw e;
            }
         }
      } else {
         return null;
      }
   }

   /**
    * Before repeating, the statement is closed and replaced by one opened from its connection
    * info. The old statement is not reused after the disconnect.
    */
   @Override
   public ResultBundle execute(Statement statement) throws Exception {
      if (this.retryPolicy != null) {
         try {
            return this.connection.execute(statement);
         } catch (Exception e) {
            if (this.retryPolicy.shouldRetry(e, this.connection)) {
               this.connection.disconnect();
               this.connection.commit();
               // Close runs before getConnectionInfo, so a statement must still report its
               // connection info after being closed.
               statement.close();
               ConnectionInfo info = statement.getConnectionInfo();
               statement = this.open(info);
               return this.connection.execute(statement);
            } else {
               throw e;
            }
         }
      } else {
         return this.connection.execute(statement);
      }
   }

   /**
    * Rebuilds the statement exactly as execute does; query and batchSize are reused unchanged for
    * the repeat.
    */
   @Override
   public ResultSet executeQuery(Statement statement, Query query, int batchSize) throws Exception {
      if (this.retryPolicy != null) {
         try {
            return this.connection.executeQuery(statement, query, batchSize);
         } catch (Exception e) {
            if (this.retryPolicy.shouldRetry(e, this.connection)) {
               this.connection.disconnect();
               this.connection.commit();
               statement.close();
               ConnectionInfo info = statement.getConnectionInfo();
               statement = this.open(info);
               return this.connection.executeQuery(statement, query, batchSize);
            } else {
               throw e;
            }
         }
      } else {
         return this.connection.executeQuery(statement, query, batchSize);
      }
   }

   /**
    * On a retry only disconnect precedes the repeated begin; no commit is issued, unlike most
    * methods here.
    */
   @Override
   public void begin() throws Exception {
      if (this.retryPolicy != null) {
         try {
            this.connection.begin();
         } catch (Exception e) {
            if (this.retryPolicy.shouldRetry(e, this.connection)) {
               this.connection.disconnect();
               this.connection.begin();
            } else {
               throw e;
            }
         }
      } else {
         this.connection.begin();
      }

   }

   /**
    * Here the recovery commit and the repeated call are the same step, so after disconnect, commit
    * is called just once more.
    */
   @Override
   public void commit() throws Exception {
      if (this.retryPolicy != null) {
         try {
            this.connection.commit();
         } catch (Exception e) {
            if (this.retryPolicy.shouldRetry(e, this.connection)) {
               this.connection.disconnect();
               this.connection.commit();
            } else {
               throw e;
            }
         }
      } else {
         this.connection.commit();
      }

   }

   /**
    * No retry applies: a null session is skipped and any failure propagates directly.
    */
   @Override
   public void disconnect() throws Exception {
      if (this.connection != null) {
         this.connection.disconnect();
      }

   }

   /**
    * Skips a null connection.
    */
   @Override
   public void reset() throws Exception {
      // Like begin, the retry path omits commit. The catch can only run after a non-null session
      // has thrown, so the recovery calls need no null check.
      if (this.retryPolicy != null) {
         try {
            if (this.connection != null) {
               this.connection.reset();
            }
         } catch (Exception e) {
            if (this.retryPolicy.shouldRetry(e, this.connection)) {
               this.connection.disconnect();
               this.connection.reset();
            } else {
               throw e;
            }
         }
      } else if (this.connection != null) {
         this.connection.reset();
      }

   }

   /**
    * The same flag value is sent again on the repeat, after disconnect and commit.
    */
   @Override
   public void setAutoCommit(boolean autoCommit) throws Exception {
      if (this.retryPolicy != null) {
         try {
            this.connection.setAutoCommit(autoCommit);
         } catch (Exception e) {
            if (this.retryPolicy.shouldRetry(e, this.connection)) {
               this.connection.disconnect();
               this.connection.commit();
               this.connection.setAutoCommit(autoCommit);
            } else {
               throw e;
            }
         }
      } else {
         this.connection.setAutoCommit(autoCommit);
      }

   }

   /**
    * Same single-retry pattern; clearing warnings is repeated after disconnect and commit.
    */
   @Override
   public void clearWarnings() throws Exception {
      if (this.retryPolicy != null) {
         try {
            this.connection.clearWarnings();
         } catch (Exception e) {
            if (this.retryPolicy.shouldRetry(e, this.connection)) {
               this.connection.disconnect();
               this.connection.commit();
               this.connection.clearWarnings();
            } else {
               throw e;
            }
         }
      } else {
         this.connection.clearWarnings();
      }

   }

   /**
    * Same single-retry pattern with disconnect and commit before the second clearCache.
    */
   @Override
   public void clearCache() throws Exception {
      if (this.retryPolicy != null) {
         try {
            this.connection.clearCache();
         } catch (Exception e) {
            if (this.retryPolicy.shouldRetry(e, this.connection)) {
               this.connection.disconnect();
               this.connection.commit();
               this.connection.clearCache();
            } else {
               throw e;
            }
         }
      } else {
         this.connection.clearCache();
      }

   }

   /**
    * A failed cancel is also routed through disconnect and commit on a retry, then issued once
    * more.
    */
   @Override
   public void cancel() throws Exception {
      if (this.retryPolicy != null) {
         try {
            this.connection.cancel();
         } catch (Exception e) {
            if (this.retryPolicy.shouldRetry(e, this.connection)) {
               this.connection.disconnect();
               this.connection.commit();
               this.connection.cancel();
            } else {
               throw e;
            }
         }
      } else {
         this.connection.cancel();
      }

   }

   /**
    * The requested size is applied again on the repeat after recovery.
    */
   @Override
   public void setFetchSize(int size) throws Exception {
      if (this.retryPolicy != null) {
         try {
            this.connection.setFetchSize(size);
         } catch (Exception e) {
            if (this.retryPolicy.shouldRetry(e, this.connection)) {
               this.connection.disconnect();
               this.connection.commit();
               this.connection.setFetchSize(size);
            } else {
               throw e;
            }
         }
      } else {
         this.connection.setFetchSize(size);
      }

   }

   /**
    * The same statement object is passed to the repeated closeStatement.
    */
   @Override
   public void closeStatement(Statement statement) throws Exception {
      if (this.retryPolicy != null) {
         try {
            this.connection.closeStatement(statement);
         } catch (Exception e) {
            if (this.retryPolicy.shouldRetry(e, this.connection)) {
               this.connection.disconnect();
               this.connection.commit();
               this.connection.closeStatement(statement);
            } else {
               throw e;
            }
         }
      } else {
         this.connection.closeStatement(statement);
      }

   }

   /**
    * A session that is not a ResultNavigator gives null, both on the first try and after a retry.
    * The type test is repeated after recovery, although the session object is unchanged.
    */
   @Override
   public ResultSet getNextResult(String callableStatementId) throws Exception {
      if (this.retryPolicy != null) {
         try {
            if (this.connection instanceof ResultNavigator) {
               return ((ResultNavigator)this.connection).getNextResult(callableStatementId);
            } else {
               return null;
            }
         } catch (Exception e) {
            if (this.retryPolicy.shouldRetry(e, this.connection)) {
               this.connection.disconnect();
               this.connection.commit();
               if (this.connection instanceof ResultNavigator) {
                  return ((ResultNavigator)this.connection).getNextResult(callableStatementId);
               } else {
                  return null;
               }
            } else {
               throw e;
            }
         }
      } else if (this.connection instanceof ResultNavigator) {
         return ((ResultNavigator)this.connection).getNextResult(callableStatementId);
      } else {
         return null;
      }
   }

   /**
    * Same as getNextResult: null for a session without ResultNavigator, otherwise a single retry
    * around getCursor.
    */
   @Override
   public ResultSet getCursor(String callableStatementId) throws Exception {
      if (this.retryPolicy != null) {
         try {
            if (this.connection instanceof ResultNavigator) {
               return ((ResultNavigator)this.connection).getCursor(callableStatementId);
            } else {
               return null;
            }
         } catch (Exception e) {
            if (this.retryPolicy.shouldRetry(e, this.connection)) {
               this.connection.disconnect();
               this.connection.commit();
               if (this.connection instanceof ResultNavigator) {
                  return ((ResultNavigator)this.connection).getCursor(callableStatementId);
               } else {
                  return null;
               }
            } else {
               throw e;
            }
         }
      } else if (this.connection instanceof ResultNavigator) {
         return ((ResultNavigator)this.connection).getCursor(callableStatementId);
      } else {
         return null;
      }
   }

   /**
    * No retry and no policy check: the call is skipped when the session is not a ResultNavigator,
    * and any exception propagates.
    */
   @Override
   public void setCatalog(String catalog) throws Exception {
      if (this.connection instanceof ResultNavigator) {
         ((ResultNavigator)this.connection).setCatalog(catalog);
      }

   }

   /**
    * Same single-retry pattern for the exported-key lookup.
    */
   @Override
   public ExportedKeyInfo[] getExportedKeys(String catalog, String schema, String table) throws Exception {
      if (this.retryPolicy != null) {
         try {
            return this.connection.getExportedKeys(catalog, schema, table);
         } catch (Exception e) {
            if (this.retryPolicy.shouldRetry(e, this.connection)) {
               this.connection.disconnect();
               this.connection.commit();
               return this.connection.getExportedKeys(catalog, schema, table);
            } else {
               throw e;
            }
         }
      } else {
         return this.connection.getExportedKeys(catalog, schema, table);
      }
   }

   /**
    * The nullable argument is passed through unchanged on both attempts.
    */
   @Override
   public TypeInfo[] getTypeInfo(String catalog, String schema, String table, int nullable) throws Exception {
      if (this.retryPolicy != null) {
         try {
            return this.connection.getTypeInfo(catalog, schema, table, nullable);
         } catch (Exception e) {
            if (this.retryPolicy.shouldRetry(e, this.connection)) {
               this.connection.disconnect();
               this.connection.commit();
               return this.connection.getTypeInfo(catalog, schema, table, nullable);
            } else {
               throw e;
            }
         }
      } else {
         return this.connection.getTypeInfo(catalog, schema, table, nullable);
      }
   }
}
