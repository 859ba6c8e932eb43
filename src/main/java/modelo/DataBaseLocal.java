/*
 * Wraps a local SQLite database named after the company string resource, with three tables:
 * messages (table login), login type rows with an estado flag, and a single dormido timestamp.
 * abrir must run before the other methods, since they all read and write through the nDb handle it
 * opens, and cerrar closes it through the helper. Most queries reuse the shared cursor and cv
 * fields instead of locals.
 */
package modelo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnevex.apolo_taxi.R;

import java.util.ArrayList;
import java.util.Calendar;

public class DataBaseLocal {
    private Context ncontext;
    /**
     * Static so the static DBHelper can pass it to SQLiteOpenHelper; each constructor call
     * overwrites it for every instance.
     */
    private static String dbNombre;
    private SQLiteDatabase nDb;
    private DBHelper dbHelper;
    private static String tbMensaje = "login";
    private static String tbTipo = "tipo";
    private static String tbDormido = "dormido";
    private static int version = 3;
    private Cursor cursor;
    private boolean existeRegistro;
    private ArrayList<MensajeChat> mensajeChats;
    private ContentValues cv;

    public DataBaseLocal(Context context) {
        ncontext = context;
        // Every ".com" is removed, so a resource value of abc.com gives the database name db_abc.
        dbNombre = "db_" + ncontext.getResources().getString(R.string.empresa).replace(".com", "");
    }

    /**
     * An exception while opening is caught and dropped; nDb then keeps its earlier value, null on
     * a fresh instance.
     */
    public void abrir() {
        try {
            dbHelper = new DBHelper(ncontext);
            nDb = dbHelper.getWritableDatabase();
        } catch (Exception e) {

        }
    }

    public void cerrar() {
        dbHelper.close();
    }

    /**
     * Inserts the message only when no row has its id, so saving the same id twice keeps the first
     * copy; modo is stored alongside the message's own fields.
     */
    public void guardarMensajes(MensajeChat mensajeChat, int modo) {
        existeRegistro = false;
        cursor = nDb.rawQuery("select id from " + tbMensaje + " where id = ?", new String[]{String.valueOf(mensajeChat.getId())});
        if (cursor.moveToNext() && !cursor.getString(0).isEmpty()) {
            existeRegistro = true;
        }
        cursor.close();

        if (!existeRegistro) {
            cv = new ContentValues();
            cv.put("id", mensajeChat.getId());
            cv.put("mensaje", mensajeChat.getMensaje());
            cv.put("tipo", mensajeChat.getTipo());
            cv.put("modo", modo);
            cv.put("fecha", mensajeChat.getFecha());
            nDb.insert(tbMensaje, null, cv);
        }
    }

    /**
     * Returns {tipo, estado} from one row with estado 1, or null when there is none; with several
     * such rows SQLite decides which comes first.
     */
    public int[] getTipo() {
        int[] tipo = null;
        cursor = nDb.rawQuery("select tipo, estado from " + tbTipo + " where estado = 1", new String[]{});
        if (cursor.moveToNext() && !cursor.getString(0).isEmpty()) {
            tipo = new int[]{cursor.getInt(0), cursor.getInt(1)};
        }
        cursor.close();
        return tipo;
    }

    /**
     * Appends a row each call and never replaces earlier ones; only eliminarTipo removes them.
     */
    public void tipoLogin(int tipo, int estado) {
        cv = new ContentValues();
        cv.put("tipo", tipo);
        cv.put("estado", estado);
        nDb.insert(tbTipo, null, cv);
    }

    public void eliminarTipo() {
        String sql = "delete from " + tbTipo + ";";
        nDb.execSQL(sql);
    }

    /**
     * Returns every stored message with its modo, or an empty list for an empty table. Rows with an
     * empty id are skipped.
     */
    public ArrayList<MensajeChat> getMensjes() {
        cursor = nDb.rawQuery("select id, tipo, mensaje, fecha, modo from " + tbMensaje, new String[]{});
        mensajeChats = new ArrayList<>();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            if (!cursor.getString(0).isEmpty()) {
                MensajeChat mensajeChat = new MensajeChat(cursor.getString(0), cursor.getInt(1), cursor.getString(2), cursor.getLong(3));
                mensajeChat.setModo(cursor.getInt(4));
                mensajeChats.add(mensajeChat);
            }
        }
        cursor.close();
        return mensajeChats;
    }

    public void limpiarMensajes() {
        String sql = "delete from " + tbMensaje + ";";
        nDb.execSQL(sql);
    }

    /**
     * Keeps one timestamp in epoch milliseconds: updates row id 1 and inserts only when no row
     * matched, which on a fresh table gets id 1 from autoincrement. Errors are swallowed.
     */
    public void actualizarFechaDormir() {
        try {
            long fecha = Calendar.getInstance().getTime().getTime();
            ContentValues cv = new ContentValues();
            cv.put("fecha", fecha);
            int filas = nDb.update(tbDormido, cv, "id = 1", null);
            if (filas == 0) {
                nDb.insert(tbDormido, null, cv);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns the stored epoch milliseconds, or 0 when no row exists or the query throws.
     */
    public long getFechaDormido() {
        long fecha = 0;
        try {
            cursor = nDb.rawQuery("select fecha from " + tbDormido + " where id = 1", new String[]{});
            if (cursor.moveToNext() && !cursor.getString(0).isEmpty()) {
                fecha = cursor.getLong(0);
            }
            cursor.close();
        } catch (Exception e) {

        }
        return fecha;
    }

    private static class DBHelper extends SQLiteOpenHelper {

        public DBHelper(Context context) {
            super(context, dbNombre, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase sql) {
            sql.execSQL("create table if not exists " + tbMensaje + "(id text UNIQUE, tipo integer not null, estado integer, mensaje text, fecha text not null,modo integer not null);");
            sql.execSQL("create table if not exists " + tbTipo + "(id integer primary key autoincrement, tipo integer not null, estado integer);");
            sql.execSQL("create table if not exists " + tbDormido + " (id integer primary key autoincrement, fecha text not null)");
        }

        /**
         * Upgrading only adds the tipo and dormido tables when missing; the login table and its
         * rows are left as they are.
         */
        @Override
        public void onUpgrade(SQLiteDatabase sql, int oldVersion, int newVersion) {
            sql.execSQL("create table if not exists " + tbTipo + "(id integer primary key autoincrement, tipo integer not null, estado integer);");
            sql.execSQL("create table if not exists " + tbDormido + " (id integer primary key autoincrement, fecha text not null)");
        }
    }
}
