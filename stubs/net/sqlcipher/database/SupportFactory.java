// STAND-IN: SQLCipher's open-helper factory (net.sqlcipher:android-database-sqlcipher). The real
// one encrypts the database file with the passphrase through SQLCipher's native library, which
// cannot load on a desktop JVM. This one opens the database through the framework SQLite helper,
// unencrypted, so the app's Room code runs under Robolectric unchanged.
package net.sqlcipher.database;

import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

public class SupportFactory implements SupportSQLiteOpenHelper.Factory {
    public SupportFactory(byte[] passphrase) {
    }

    @Override
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        return new FrameworkSQLiteOpenHelperFactory().create(configuration);
    }
}
