package utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database "w38s.db": saved shipping addresses and favorite products.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String NAME = "w38s.db";
    private static final int VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE shipping_address (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, phone TEXT, "
                + "province_id INTEGER, province TEXT, city_id INTEGER, city TEXT, postal_code TEXT, address TEXT)");
        db.execSQL("CREATE TABLE favorites (id INTEGER PRIMARY KEY AUTOINCREMENT, product_id TEXT, "
                + "provider_id INTEGER, voucher_id INTEGER)");
    }

    /**
     * Only one version exists so far; a later one would start from empty tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS shipping_address");
        db.execSQL("DROP TABLE IF EXISTS favorites");
        onCreate(db);
    }
}
