/*
 * Wraps one shared SQLite database for simple tables keyed by their first column. Each table made
 * through createTable has its key column recorded, so has, query and delete can filter on it.
 * Statements are built as strings with single quotes doubled inside quoted values. Failures are
 * logged and turned into false or empty results rather than thrown. The database comes from a
 * single DatabaseHelper, but the key and new-data maps belong to each instance, so a table must be
 * created through the same instance before it can be read or deleted from.
 */
package csdk.gluapptracking.util;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import csdk.gluapptracking.util.log.YLogger;
import csdk.gluapptracking.util.log.YLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqlHelper {
    private final YLogger mLog = YLoggerFactory.getLogger(this.getClass());

    private SQLiteDatabase mDB;
    /**
     * Maps a table name to its primary-key column; filled only by a successful createTable.
     */
    private Map<String, String> mMainKeys;
    /**
     * Maps a table name to whether rows were added since the last queryIfHasNew. It is set true on
     * creation so the first check always reads.
     */
    private Map<String, Boolean> mHasNewData;

    public SqlHelper(Context context) {
        this.mDB = DatabaseHelper.getDatabase(context);
        this.mMainKeys = new HashMap<>();
        this.mHasNewData = new HashMap<>();
    }

    public boolean createTable(String name, String[] columns, String[] types) {
        if (Common.isNullOrEmpty(name) || Common.isNullOrEmpty(columns) || Common.isNullOrEmpty(types) ||
                columns.length != types.length) {
            return false;
        }

        StringBuilder sb = new StringBuilder();
        // For example, createTable("events", {"id","ts"}, {"TEXT","REAL"}) builds CREATE TABLE IF
        // NOT EXISTS events ('id' TEXT PRIMARY KEY UNIQUE, 'ts' REAL). Column names are
        // quote-escaped; table names and types go in as given.
        sb.append(String.format("CREATE TABLE IF NOT EXISTS %s (", name));
        for (int i = 0; i < columns.length; ++i) {
            if (i != 0)
                sb.append(", ");

            sb.append(String.format("'%s' %s", validateString(columns[i]), types[i]));

            if (i == 0)
                sb.append(" PRIMARY KEY UNIQUE");
        }
        sb.append(")");

        // With IF NOT EXISTS the statement also succeeds for an existing table, which is then
        // registered with the given first column as its key.
        if (run(sb.toString())) {
            mMainKeys.put(name, columns[0]);
            mHasNewData.put(name, true);
            return true;
        }

        return false;
    }

    public boolean add(String name, Object[] values) {
        if (Common.isNullOrEmpty(name) || Common.isNullOrEmpty(values)) {
            return false;
        }

        StringBuilder sb = new StringBuilder();
        // OR IGNORE drops a row whose key already exists without error, so add still returns true
        // and flags new data.
        sb.append(String.format("INSERT OR IGNORE INTO %s VALUES (", name));
        for (int i = 0; i < values.length; ++i) {
            if (i != 0)
                sb.append(", ");

            Object v = values[i];
            // Accepts only String, Double, Boolean and null, so an Integer or Long makes add
            // return false before any SQL runs. Values {"a", 1.5, true, null} give ('a', 1.5, 1,
            // NULL).
            if (v instanceof String) {
                sb.append(String.format("'%s'", validateString((String)v)));
            } else if (v instanceof Double) {
                sb.append(v);
            } else if (v instanceof Boolean) {
                sb.append((Boolean)v ? 1 : 0);
            } else if (v == null) {
                sb.append("NULL");
            } else {
                return false;
            }
        }
        sb.append(")");

        // The flag and the insert happen under the same lock queryIfHasNew holds while checking
        // and reading. A concurrent check therefore sees both or neither.
        synchronized (this) {
            mHasNewData.put(name, true);
            return run(sb.toString());
        }
    }

    public boolean has(String name, String value) {
        if (Common.isNullOrEmpty(name) || Common.isNullOrEmpty(mMainKeys.get(name))) {
            return false;
        }

        Cursor cursor = null;
        try {
            // A null value drops the WHERE clause, so has reports whether the table has any row
            // and query returns every row.
            String filter = "";
            if (value != null) {
                filter = String.format(" WHERE %s = '%s'", mMainKeys.get(name), validateString(value));
            }

            String cmd = String.format("SELECT EXISTS (SELECT * FROM %s%s)", name, filter);
            cursor = mDB.rawQuery(cmd, null);
            if (cursor.moveToNext()) {
                // SELECT EXISTS yields a single row holding 1 or 0.
                return cursor.getLong(0) == 1;
            }
        } catch (Exception e) {
            // Any SQL error, including an unknown table, is logged and reported as false.
            mLog.d("HAS", "Exception", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return false;
    }

    public List<Map<String, Object>> query(String name, String value) {
        List<Map<String, Object>> ret = new ArrayList<>();

        if (Common.isNullOrEmpty(name) || Common.isNullOrEmpty(mMainKeys.get(name))) {
            return ret;
        }

        Cursor cursor = null;
        try {
            String filter = "";
            if (value != null) {
                filter = String.format(" WHERE %s = '%s'", mMainKeys.get(name), validateString(value));
            }

            String cmd = String.format("SELECT * FROM %s%s", name, filter);
            cursor = mDB.rawQuery(cmd, null);
            while (cursor.moveToNext()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); ++i) {
                    String column = cursor.getColumnName(i);
                    // Cursor.getType exists from API 11. Older devices read types from the cursor
                    // window, which only an SQLiteCursor exposes.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        int type = cursor.getType(i);
                        if (type == Cursor.FIELD_TYPE_STRING) {
                            row.put(column, cursor.getString(i));
                        } else if (type == Cursor.FIELD_TYPE_INTEGER) {
                            row.put(column, cursor.getLong(i));
                        } else if (type == Cursor.FIELD_TYPE_FLOAT) {
                            row.put(column, cursor.getDouble(i));
                        } else if (type == Cursor.FIELD_TYPE_NULL) {
                            row.put(column, null);
                        } else {
                            // A BLOB or other unrecognized column type drops this row only; the
                            // remaining rows are still collected.
                            row = null;
                            break;
                        }
                    } else {
                        if (!(cursor instanceof SQLiteCursor)) {
                            row = null;
                            break;
                        }

                        SQLiteCursor sqliteCursor = (SQLiteCursor) cursor;
                        CursorWindow cursorWindow = sqliteCursor.getWindow();
                        int pos = cursor.getPosition();
                        if (cursorWindow.isString(pos, i)) {
                            row.put(column, cursorWindow.getString(pos, i));
                        } else if (cursorWindow.isLong(pos, i)) {
                            row.put(column, cursorWindow.getLong(pos, i));
                        } else if (cursorWindow.isFloat(pos, i)) {
                            row.put(column, cursorWindow.getDouble(pos, i));
                        } else if (cursorWindow.isNull(pos, i)) {
                            row.put(column, null);
                        } else {
                            row = null;
                            break;
                        }
                    }
                }

                if (row != null) {
                    ret.add(row);
                }
            }
        } catch (Exception e) {
            mLog.d("QUERY", "Exception", e.getMessage());
            // On any error, rows already collected are discarded and an empty list returned, the
            // same result as an empty table.
            return new ArrayList<>();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ret;
    }

    public List<Map<String, Object>> queryIfHasNew(String name, String value) {
        synchronized (this) {
            // Unknown tables count as having no new data. The flag is cleared before querying, so
            // a failed query still consumes it. A null return means nothing new, distinct from an
            // empty list.
            if (Boolean.TRUE.equals(mHasNewData.get(name))) {
                mHasNewData.put(name, false);
                return query(name, value);
            }

            return null;
        }
    }

    public boolean delete(String name, String value) {
        // Unlike has and query, a null or empty value is refused here rather than clearing the
        // whole table.
        if (Common.isNullOrEmpty(name) || Common.isNullOrEmpty(value) || Common.isNullOrEmpty(mMainKeys.get(name))) {
            return false;
        }

        String cmd = String.format("DELETE FROM %s WHERE %s = '%s'", name, mMainKeys.get(name),
                                   validateString(value));
        return run(cmd);
    }

    private boolean run(String cmd) {
        try {
            mDB.execSQL(cmd);
            return true;
        } catch (Exception e) {
            mLog.d("RUN", "Exception", e.getMessage());
            return false;
        }
    }

    private String validateString(String s) {
        // Doubles single quotes, which is how SQL writes a quote inside a quoted literal, so it's
        // becomes it''s.
        return s.replace("'", "''");
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "AppTracking.db";
        private static final int DATABASE_VERSION = 1;

        /**
         * Double-checked locking on this volatile field builds one helper for the process, using
         * the context of the first caller.
         */
        private static volatile DatabaseHelper mInstance;

        private DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        public static SQLiteDatabase getDatabase(Context context) {
            if (mInstance == null) {
                synchronized (DatabaseHelper.class) {
                    if (mInstance == null) {
                        mInstance = new DatabaseHelper(context);
                    }
                }
            }

            // Called on every getDatabase; SQLiteOpenHelper returns the database already opened on
            // later calls.
            return mInstance.getWritableDatabase();
        }

        /**
         * The database starts with no tables; each one comes from createTable at runtime.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
