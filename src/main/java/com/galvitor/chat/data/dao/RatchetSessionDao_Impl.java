/*
 * Persists ratchet session rows in the ratchet_sessions table through Room, addressing single rows
 * by contactPublicKey in every WHERE clause. The constructor prepares one insertion adapter, one
 * update adapter and three shared statements against the given database, and the methods below
 * reuse them. Each write hands a Callable to CoroutinesRoom.execute, and that Callable binds
 * arguments, runs the statement inside begin/end transaction calls, then releases the statement.
 * Reads bind a pooled RoomSQLiteQuery and map each cursor row column by column into a
 * RatchetSession. They return one session or null, a list, or a Flow that re-runs the query
 * whenever the table is written.
 */
package com.galvitor.chat.data.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galvitor.chat.data.entities.RatchetSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Implements RatchetSessionDao over a single RoomDatabase. Every field is final and set once in
 * the constructor, so the prepared statements are reused across calls instead of being rebuilt for
 * each one.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class RatchetSessionDao_Impl implements RatchetSessionDao {
  // Database that every adapter and shared statement is bound to; it also supplies the
  // beginTransaction, setTransactionSuccessful and endTransaction calls each write wraps around
  // its statement.
  private final RoomDatabase __db;

  // Writes a whole RatchetSession row with INSERT OR REPLACE; only insert uses it.
  private final EntityInsertionAdapter<RatchetSession> __insertionAdapterOfRatchetSession;

  // Rewrites every column of the row matched by the entity's own contactPublicKey; only update
  // uses it.
  private final EntityDeletionOrUpdateAdapter<RatchetSession> __updateAdapterOfRatchetSession;

  // Shared statement that removes the row for one contact key; deleteForContact acquires and
  // releases it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteForContact;

  // Shared statement that rewrites only lastMessageAt for one contact key; used by
  // updateLastMessage.
  private final SharedSQLiteStatement __preparedStmtOfUpdateLastMessage;

  // Shared statement that empties the table; used by deleteAll.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Only builds the adapters and statements and does not touch the database; each SQL string is
  // compiled when its statement is first acquired.
  public RatchetSessionDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRatchetSession = new EntityInsertionAdapter<RatchetSession>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE means a session whose key collides with a stored row replaces that row, so
        // insert acts as an upsert. Placeholders 1 to 14 follow this column list and must stay in
        // step with the bind calls below.
        return "INSERT OR REPLACE INTO `ratchet_sessions` (`contactPublicKey`,`dhPublicKey`,`dhPrivateKey`,`remoteDhPublicKey`,`rootKey`,`sendChainKey`,`receiveChainKey`,`sendMessageNumber`,`receiveMessageNumber`,`previousSendChainLength`,`skippedMessageKeys`,`createdAt`,`lastMessageAt`,`isInitiator`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final RatchetSession entity) {
        // Columns bound straight with bindString need non-null values, because Android's
        // bindString rejects null. Only the three key fields checked below may be null.
        statement.bindString(1, entity.getContactPublicKey());
        statement.bindString(2, entity.getDhPublicKey());
        statement.bindString(3, entity.getDhPrivateKey());
        // A null remoteDhPublicKey is stored as SQL NULL and comes back as null through the isNull
        // checks in the read methods.
        if (entity.getRemoteDhPublicKey() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getRemoteDhPublicKey());
        }
        statement.bindString(5, entity.getRootKey());
        // sendChainKey and receiveChainKey follow the same null-to-NULL rule as remoteDhPublicKey.
        if (entity.getSendChainKey() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getSendChainKey());
        }
        if (entity.getReceiveChainKey() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getReceiveChainKey());
        }
        // The counters and the chain length are bound as long values and read back with getInt in
        // every query below.
        statement.bindLong(8, entity.getSendMessageNumber());
        statement.bindLong(9, entity.getReceiveMessageNumber());
        statement.bindLong(10, entity.getPreviousSendChainLength());
        statement.bindString(11, entity.getSkippedMessageKeys());
        statement.bindLong(12, entity.getCreatedAt());
        statement.bindLong(13, entity.getLastMessageAt());
        // Booleans are stored as 1 or 0; the reads treat any nonzero value as true.
        final int _tmp = entity.isInitiator() ? 1 : 0;
        statement.bindLong(14, _tmp);
      }
    };
    this.__updateAdapterOfRatchetSession = new EntityDeletionOrUpdateAdapter<RatchetSession>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT makes a constraint violation undo this statement and throw. Placeholder 15 in
        // the WHERE clause gets the same contactPublicKey as column 1, so the key never changes,
        // and a session with no stored row updates nothing.
        return "UPDATE OR ABORT `ratchet_sessions` SET `contactPublicKey` = ?,`dhPublicKey` = ?,`dhPrivateKey` = ?,`remoteDhPublicKey` = ?,`rootKey` = ?,`sendChainKey` = ?,`receiveChainKey` = ?,`sendMessageNumber` = ?,`receiveMessageNumber` = ?,`previousSendChainLength` = ?,`skippedMessageKeys` = ?,`createdAt` = ?,`lastMessageAt` = ?,`isInitiator` = ? WHERE `contactPublicKey` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final RatchetSession entity) {
        statement.bindString(1, entity.getContactPublicKey());
        statement.bindString(2, entity.getDhPublicKey());
        statement.bindString(3, entity.getDhPrivateKey());
        if (entity.getRemoteDhPublicKey() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getRemoteDhPublicKey());
        }
        statement.bindString(5, entity.getRootKey());
        if (entity.getSendChainKey() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getSendChainKey());
        }
        if (entity.getReceiveChainKey() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getReceiveChainKey());
        }
        statement.bindLong(8, entity.getSendMessageNumber());
        statement.bindLong(9, entity.getReceiveMessageNumber());
        statement.bindLong(10, entity.getPreviousSendChainLength());
        statement.bindString(11, entity.getSkippedMessageKeys());
        statement.bindLong(12, entity.getCreatedAt());
        statement.bindLong(13, entity.getLastMessageAt());
        final int _tmp = entity.isInitiator() ? 1 : 0;
        statement.bindLong(14, _tmp);
        // Binds the WHERE key from the entity itself, so the row to change is always the one whose
        // key the entity carries.
        statement.bindString(15, entity.getContactPublicKey());
      }
    };
    this.__preparedStmtOfDeleteForContact = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Deleting a key with no row affects zero rows and raises no error.
        final String _query = "DELETE FROM ratchet_sessions WHERE contactPublicKey = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateLastMessage = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Leaves every key and counter alone. Placeholder 1 takes the timestamp and placeholder 2
        // takes the contact key.
        final String _query = "UPDATE ratchet_sessions SET lastMessageAt = ? WHERE contactPublicKey = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // There is no WHERE clause, so this clears every session row.
        final String _query = "DELETE FROM ratchet_sessions";
        return _query;
      }
    };
  }

  // Suspends until the row is written. Passing true to CoroutinesRoom.execute runs the Callable on
  // Room's transaction executor rather than the caller's thread.
  @Override
  public Object insert(final RatchetSession session, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // If the insert throws, setTransactionSuccessful is skipped, so endTransaction in the
        // finally block rolls the write back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfRatchetSession.insert(session);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // handle reports how many rows changed, but that count is dropped here. A caller cannot tell an
  // absent session from a successful update.
  @Override
  public Object update(final RatchetSession session, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Same commit-or-roll-back pattern as insert: only a handle call that does not throw
        // reaches setTransactionSuccessful.
        __db.beginTransaction();
        try {
          __updateAdapterOfRatchetSession.handle(session);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Removes the single session stored under contactKey, leaving every other contact's row as it
  // was.
  @Override
  public Object deleteForContact(final String contactKey, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // acquire borrows the shared compiled statement, and the outer finally gives it back with
        // release so later calls can reuse it. Binding happens before the transaction opens.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteForContact.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, contactKey);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Release runs after endTransaction whether the delete succeeded or threw.
          __preparedStmtOfDeleteForContact.release(_stmt);
        }
      }
    }, $completion);
  }

  // Sets only the last-message time for contactKey. For example, updateLastMessage(k, 42) binds 42
  // to placeholder 1 and k to placeholder 2, and nothing changes if k has no row.
  @Override
  public Object updateLastMessage(final String contactKey, final long timestamp,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLastMessage.acquire();
        int _argIndex = 1;
        // The bind order follows the SQL: the SET value comes first, then the WHERE key.
        _stmt.bindLong(_argIndex, timestamp);
        _argIndex = 2;
        _stmt.bindString(_argIndex, contactKey);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateLastMessage.release(_stmt);
        }
      }
    }, $completion);
  }

  // Clears the whole table in one transaction. No argument needs binding because the SQL has no
  // placeholders.
  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    }, $completion);
  }

  // Reads at most one session. The SQL has one placeholder, so the pooled query is acquired with
  // argument count 1 and bound before the Callable runs.
  @Override
  public Object getSessionForContact(final String contactKey,
      final Continuation<? super RatchetSession> $completion) {
    final String _sql = "SELECT * FROM ratchet_sessions WHERE contactPublicKey = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, contactKey);
    // Lets cancelling the calling coroutine cancel the running read. False on the next line means
    // the read runs without a write transaction.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<RatchetSession>() {
      @Override
      @Nullable
      public RatchetSession call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are found by name, so the column order of SELECT * does not matter. A
          // missing column makes getColumnIndexOrThrow throw IllegalArgumentException.
          final int _cursorIndexOfContactPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "contactPublicKey");
          final int _cursorIndexOfDhPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "dhPublicKey");
          final int _cursorIndexOfDhPrivateKey = CursorUtil.getColumnIndexOrThrow(_cursor, "dhPrivateKey");
          final int _cursorIndexOfRemoteDhPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "remoteDhPublicKey");
          final int _cursorIndexOfRootKey = CursorUtil.getColumnIndexOrThrow(_cursor, "rootKey");
          final int _cursorIndexOfSendChainKey = CursorUtil.getColumnIndexOrThrow(_cursor, "sendChainKey");
          final int _cursorIndexOfReceiveChainKey = CursorUtil.getColumnIndexOrThrow(_cursor, "receiveChainKey");
          final int _cursorIndexOfSendMessageNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "sendMessageNumber");
          final int _cursorIndexOfReceiveMessageNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "receiveMessageNumber");
          final int _cursorIndexOfPreviousSendChainLength = CursorUtil.getColumnIndexOrThrow(_cursor, "previousSendChainLength");
          final int _cursorIndexOfSkippedMessageKeys = CursorUtil.getColumnIndexOrThrow(_cursor, "skippedMessageKeys");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfLastMessageAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastMessageAt");
          final int _cursorIndexOfIsInitiator = CursorUtil.getColumnIndexOrThrow(_cursor, "isInitiator");
          final RatchetSession _result;
          // Only the first row is mapped. When no row has this key, the method returns null rather
          // than throwing.
          if (_cursor.moveToFirst()) {
            final String _tmpContactPublicKey;
            _tmpContactPublicKey = _cursor.getString(_cursorIndexOfContactPublicKey);
            final String _tmpDhPublicKey;
            _tmpDhPublicKey = _cursor.getString(_cursorIndexOfDhPublicKey);
            final String _tmpDhPrivateKey;
            _tmpDhPrivateKey = _cursor.getString(_cursorIndexOfDhPrivateKey);
            final String _tmpRemoteDhPublicKey;
            // Only remoteDhPublicKey, sendChainKey and receiveChainKey check isNull first; the
            // other columns are read as they are.
            if (_cursor.isNull(_cursorIndexOfRemoteDhPublicKey)) {
              _tmpRemoteDhPublicKey = null;
            } else {
              _tmpRemoteDhPublicKey = _cursor.getString(_cursorIndexOfRemoteDhPublicKey);
            }
            final String _tmpRootKey;
            _tmpRootKey = _cursor.getString(_cursorIndexOfRootKey);
            final String _tmpSendChainKey;
            if (_cursor.isNull(_cursorIndexOfSendChainKey)) {
              _tmpSendChainKey = null;
            } else {
              _tmpSendChainKey = _cursor.getString(_cursorIndexOfSendChainKey);
            }
            final String _tmpReceiveChainKey;
            if (_cursor.isNull(_cursorIndexOfReceiveChainKey)) {
              _tmpReceiveChainKey = null;
            } else {
              _tmpReceiveChainKey = _cursor.getString(_cursorIndexOfReceiveChainKey);
            }
            final int _tmpSendMessageNumber;
            _tmpSendMessageNumber = _cursor.getInt(_cursorIndexOfSendMessageNumber);
            final int _tmpReceiveMessageNumber;
            _tmpReceiveMessageNumber = _cursor.getInt(_cursorIndexOfReceiveMessageNumber);
            final int _tmpPreviousSendChainLength;
            _tmpPreviousSendChainLength = _cursor.getInt(_cursorIndexOfPreviousSendChainLength);
            final String _tmpSkippedMessageKeys;
            _tmpSkippedMessageKeys = _cursor.getString(_cursorIndexOfSkippedMessageKeys);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpLastMessageAt;
            _tmpLastMessageAt = _cursor.getLong(_cursorIndexOfLastMessageAt);
            final boolean _tmpIsInitiator;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsInitiator);
            // Any nonzero stored value maps to true: 1 or 2 gives true, and only 0 gives false.
            _tmpIsInitiator = _tmp != 0;
            _result = new RatchetSession(_tmpContactPublicKey,_tmpDhPublicKey,_tmpDhPrivateKey,_tmpRemoteDhPublicKey,_tmpRootKey,_tmpSendChainKey,_tmpReceiveChainKey,_tmpSendMessageNumber,_tmpReceiveMessageNumber,_tmpPreviousSendChainLength,_tmpSkippedMessageKeys,_tmpCreatedAt,_tmpLastMessageAt,_tmpIsInitiator);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Closes the cursor and returns the single-use query to the pool whether mapping
          // succeeded or threw.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns a Flow that runs the query when it is collected. It runs again each time Room marks
  // ratchet_sessions invalidated, which includes every write made through the methods above.
  @Override
  public Flow<List<RatchetSession>> getAllSessions() {
    final String _sql = "SELECT * FROM ratchet_sessions";
    // Acquired once for the whole life of the Flow, because each re-run of call binds and executes
    // this same query object.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table-name array tells Room which table's changes trigger a new emission; false means
    // the query runs outside a transaction.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"ratchet_sessions"}, new Callable<List<RatchetSession>>() {
      @Override
      @NonNull
      public List<RatchetSession> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfContactPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "contactPublicKey");
          final int _cursorIndexOfDhPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "dhPublicKey");
          final int _cursorIndexOfDhPrivateKey = CursorUtil.getColumnIndexOrThrow(_cursor, "dhPrivateKey");
          final int _cursorIndexOfRemoteDhPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "remoteDhPublicKey");
          final int _cursorIndexOfRootKey = CursorUtil.getColumnIndexOrThrow(_cursor, "rootKey");
          final int _cursorIndexOfSendChainKey = CursorUtil.getColumnIndexOrThrow(_cursor, "sendChainKey");
          final int _cursorIndexOfReceiveChainKey = CursorUtil.getColumnIndexOrThrow(_cursor, "receiveChainKey");
          final int _cursorIndexOfSendMessageNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "sendMessageNumber");
          final int _cursorIndexOfReceiveMessageNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "receiveMessageNumber");
          final int _cursorIndexOfPreviousSendChainLength = CursorUtil.getColumnIndexOrThrow(_cursor, "previousSendChainLength");
          final int _cursorIndexOfSkippedMessageKeys = CursorUtil.getColumnIndexOrThrow(_cursor, "skippedMessageKeys");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfLastMessageAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastMessageAt");
          final int _cursorIndexOfIsInitiator = CursorUtil.getColumnIndexOrThrow(_cursor, "isInitiator");
          // Presized to the row count. An empty table yields an empty list, never null.
          final List<RatchetSession> _result = new ArrayList<RatchetSession>(_cursor.getCount());
          // Starting before the first row, moveToNext visits every row in cursor order.
          while (_cursor.moveToNext()) {
            final RatchetSession _item;
            final String _tmpContactPublicKey;
            _tmpContactPublicKey = _cursor.getString(_cursorIndexOfContactPublicKey);
            final String _tmpDhPublicKey;
            _tmpDhPublicKey = _cursor.getString(_cursorIndexOfDhPublicKey);
            final String _tmpDhPrivateKey;
            _tmpDhPrivateKey = _cursor.getString(_cursorIndexOfDhPrivateKey);
            final String _tmpRemoteDhPublicKey;
            if (_cursor.isNull(_cursorIndexOfRemoteDhPublicKey)) {
              _tmpRemoteDhPublicKey = null;
            } else {
              _tmpRemoteDhPublicKey = _cursor.getString(_cursorIndexOfRemoteDhPublicKey);
            }
            final String _tmpRootKey;
            _tmpRootKey = _cursor.getString(_cursorIndexOfRootKey);
            final String _tmpSendChainKey;
            if (_cursor.isNull(_cursorIndexOfSendChainKey)) {
              _tmpSendChainKey = null;
            } else {
              _tmpSendChainKey = _cursor.getString(_cursorIndexOfSendChainKey);
            }
            final String _tmpReceiveChainKey;
            if (_cursor.isNull(_cursorIndexOfReceiveChainKey)) {
              _tmpReceiveChainKey = null;
            } else {
              _tmpReceiveChainKey = _cursor.getString(_cursorIndexOfReceiveChainKey);
            }
            final int _tmpSendMessageNumber;
            _tmpSendMessageNumber = _cursor.getInt(_cursorIndexOfSendMessageNumber);
            final int _tmpReceiveMessageNumber;
            _tmpReceiveMessageNumber = _cursor.getInt(_cursorIndexOfReceiveMessageNumber);
            final int _tmpPreviousSendChainLength;
            _tmpPreviousSendChainLength = _cursor.getInt(_cursorIndexOfPreviousSendChainLength);
            final String _tmpSkippedMessageKeys;
            _tmpSkippedMessageKeys = _cursor.getString(_cursorIndexOfSkippedMessageKeys);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpLastMessageAt;
            _tmpLastMessageAt = _cursor.getLong(_cursorIndexOfLastMessageAt);
            final boolean _tmpIsInitiator;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsInitiator);
            _tmpIsInitiator = _tmp != 0;
            _item = new RatchetSession(_tmpContactPublicKey,_tmpDhPublicKey,_tmpDhPrivateKey,_tmpRemoteDhPublicKey,_tmpRootKey,_tmpSendChainKey,_tmpReceiveChainKey,_tmpSendMessageNumber,_tmpReceiveMessageNumber,_tmpPreviousSendChainLength,_tmpSkippedMessageKeys,_tmpCreatedAt,_tmpLastMessageAt,_tmpIsInitiator);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed on each run. The statement stays held for the next emission.
          _cursor.close();
        }
      }

      // Returns the pooled statement only when the garbage collector finalizes this Callable, not
      // when a collection ends.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // A one-shot suspend read of the whole table. It uses the same SQL and row mapping as
  // getAllSessions but returns a single list.
  @Override
  public Object getAllSessionsSync(final Continuation<? super List<RatchetSession>> $completion) {
    final String _sql = "SELECT * FROM ratchet_sessions";
    // Zero arguments, because the SQL has no placeholders. Unlike in getAllSessions, this query is
    // released once the single run ends.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<RatchetSession>>() {
      @Override
      @NonNull
      public List<RatchetSession> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfContactPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "contactPublicKey");
          final int _cursorIndexOfDhPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "dhPublicKey");
          final int _cursorIndexOfDhPrivateKey = CursorUtil.getColumnIndexOrThrow(_cursor, "dhPrivateKey");
          final int _cursorIndexOfRemoteDhPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "remoteDhPublicKey");
          final int _cursorIndexOfRootKey = CursorUtil.getColumnIndexOrThrow(_cursor, "rootKey");
          final int _cursorIndexOfSendChainKey = CursorUtil.getColumnIndexOrThrow(_cursor, "sendChainKey");
          final int _cursorIndexOfReceiveChainKey = CursorUtil.getColumnIndexOrThrow(_cursor, "receiveChainKey");
          final int _cursorIndexOfSendMessageNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "sendMessageNumber");
          final int _cursorIndexOfReceiveMessageNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "receiveMessageNumber");
          final int _cursorIndexOfPreviousSendChainLength = CursorUtil.getColumnIndexOrThrow(_cursor, "previousSendChainLength");
          final int _cursorIndexOfSkippedMessageKeys = CursorUtil.getColumnIndexOrThrow(_cursor, "skippedMessageKeys");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfLastMessageAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastMessageAt");
          final int _cursorIndexOfIsInitiator = CursorUtil.getColumnIndexOrThrow(_cursor, "isInitiator");
          // Presized to the row count, so an empty table gives an empty list.
          final List<RatchetSession> _result = new ArrayList<RatchetSession>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final RatchetSession _item;
            final String _tmpContactPublicKey;
            _tmpContactPublicKey = _cursor.getString(_cursorIndexOfContactPublicKey);
            final String _tmpDhPublicKey;
            _tmpDhPublicKey = _cursor.getString(_cursorIndexOfDhPublicKey);
            final String _tmpDhPrivateKey;
            _tmpDhPrivateKey = _cursor.getString(_cursorIndexOfDhPrivateKey);
            final String _tmpRemoteDhPublicKey;
            if (_cursor.isNull(_cursorIndexOfRemoteDhPublicKey)) {
              _tmpRemoteDhPublicKey = null;
            } else {
              _tmpRemoteDhPublicKey = _cursor.getString(_cursorIndexOfRemoteDhPublicKey);
            }
            final String _tmpRootKey;
            _tmpRootKey = _cursor.getString(_cursorIndexOfRootKey);
            final String _tmpSendChainKey;
            if (_cursor.isNull(_cursorIndexOfSendChainKey)) {
              _tmpSendChainKey = null;
            } else {
              _tmpSendChainKey = _cursor.getString(_cursorIndexOfSendChainKey);
            }
            final String _tmpReceiveChainKey;
            if (_cursor.isNull(_cursorIndexOfReceiveChainKey)) {
              _tmpReceiveChainKey = null;
            } else {
              _tmpReceiveChainKey = _cursor.getString(_cursorIndexOfReceiveChainKey);
            }
            final int _tmpSendMessageNumber;
            _tmpSendMessageNumber = _cursor.getInt(_cursorIndexOfSendMessageNumber);
            final int _tmpReceiveMessageNumber;
            _tmpReceiveMessageNumber = _cursor.getInt(_cursorIndexOfReceiveMessageNumber);
            final int _tmpPreviousSendChainLength;
            _tmpPreviousSendChainLength = _cursor.getInt(_cursorIndexOfPreviousSendChainLength);
            final String _tmpSkippedMessageKeys;
            _tmpSkippedMessageKeys = _cursor.getString(_cursorIndexOfSkippedMessageKeys);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpLastMessageAt;
            _tmpLastMessageAt = _cursor.getLong(_cursorIndexOfLastMessageAt);
            final boolean _tmpIsInitiator;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsInitiator);
            _tmpIsInitiator = _tmp != 0;
            _item = new RatchetSession(_tmpContactPublicKey,_tmpDhPublicKey,_tmpDhPrivateKey,_tmpRemoteDhPublicKey,_tmpRootKey,_tmpSendChainKey,_tmpReceiveChainKey,_tmpSendMessageNumber,_tmpReceiveMessageNumber,_tmpPreviousSendChainLength,_tmpSkippedMessageKeys,_tmpCreatedAt,_tmpLastMessageAt,_tmpIsInitiator);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Releasing here is correct because the query never runs twice.
          _statement.release();
        }
      }
    }, $completion);
  }

  // No column needs a type converter, because every field maps to a String, integer or boolean
  // handled inline, so the list is empty.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
