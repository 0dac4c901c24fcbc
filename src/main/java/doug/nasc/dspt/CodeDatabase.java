/*
 * Gives read and write access to a SQLite file of codes that ships in the app's assets.
 * openDatabase copies that file into the app's databases directory when it is missing, and the
 * query methods then reach it through the helper's getWritableDatabase. The listing, search and
 * favourite queries all turn rows into HsCode objects, cutting the codigo1 text to maxCodeLength.
 * Favourites live in the is_favorites column, which toggleFavorite flips, and are also cached in
 * the favorites list, which loadFavorites refills. onCreate and onUpgrade are empty, so every
 * table comes from the copied file.
 */
package doug.nasc.dspt;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Normalizer;
import java.util.ArrayList;

public class CodeDatabase extends SQLiteOpenHelper {

    /**
     * In-memory copy of the favourite rows. loadFavorites rebuilds it, and getFavorites and the
     * list adapter read it.
     */
    public ArrayList<HsCode> favorites;
    /**
     * Upper limit on the characters kept from codigo1: a 45-character value keeps its first 30.
     */
    public int maxCodeLength = 30;

    /**
     * Static, so every instance's path helpers use the context from the most recent constructor
     * call.
     */
    static Context context;

    public CodeDatabase(Context context) {
        // Version 1 with empty onCreate and onUpgrade, so the helper opens the existing file
        // without creating any tables.
        super(context, "basept.db", null, 1);
        CodeDatabase.context = context;
        favorites = new ArrayList<HsCode>();
    }

    /**
     * Builds the copy target from the app data directory plus "/databases/basept.db".
     */
    private static String getDatabasePath() {
        return context.getApplicationInfo().dataDir + "/databases/" + "basept.db";
    }

    public void copyDatabaseFromAssets() throws IOException {
        InputStream myInput = context.getAssets().open("basept.db");
        String outFileName = getDatabasePath();

        // mkdir creates only the last path level, which is enough because dataDir already exists.
        File f = new File(context.getApplicationInfo().dataDir + "/databases/");
        if (!f.exists())
            f.mkdir();

        OutputStream myOutput = new FileOutputStream(outFileName);

        byte[] buffer = new byte[1024];
        int length;
        // Copies in 1 KB chunks until read reports end of stream.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }

        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Reads every row in _id order and returns null instead of an empty array when there are none.
     */
    public HsCode[] getAllCodes() {

        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "SELECT codigo1,_id FROM codigos order by _id;";

        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();

        db.close();

        int n = c.getCount();
        HsCode[] resultados = new HsCode[n];

        int index = 0;

        do {
            String v = c.getString(c.getColumnIndex("codigo1"));

            // Keeps at most maxCodeLength characters; shorter values stay as they are.
            v = v.length() > maxCodeLength ? v.substring(0, maxCodeLength) : v;
            String i = c.getString(c.getColumnIndex("_id"));
            resultados[index++] = new HsCode(v, i);

        } while (c.moveToNext());

        c.close();

        return n == 0 ? null : resultados;
    }

    /**
     * Returns codigo1 for the row whose _id matches, with the id bound as a query parameter.
     */
    public String getCodeById(String id) {

        String sql = "SELECT codigo1 FROM codigos where _id = ?;";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = db.rawQuery(sql, new String[]{id});
        c.moveToFirst();

        db.close();
        String resultado = c.getString(c.getColumnIndex("codigo1"));
        c.close();
        return resultado;
    }

    public HsCode[] searchCodes(String value) {

        // Lower-cases the text, splits accents off with NFD, then drops every non-ASCII character:
        // "Café" becomes "cafe". The result is matched against codigo2, not codigo1.
        value = Normalizer.normalize(value.toLowerCase(), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");

        String sql = "SELECT codigo1,_id FROM codigos where ( codigo2 like ? ) order by _id;";

        SQLiteDatabase db = this.getWritableDatabase();
        // The surrounding % signs make the match a substring search anywhere in codigo2.
        Cursor c = db.rawQuery(sql, new String[]{"%" + value + "%"});
        c.moveToFirst();

        db.close();

        int n = c.getCount();
        HsCode[] resultados = new HsCode[n];

        // This guard keeps the do-while from reading a row when the result is empty.
        if (n > 0) {
            int index = 0;
            do {
                String v = c.getString(c.getColumnIndex("codigo1"));
                v = v.length() > maxCodeLength ? v.substring(0, maxCodeLength) : v;
                String i = c.getString(c.getColumnIndex("_id"));
                resultados[index++] = new HsCode(v, i);
            } while (c.moveToNext());
        }

        c.close();

        return n == 0 ? null : resultados;
    }

    /**
     * Touches no database and reflects the last loadFavorites. It returns null when the list is
     * empty, as the query methods do.
     */
    public HsCode[] getFavorites() {

        if (favorites.size() > 0) {

            HsCode[] resultados = new HsCode[favorites.size()];

            for (int i = 0; i < favorites.size(); i++) {
                resultados[i] = favorites.get(i);
            }

            return resultados;
        }

        return null;
    }

    /**
     * Copies the asset only on first use. An exception during the copy is caught and ignored,
     * after which CREATE_IF_NECESSARY lets the open go ahead on whatever file is there, or on a
     * new empty one.
     */
    public SQLiteDatabase openDatabase() {
        File dbFile = context.getDatabasePath("basept.db");

        if (!dbFile.exists()) {

            try {
                copyDatabaseFromAssets();
            } catch (Exception e) {
            }
        }

        return SQLiteDatabase.openDatabase(dbFile.getPath(), null,
                SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY
                        | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    /**
     * Writes the opposite of each matching row's flag, so 1 becomes 0 and anything else becomes 1,
     * and returns the last value written as "1" or "0".
     */
    public String toggleFavorite(String id) {

        String sql = "SELECT is_favorites, _id FROM codigos where _id = ?;";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = db.rawQuery(sql, new String[]{id});
        c.moveToFirst();
        String resultado = "";

        do {
            int localID = c.getInt(c.getColumnIndex("_id"));
            // Reading the flag as an int and prefixing "" gives "1" or "0" for comparison.
            String favorito = "" + c.getInt(c.getColumnIndex("is_favorites"));

            resultado = "1";
            if (favorito.equals("1"))
                resultado = "0";

            ContentValues values = new ContentValues();
            values.put("is_favorites", resultado);
            db.update("codigos", values, "_id=" + localID, null);

        } while (c.moveToNext());

        c.close();
        // The database is closed only after the update loop, because the writes need it open.
        db.close();
        return resultado;
    }

    public void loadFavorites() {

        // Cleared first, so repeated calls never duplicate entries.
        favorites.clear();

        String sql = "SELECT codigo1, _id FROM codigos where is_favorites='1' order by _id;";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();

        db.close();

        if (c.getCount() > 0) {

            do {
                String v = c.getString(c.getColumnIndex("codigo1"));
                v = v.length() > maxCodeLength ? v.substring(0, maxCodeLength)
                        : v;
                String i = c.getString(c.getColumnIndex("_id"));
                favorites.add(new HsCode(v, i));
            } while (c.moveToNext());
        }

        c.close();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
