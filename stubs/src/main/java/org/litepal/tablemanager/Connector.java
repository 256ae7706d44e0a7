// Stand-in for the LitePal library (org.litepal): only what this app calls.
package org.litepal.tablemanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import org.litepal.LitePal;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.InputStream;

/** Holds the one open database, named and placed as assets/litepal.xml says. */
public class Connector {
    private static SQLiteDatabase database;

    /** The open database, or null while its file does not exist (so there are no rows yet). */
    public static synchronized SQLiteDatabase getDatabase() {
        if (database == null || !database.isOpen()) {
            File file = databaseFile(LitePal.getContext());
            if (!file.exists()) return null;
            // The file is opened read-only and is never created here. LitePal's own Connector
            // opens a writable database, creating the file and its tables when they are missing.
            database = SQLiteDatabase.openDatabase(file.getPath(), null,
                    SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }
        return database;
    }

    public static synchronized void clearLitePalOpenHelperInstance() {
        if (database != null) database.close();
        database = null;
    }

    private static File databaseFile(Context context) {
        if (context == null) throw new IllegalStateException("LitePal.initialize(context) was not called");
        String name = null;
        String storage = null;
        try (InputStream in = context.getAssets().open("litepal.xml")) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                if ("dbname".equals(parser.getName())) name = parser.getAttributeValue(null, "value");
                if ("storage".equals(parser.getName())) storage = parser.getAttributeValue(null, "value");
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read assets/litepal.xml", e);
        }
        if (name == null || name.isEmpty()) throw new IllegalStateException("litepal.xml names no dbname");
        if (!name.endsWith(".db")) name += ".db";
        if ("external".equalsIgnoreCase(storage)) {
            return new File(new File(context.getExternalFilesDir(null), "databases"), name);
        }
        return context.getDatabasePath(name);
    }
}
