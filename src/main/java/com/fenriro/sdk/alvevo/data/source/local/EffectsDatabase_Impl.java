/*
 * Backs a Room database with one table, ArEffect, at schema version 2, and hands out its single
 * DAO. createOpenHelper wires a RoomOpenHelper delegate that creates, drops and validates the
 * table and forwards lifecycle events to registered callbacks. The identity hash written into
 * room_master_table at creation must equal the one passed to RoomOpenHelper, because Room compares
 * them on open. The invalidation tracker watches ArEffect so that observers are told when the
 * table changes.
 */
package com.fenriro.sdk.alvevo.data.source.local;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.alvevo.dao.ArEffectDaoImpl;
import app.alvevo.dao.EffectDao;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class EffectsDatabase_Impl extends EffectsDatabase {
  /**
   * Volatile so that the double-checked creation in effectDao publishes a fully built DAO to other
   * threads.
   */
  private volatile EffectDao _effectDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration configuration) {
    // The 2 is the schema version; a stored database at another version goes through migration, or
    // through drop and re-create if destructive fallback is configured.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase _db) {
        // Nullability here must match the TableInfo built in onValidateSchema: preview and eTag
        // may be null, every other column is NOT NULL, and id alone is the primary key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ArEffect` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `uri` TEXT NOT NULL, `preview` TEXT, `eTag` TEXT, `typeId` INTEGER NOT NULL, `arType` TEXT NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0526c63bee3554e7105ae81289bb8a0f')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `ArEffect`");
        // After the drop, each registered callback is told that a destructive migration happened;
        // mCallbacks is null when no callbacks were added.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // The database is stored and the invalidation tracker initialised before user callbacks
        // run, so those callbacks see a ready database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsArEffect = new HashMap<String, TableInfo.Column>(7);
        // Arguments are name, SQL type, not-null flag, primary-key position (1 for id, 0
        // elsewhere), default value and creation source.
        _columnsArEffect.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsArEffect.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        _columnsArEffect.put("uri", new TableInfo.Column("uri", "TEXT", true, 0, null, 1));
        _columnsArEffect.put("preview", new TableInfo.Column("preview", "TEXT", false, 0, null, 1));
        _columnsArEffect.put("eTag", new TableInfo.Column("eTag", "TEXT", false, 0, null, 1));
        _columnsArEffect.put("typeId", new TableInfo.Column("typeId", "INTEGER", true, 0, null, 1));
        _columnsArEffect.put("arType", new TableInfo.Column("arType", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysArEffect = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesArEffect = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoArEffect = new TableInfo("ArEffect", _columnsArEffect, _foreignKeysArEffect, _indicesArEffect);
        final TableInfo _existingArEffect = TableInfo.read(_db, "ArEffect");
        // Any difference in columns, foreign keys or indices fails validation, and the message
        // carries both table descriptions so the mismatch can be read from the error.
        if (!_infoArEffect.equals(_existingArEffect)) {
          return new RoomOpenHelper.ValidationResult(false, "ArEffect(com.fenriro.sdk.alvevo.data.source.model.ArEffect).\n"
                  + " Expected:\n" + _infoArEffect + "\n"
                  + " Found:\n" + _existingArEffect);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "0526c63bee3554e7105ae81289bb8a0f", "a7d0a4b612229aca503d480e2ea5dfda");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Room rejects this call on the main thread. The DELETE runs inside a transaction that is
    // ended in finally, so a failure rolls it back and never leaves it open.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `ArEffect`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "ArEffect");
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(EffectDao.class, ArEffectDaoImpl.emptyClassList());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No automatic migrations are declared, so the list is empty whatever specs are passed in.
    return Arrays.asList();
  }

  @Override
  public EffectDao effectDao() {
    // Once the DAO exists, this path takes no lock. Inside the lock the null check repeats, so two
    // threads racing here still build only one ArEffectDaoImpl.
    if (_effectDao != null) {
      return _effectDao;
    } else {
      synchronized(this) {
        if(_effectDao == null) {
          _effectDao = new ArEffectDaoImpl(this);
        }
        return _effectDao;
      }
    }
  }
}
