/*
 * Stores violation records in one SQLite table keyed by the record's pin. The Android open-helper
 * lifecycle creates the table and rebuilds it when the schema version changes. All inserts go
 * through insertViolationInfo, which maps a ViolationInfo onto columns and ignores a pin that is
 * already stored. The check-new methods look the pin up first, so callers learn which records were
 * newly added. Deletion matches on registration and certification numbers together, and every
 * operation opens the database through getWritableDatabase.
 */
package am.roadpolice.roadpolice.database;

import am.roadpolice.roadpolice.ViolationInfo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.torvavel.Logger;

import java.util.ArrayList;
import java.util.List;

public class SQLiteHelper extends SQLiteOpenHelper{
	private final static String TAG = SQLiteHelper.class.getSimpleName();
	/**
	 * Each SQL fragment carries its own leading space, so plain concatenation gives valid SQL,
	 * e.g. COL_PIN + TEXT + PRIMARY_KEY becomes "_id TEXT PRIMARY KEY".
	 */
	private final String CREATE_TABLE = "CREATE TABLE ";
	private final String DELETE_FROM = "DELETE FROM ";
	private final String AND = " AND ";
	private final String WHERE = " WHERE ";
	private final String TEXT = " TEXT";
	private final String INTEGER = " INTEGER";
	private final String PRIMARY_KEY = " PRIMARY KEY";
	private final String COMMA = ",";
	private static final String DATABASE_NAME = "ViolationInfo.db";
	private static final String TABLE = "ViolationInfo";
	private static final int VERSION = 2;
	
	/**
	 * The pin goes in "_id", the table's primary key, so two records with the same pin cannot
	 * coexist.
	 */
	private final String COL_PIN = "_id";
	private final String COL_CER_NUM = "Certification_Number";
	private final String COL_REG_NUM = "Registration_Number";
	private final String COL_OWNER_NAME = "Owner_Name";
	private final String COL_OWNER_ADDRESS = "Owner_Address";
	private final String COL_AMOUNT_TO_PAY = "Amount_To_Pay";
	private final String COL_AMOUNT_PAYED = "Amount_Payed";
	private final String COL_VEHICLE_MODEL = "Vehicle_Model";
	private final String COL_DATE = "Date";
	private final String COL_RFU1 = "RFU1";
	private final String COL_RFU2 = "RFU2";
	private final String COL_RFU3 = "RFU3";
	private final String COL_RFU4 = "RFU4";
	private final String COL_RFU5 = "RFU5";
	private final String COL_RFU6 = "RFU6";

	
	public SQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Builds fifteen columns: the two amounts and the last three reserved columns are INTEGER,
		// and every other column is TEXT.
		db.execSQL(
				CREATE_TABLE +							TABLE 
				+ "(" +									COL_PIN		 			+ TEXT 	+ PRIMARY_KEY +	COMMA
				+ 										COL_CER_NUM 			+ TEXT			+ COMMA
				+ 										COL_REG_NUM				+ TEXT			+ COMMA
				+ 										COL_OWNER_NAME			+ TEXT			+ COMMA
				+ 										COL_OWNER_ADDRESS 		+ TEXT			+ COMMA
				+ 										COL_AMOUNT_TO_PAY		+ INTEGER		+ COMMA
				+ 										COL_AMOUNT_PAYED		+ INTEGER		+ COMMA
				+ 										COL_VEHICLE_MODEL		+ TEXT			+ COMMA
				+ 										COL_DATE				+ TEXT			+ COMMA
				+		 								COL_RFU1 				+ TEXT			+ COMMA
				+		 								COL_RFU2   				+ TEXT			+ COMMA
				+		 								COL_RFU3 				+ TEXT			+ COMMA
				+		 								COL_RFU4 				+ INTEGER		+ COMMA
				+		 								COL_RFU5 				+ INTEGER		+ COMMA
				+		 								COL_RFU6 				+ INTEGER 		
				+ ")"
		); 
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping the table discards every stored record, so no data survives a version change.
		db.execSQL("DROP TABLE IF EXISTS " +	TABLE);
		onCreate(db);
	}
	
	/**
	 * Returns the number of deleted rows, or 0 when no row matches both numbers. Both arguments
	 * are upper-cased first, so a null argument throws NullPointerException and only the
	 * upper-case form is matched.
	 */
	public int removeFromDatabase(String regNum, String cerNum) {
		regNum = regNum.toUpperCase();
		cerNum = cerNum.toUpperCase();

		SQLiteDatabase db = getWritableDatabase();
		String where = COL_REG_NUM + "=?" + AND + COL_CER_NUM + "=?";
		return db.delete(TABLE, where, new String[] { regNum, cerNum });
	}
	

	/**
	 * Returns null for a null list. Otherwise it returns, in input order, only the items that were
	 * absent and passed the insert checks; an empty input gives an empty list.
	 */
	public ArrayList<ViolationInfo> insertViolationInfoListAndCheckNew(final List<ViolationInfo> infoList) {

        ArrayList<ViolationInfo> returnList = null;
        if (infoList == null){
            return returnList;
        }
        returnList = new ArrayList<>();
		for (ViolationInfo info : infoList) {
            ViolationInfo value =  insertViolationInfoAndCheckNew(info);
            if(value != null) {
                returnList.add(value);
            }
		}
        return returnList;
	}

    /**
     * Returns the item itself when its pin was absent and the insert was attempted. Returns null
     * for a null item, a null or empty pin, or a pin that already exists.
     */
    public ViolationInfo insertViolationInfoAndCheckNew(final ViolationInfo info) {
        if (info == null) {
            Logger.error(TAG, "Can't insert item to database as item is null.");
            return null;
        }
        if (TextUtils.isEmpty(info.getPin())) {
            Logger.error(TAG, "Can't insert item to database as item pin is null or empty.");
            return null;
        }
        boolean isExist;

        SQLiteDatabase db = getWritableDatabase();
        final Cursor cursor = db.rawQuery("SELECT 1 FROM " + TABLE + " WHERE " + COL_PIN + "=?", new String[] { info.getPin() });
        // Any row means the pin is present. The cursor is closed before inserting so it is not
        // left open.
        isExist = cursor.getCount() > 0;
        cursor.close();

        if (!isExist) {
            if (insertViolationInfo(info)) {
                return info;
            }
            else {
                return null;
            }
        }
        return null;
    }

	/**
	 * Insert results are discarded, and a null list throws NullPointerException in the loop.
	 */
	public void insertViolationInfoList(final List<ViolationInfo> list) {
		for (ViolationInfo item : list) { 
			insertViolationInfo(item);
		}
	}
	
	public boolean insertViolationInfo(final ViolationInfo info) {
		if (info == null) {
            Logger.error(TAG, "Can't insert item to database as item is null.");
			return false;
		}
		if (TextUtils.isEmpty(info.getPin())) {
			Logger.error(TAG, "Can't insert item to database as item pin is null or empty.");
			return false;
		}
		
		SQLiteDatabase db = getWritableDatabase();
		
		ContentValues contentValues = new ContentValues();
		contentValues.put(COL_PIN, 				info.getPin());
		contentValues.put(COL_REG_NUM, 			info.getRegNum());
		contentValues.put(COL_CER_NUM, 			info.getCerNum());
		contentValues.put(COL_OWNER_NAME, 		info.getOwnerName());
		contentValues.put(COL_OWNER_ADDRESS, 	info.getOwnerAddress());
		contentValues.put(COL_AMOUNT_TO_PAY, 	info.getToPay());
		contentValues.put(COL_AMOUNT_PAYED, 	info.getPayed());
		contentValues.put(COL_DATE, 			info.getDate());
		contentValues.put(COL_VEHICLE_MODEL,	info.getCarModel());
		
		// With CONFLICT_IGNORE, a duplicate pin leaves the stored row unchanged and raises no
		// error. The reserved columns are not written and stay null.
		db.insertWithOnConflict(TABLE, null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
		// True means the item passed the checks and the insert was attempted, not that a row was
		// added.
		return true;
	}
}
