/*
 * Stores and loads ArEffect records in the ArEffect table of a Room database, implementing
 * EffectDao. The constructor prepares an insert, a delete and an update adapter plus two shared
 * delete statements, all tied to the same seven columns and reused by the methods below. Each
 * write runs inside a transaction through CoroutinesRoom.execute, so it suspends its Kotlin caller
 * until the work finishes and rolls back if it throws. Reads map cursor rows column by column into
 * new ArEffect objects. getAllEffects returns a LiveData that re-runs its query when the table
 * changes, while getEffectByName and getEffectsList return one result once.
 */
package app.alvevo.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.lifecycle.LiveData;
import androidx.room.RoomDatabase;

import com.fenriro.sdk.alvevo.data.source.model.ArEffect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Every statement here names the same seven columns (id, name, uri, preview, eTag, typeId,
 * arType), so a new ArEffect field means changing the binders, the queries and each cursor-mapping
 * block together.
 */
public final class ArEffectDaoImpl implements EffectDao {
    /**
     * Shared by every adapter, statement and query in this class; they are all tied to it at
     * construction, so one instance serves exactly one database.
     */
    private final RoomDatabase database;

    /**
     * Because the insert uses OR REPLACE, saving an effect whose id already exists overwrites that
     * row instead of failing, so saveEffect and saveEffects act as upserts.
     */
    private final EntityInsertionAdapter<ArEffect> insertionAdapter;

    /**
     * Deletes match on id alone, so only getId of the passed entity matters and its other fields
     * are ignored.
     */
    private final EntityDeletionOrUpdateAdapter<ArEffect> deletionAdapter;

    /**
     * Binds eight parameters: the seven new column values, then the id again for the WHERE clause,
     * so the row is found and rewritten by its own id.
     */
    private final EntityDeletionOrUpdateAdapter<ArEffect> updateAdapter;

    /**
     * A shared statement is compiled once and handed out through acquire and release, so every
     * acquire must be paired with a release, as deleteInitialEffects does in its finally block.
     */
    private final SharedSQLiteStatement clearWithoutETagQuery;

    /**
     * Same acquire-and-release pooling as clearWithoutETagQuery, but with no WHERE clause.
     */
    private final SharedSQLiteStatement clearAllQuery;

    public ArEffectDaoImpl(RoomDatabase __db) {
        this.database = __db;
        this.insertionAdapter = new EntityInsertionAdapter<ArEffect>(__db) {
            @Override
            public void bind(SupportSQLiteStatement statement,
                    ArEffect entity) {
                // Parameter indexes are 1-based and follow the column order in createQuery: 1 is
                // id, 7 is arType.
                statement.bindLong(1, entity.getId());
                // Each nullable text field is bound as SQL NULL when absent instead of passing
                // null to bindString; id and typeId are primitives and need no such check.
                if (entity.getName() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getName());
                }
                if (entity.getUri() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getUri());
                }
                if (entity.getPreview() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getPreview());
                }
                if (entity.getETag() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.getETag());
                }
                statement.bindLong(6, entity.getTypeId());
                if (entity.getArType() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getArType());
                }
            }

            @Override
            public String createQuery() {
                // OR REPLACE removes any existing row with a clashing key before inserting, so a
                // save never fails on a duplicate id.
                return "INSERT OR REPLACE INTO `ArEffect` (`id`,`name`,`uri`,`preview`,`eTag`,`typeId`,`arType`) VALUES (?,?,?,?,?,?,?)";
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<ArEffect>(__db) {
            @Override
            public void bind(SupportSQLiteStatement statement,
                    ArEffect entity) {
                // The DELETE has only the id placeholder, so this is its sole binding.
                statement.bindLong(1, entity.getId());
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `ArEffect` WHERE `id` = ?";
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<ArEffect>(__db) {
            @Override
            public void bind(SupportSQLiteStatement statement,
                    ArEffect entity) {
                statement.bindLong(1, entity.getId());
                if (entity.getName() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getName());
                }
                if (entity.getUri() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getUri());
                }
                if (entity.getPreview() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getPreview());
                }
                if (entity.getETag() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.getETag());
                }
                statement.bindLong(6, entity.getTypeId());
                if (entity.getArType() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getArType());
                }
                // Index 8 fills the WHERE id placeholder; because index 1 gets the same getId
                // value, the update never moves a row to a new id.
                statement.bindLong(8, entity.getId());
            }

            @Override
            public String createQuery() {
                // OR ABORT makes a constraint violation abort this statement and raise an error
                // rather than replace or skip the row.
                return "UPDATE OR ABORT `ArEffect` SET `id` = ?,`name` = ?,`uri` = ?,`preview` = ?,`eTag` = ?,`typeId` = ?,`arType` = ? WHERE `id` = ?";
            }
        };
        this.clearWithoutETagQuery = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Only rows with eTag NULL are removed; rows that carry an eTag are kept. SQLite
                // treats table names case-insensitively, so areffect is the same table as
                // ArEffect.
                final String _query = "DELETE FROM areffect WHERE eTag IS NULL";
                return _query;
            }
        };
        this.clearAllQuery = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM areffect";
                return _query;
            }
        };
    }

    @Override
    public LiveData<List<ArEffect>> getAllEffects() {
        // Each call builds a new LiveData that re-runs this query whenever a write invalidates the
        // areffect table; the false flag means the query is not wrapped in a transaction.
        final String _sql = "SELECT * FROM areffect";
        // This statement is acquired once and reused for every re-run of the callable below, so it
        // cannot be released after each query.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return this.database.getInvalidationTracker().createLiveData(new String[] {"areffect"}, false, new Callable<List<ArEffect>>() {
            @Override
            public List<ArEffect> call() throws Exception {
                // The false argument leaves the cursor uncopied, and null passes no cancellation
                // signal.
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    // Columns are found by name, so the order in which SELECT * returns them does
                    // not matter; a missing column throws instead of reading the wrong one.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
                    final int _cursorIndexOfPreview = CursorUtil.getColumnIndexOrThrow(_cursor, "preview");
                    final int _cursorIndexOfETag = CursorUtil.getColumnIndexOrThrow(_cursor, "eTag");
                    final int _cursorIndexOfTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "typeId");
                    final int _cursorIndexOfArType = CursorUtil.getColumnIndexOrThrow(_cursor, "arType");
                    // The list is sized from the row count so it does not grow while filling; an
                    // empty table yields an empty list, never null.
                    final List<ArEffect> _result = new ArrayList<ArEffect>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final ArEffect _item;
                        _item = new ArEffect();
                        _item.setId(_cursor.getInt(_cursorIndexOfId));
                        final String _tmpName;
                        // SQL NULL is checked first and kept as Java null in the entity.
                        if (_cursor.isNull(_cursorIndexOfName)) {
                            _tmpName = null;
                        } else {
                            _tmpName = _cursor.getString(_cursorIndexOfName);
                        }
                        _item.setName(_tmpName);
                        final String _tmpUri;
                        if (_cursor.isNull(_cursorIndexOfUri)) {
                            _tmpUri = null;
                        } else {
                            _tmpUri = _cursor.getString(_cursorIndexOfUri);
                        }
                        _item.setUri(_tmpUri);
                        final String _tmpPreview;
                        if (_cursor.isNull(_cursorIndexOfPreview)) {
                            _tmpPreview = null;
                        } else {
                            _tmpPreview = _cursor.getString(_cursorIndexOfPreview);
                        }
                        _item.setPreview(_tmpPreview);
                        final String _tmpETag;
                        if (_cursor.isNull(_cursorIndexOfETag)) {
                            _tmpETag = null;
                        } else {
                            _tmpETag = _cursor.getString(_cursorIndexOfETag);
                        }
                        _item.setETag(_tmpETag);
                        _item.setTypeId(_cursor.getInt(_cursorIndexOfTypeId));
                        final String _tmpArType;
                        if (_cursor.isNull(_cursorIndexOfArType)) {
                            _tmpArType = null;
                        } else {
                            _tmpArType = _cursor.getString(_cursorIndexOfArType);
                        }
                        _item.setArType(_tmpArType);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Closing in finally frees the cursor even when mapping a row throws.
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // The statement is released only when the callable is garbage-collected, because
                // the LiveData may invoke it any number of times before then.
                _statement.release();
            }
        });
    }

    @Override
    public Object saveEffect(final ArEffect effect, Continuation<? super Unit> arg1) {
        // The Object return and the Continuation parameter are how a Kotlin suspend function looks
        // from Java; the true flag has CoroutinesRoom run the callable as a transactional write.
        return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls
                // the change back.
                database.beginTransaction();
                try {
                    insertionAdapter.insert(effect);
                    database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database.endTransaction();
                }
            }
        }, arg1);
    }

    @Override
    public Object deleteEffect(final ArEffect effect, Continuation<? super Unit> arg1) {
        return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                database.beginTransaction();
                try {
                    // Deleting an id that has no row changes nothing and raises no error.
                    deletionAdapter.handle(effect);
                    database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database.endTransaction();
                }
            }
        }, arg1);
    }

    @Override
    public Object getEffectByName(String name, Continuation<? super ArEffect> arg1) {
        // The comparison uses =, so a null name binds SQL NULL, matches no row, and the method
        // returns null.
        final String _sql = "SELECT * FROM areffect WHERE name = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (name == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, name);
        }
        // The signal lets the running query be cancelled when the calling coroutine is cancelled.
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<ArEffect>() {
            @Override
            public ArEffect call() throws Exception {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
                    final int _cursorIndexOfPreview = CursorUtil.getColumnIndexOrThrow(_cursor, "preview");
                    final int _cursorIndexOfETag = CursorUtil.getColumnIndexOrThrow(_cursor, "eTag");
                    final int _cursorIndexOfTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "typeId");
                    final int _cursorIndexOfArType = CursorUtil.getColumnIndexOrThrow(_cursor, "arType");
                    final ArEffect _result;
                    // Only the first row is read. With no match the result is null, and if several
                    // rows share the name, this query does not fix which one comes first.
                    if (_cursor.moveToFirst()) {
                        _result = new ArEffect();
                        _result.setId(_cursor.getInt(_cursorIndexOfId));
                        final String _tmpName;
                        if (_cursor.isNull(_cursorIndexOfName)) {
                            _tmpName = null;
                        } else {
                            _tmpName = _cursor.getString(_cursorIndexOfName);
                        }
                        _result.setName(_tmpName);
                        final String _tmpUri;
                        if (_cursor.isNull(_cursorIndexOfUri)) {
                            _tmpUri = null;
                        } else {
                            _tmpUri = _cursor.getString(_cursorIndexOfUri);
                        }
                        _result.setUri(_tmpUri);
                        final String _tmpPreview;
                        if (_cursor.isNull(_cursorIndexOfPreview)) {
                            _tmpPreview = null;
                        } else {
                            _tmpPreview = _cursor.getString(_cursorIndexOfPreview);
                        }
                        _result.setPreview(_tmpPreview);
                        final String _tmpETag;
                        if (_cursor.isNull(_cursorIndexOfETag)) {
                            _tmpETag = null;
                        } else {
                            _tmpETag = _cursor.getString(_cursorIndexOfETag);
                        }
                        _result.setETag(_tmpETag);
                        _result.setTypeId(_cursor.getInt(_cursorIndexOfTypeId));
                        final String _tmpArType;
                        if (_cursor.isNull(_cursorIndexOfArType)) {
                            _tmpArType = null;
                        } else {
                            _tmpArType = _cursor.getString(_cursorIndexOfArType);
                        }
                        _result.setArType(_tmpArType);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    // This statement serves only one query, so it goes back to the pool right
                    // after the cursor closes, unlike the one in getAllEffects.
                    _statement.release();
                }
            }
        }, arg1);
    }

    @Override
    public Object saveEffects(final List<ArEffect> effects, Continuation<? super Unit> arg1) {
        return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                database.beginTransaction();
                try {
                    // The whole list is inserted in one transaction, so if any row fails, none are
                    // kept. When two entries share an id, the later one stays in the table,
                    // because each insert replaces the row before it.
                    insertionAdapter.insert(effects);
                    database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database.endTransaction();
                }
            }
        }, arg1);
    }

    @Override
    public Object deleteInitialEffects(Continuation<? super Unit> arg0) {
        return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The statement is acquired before the transaction and released in finally after
                // endTransaction, so it returns to its pool even when the delete fails.
                final SupportSQLiteStatement _stmt = clearWithoutETagQuery.acquire();
                database.beginTransaction();
                try {
                    // The count of deleted rows is ignored; if no row has a NULL eTag, nothing is
                    // deleted.
                    _stmt.executeUpdateDelete();
                    database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database.endTransaction();
                    clearWithoutETagQuery.release(_stmt);
                }
            }
        }, arg0);
    }

    @Override
    public Object getEffectsList(Continuation<? super List<ArEffect>> arg1) {
        // Unlike getAllEffects, this returns a one-time snapshot of all rows and does not follow
        // later changes.
        final String _sql = "SELECT * FROM areffect";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<List<ArEffect>>() {
            @Override
            public List<ArEffect> call() throws Exception {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
                    final int _cursorIndexOfPreview = CursorUtil.getColumnIndexOrThrow(_cursor, "preview");
                    final int _cursorIndexOfETag = CursorUtil.getColumnIndexOrThrow(_cursor, "eTag");
                    final int _cursorIndexOfTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "typeId");
                    final int _cursorIndexOfArType = CursorUtil.getColumnIndexOrThrow(_cursor, "arType");
                    final List<ArEffect> _result = new ArrayList<ArEffect>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final ArEffect _item;
                        _item = new ArEffect();
                        _item.setId(_cursor.getInt(_cursorIndexOfId));
                        final String _tmpName;
                        if (_cursor.isNull(_cursorIndexOfName)) {
                            _tmpName = null;
                        } else {
                            _tmpName = _cursor.getString(_cursorIndexOfName);
                        }
                        _item.setName(_tmpName);
                        final String _tmpUri;
                        if (_cursor.isNull(_cursorIndexOfUri)) {
                            _tmpUri = null;
                        } else {
                            _tmpUri = _cursor.getString(_cursorIndexOfUri);
                        }
                        _item.setUri(_tmpUri);
                        final String _tmpPreview;
                        if (_cursor.isNull(_cursorIndexOfPreview)) {
                            _tmpPreview = null;
                        } else {
                            _tmpPreview = _cursor.getString(_cursorIndexOfPreview);
                        }
                        _item.setPreview(_tmpPreview);
                        final String _tmpETag;
                        if (_cursor.isNull(_cursorIndexOfETag)) {
                            _tmpETag = null;
                        } else {
                            _tmpETag = _cursor.getString(_cursorIndexOfETag);
                        }
                        _item.setETag(_tmpETag);
                        _item.setTypeId(_cursor.getInt(_cursorIndexOfTypeId));
                        final String _tmpArType;
                        if (_cursor.isNull(_cursorIndexOfArType)) {
                            _tmpArType = null;
                        } else {
                            _tmpArType = _cursor.getString(_cursorIndexOfArType);
                        }
                        _item.setArType(_tmpArType);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    // Released after this single run, as in getEffectByName.
                    _statement.release();
                }
            }
        }, arg1);
    }

    public static List<Class<?>> emptyClassList() {
        // Collections.emptyList returns a shared immutable list, so callers cannot add to it.
        return Collections.emptyList();
    }
}
