/*
 * Exposes the app's SQLite tables through URIs whose first path segment names the table and whose
 * optional second segment names a row id. Query, insert, update and delete take the table from the
 * URI, run on the writable database from DBHelper and notify observers of the URI. Inserts and
 * deletes on common_table, and updates through CommonTable.CONTENT_URI, recalculate the affected
 * months in history_table. updateOrInsertSumOfMonth does this with TimeCalculation, storing the
 * month's row or deleting it when the month is empty. applyBatch runs its operations in one
 * transaction and then notifies the whole authority.
 */
package ru.bellania.trainnote.database;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import ru.bellania.trainnote.calculationhelper.TimeCalculation;
import ru.bellania.trainnote.util.AppConfig;
import ru.bellania.trainnote.util.AppUtils;

public class MyContentProvider extends ContentProvider {

	private static final String DOT = ".";

	private DBHelper dbHelper;
	/**
	 * Reassigned from dbHelper at the start of each operation, so it holds whichever database the
	 * latest call fetched.
	 */
	private SQLiteDatabase db;

    // Set while the current thread is applying a batch of operations.
    private final ThreadLocal<Boolean> mIsInBatchMode = new ThreadLocal<Boolean>();

	@Override
	public boolean onCreate() {
		dbHelper = DBHelper.getInstance(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		String id;
		// The row id in the URI is used only when the caller gives no selection; for
		// .../common_table/5 with a null selection this becomes "_id = ?" with {"5"}.
		if ((id = getIdFromUri(uri)) != null && TextUtils.isEmpty(selection)) {
			selection = "_id = ?";
			selectionArgs = new String[]{id};
		}

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		db = dbHelper.getWritableDatabase();

		// A search query returns one row per distinct yavka_time_stamp.
		String groupby = uri.equals(TrainContract.Views.SEARCH_URI) ? "yavka_time_stamp" : null;

		queryBuilder.setTables(quoteIdentifier(getTable(uri)));

		// Both join URIs join common_table to train_list and hauls through a projection map and
		// always sort newest first, overriding the caller's sort order.
		if (uri.equals(TrainContract.CommonTable.DELETE_CONTENT_URI)) {
			HashMap<String, String> projectionMap = TrainContract.buildColumnMap("common_table", "hauls");
			queryBuilder.setTables(
					"common_table LEFT OUTER JOIN "
							+ "train_list ON ("
							+ "common_table._id = train_list.common_id)"
							+ " LEFT JOIN "
							+ "hauls ON (train_list.uchastok = hauls._id)");
			queryBuilder.setProjectionMap(projectionMap);
			sortOrder = "common_table.yavka_time_stamp DESC";
		}

		if (uri.equals(TrainContract.CommonTable.COMMON_CONTENT_URI)) {
			HashMap<String, String> projectionMap = TrainContract.buildColumnMap("common_table", "hauls");
			queryBuilder.setTables(
					"common_table LEFT OUTER JOIN "
							+ "train_list ON ("
							+ "common_table._id = train_list.common_id)"
							+ " LEFT JOIN "
							+ "hauls ON (train_list.uchastok = hauls._id)");
			queryBuilder.setProjectionMap(projectionMap);
			sortOrder = "common_table.yavka_time_stamp DESC";
			// Replaces any caller selection and keeps rows whose train_list.line is 0, or that
			// have no train_list row and so get NULL from the left join.
			selection = "train_list.line = 0 OR train_list.line IS NULL ";
		}

		Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, groupby, null, sortOrder);

		// if we want to be notified of any changes:
		if (getContext() != null) {
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}
		else
			cursor = null;

		// When getContext() is null the cursor is discarded and null is returned.
		return cursor;
	}

	private String getIdFromUri(Uri uri) {

		String id = null;
		List<String> lastPath = uri.getPathSegments();
		// Only a path of exactly two segments yields an id: /common_table/7 gives "7", while
		// /common_table gives null.
		if (lastPath.size() == 2) {
			id = lastPath.get(1);
		}
		return id;
	}

	@Override
	public String getType(Uri uri) {
		throw new UnsupportedOperationException("getType is not implemented");
	}

	private String getTable(Uri uri) {
		// A URI with no path segments fails here, because get(0) finds no element.
		return uri.getPathSegments().get(0);
	}

	private static String quoteIdentifier(String name) {
		// Doubles embedded quotes so the name stays one identifier: my"tab becomes "my""tab".
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		// Inserting through a row URI is refused with null.
		if (getIdFromUri(uri) != null)
			return null;

		db = dbHelper.getWritableDatabase();

		String table = getTable(uri);
		// With CONFLICT_REPLACE, a row that clashes on a unique key is replaced rather than
		// causing a failure.
		long id = db.insertWithOnConflict(quoteIdentifier(table), null, values, SQLiteDatabase.CONFLICT_REPLACE);
		Uri result = new Uri.Builder().encodedAuthority(TrainContract.AUTHORITY).appendPath(table).appendPath(String.valueOf(id)).build();

		if (getContext() != null) {
			// if we want to be notified of any changes:
			getContext().getContentResolver().notifyChange(result, null);
		}

		// Recalculates the month of the shift start and, if it differs, the month of the shift
		// end.
		if (table.equals("common_table"))
			updateOrInsertSumOfMonth(values.getAsLong("yavka_time_stamp"), values.getAsLong("sdacha_time_stamp"), db);

		return result;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		String id;
		if ((id = getIdFromUri(uri)) != null && TextUtils.isEmpty(selection)) {
			selection = "_id = ?";
			selectionArgs = new String[]{id};
		}

		db = dbHelper.getWritableDatabase();

		String table = getTable(uri);
		int rows = 0;

		if (table.equals("common_table")) {
			// The shift timestamps are read before deleting, since the rows cannot be queried
			// afterwards.
			Cursor cursor = db.query("common_table", new String[]{"yavka_time_stamp", "sdacha_time_stamp"}, selection, selectionArgs, null, null, null);
			List<long[]> shifts = new ArrayList<>();
			while (cursor != null && cursor.moveToNext()) {
				long yavka = cursor.getLong(cursor.getColumnIndex("yavka_time_stamp"));
				long sdacha = cursor.getLong(cursor.getColumnIndex("sdacha_time_stamp"));
				shifts.add(new long[]{yavka, sdacha});
			}
			rows = db.delete("common_table", selection, selectionArgs);
			// Runs after the delete so the recalculated totals no longer include the removed rows.
			for (long[] shift : shifts)
				updateOrInsertSumOfMonth(shift[0], shift[1], db);

			if (cursor != null)
				cursor.close();
		}
		else
			rows = db.delete(quoteIdentifier(table), selection, selectionArgs);

		if (getContext() != null)
			getContext().getContentResolver().notifyChange(uri, null);
		return rows;

	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArg) {

		String id;
		if ((id = getIdFromUri(uri)) != null && TextUtils.isEmpty(selection)) {
			selection = "_id = ?";
			selectionArg = new String[]{id};
		}

		db = dbHelper.getWritableDatabase();
		int rows = db.update(quoteIdentifier(getTable(uri)), values, selection, selectionArg);

        if (getContext() != null)
			getContext().getContentResolver().notifyChange(uri, null);

		// Only the exact CONTENT_URI triggers recalculation; a URI carrying a row id does not
		// equal it.
		if (uri.equals(TrainContract.CommonTable.CONTENT_URI))
			updateOrInsertSumOfMonth(values.getAsLong("yavka_time_stamp"), values.getAsLong("sdacha_time_stamp"), db);

		return rows;
	}

    @Override
    public Bundle call(String method, String arg, Bundle extras) {

        // Recomputes every month already listed in history_table; any other method name does
        // nothing and returns null.
        if (method.equals("recalculate")) {
            db = dbHelper.getWritableDatabase();

            Cursor cursor = db.query("history_table", new String[] {"month", "year"}, null, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext())
                    updateOrInsertSumOfMonth(cursor.getInt(cursor.getColumnIndex("month")), cursor.getInt(cursor.getColumnIndex("year")), db);

                cursor.close();
            }
        }
        return null;
    }

	/**
	 * Builds the month's totals with TimeCalculation.getMonthData and adds the payment from
	 * getPayment. An empty month is deleted and any other month is stored with CONFLICT_REPLACE.
	 */
	public void updateOrInsertSumOfMonth(int month, int year, SQLiteDatabase db) {

		ContentValues contentValues = TimeCalculation.getMonthData(getContext(), month, year);
		SparseArray<Double> array = TimeCalculation.getPayment(getContext(), contentValues);
		// If the payment result has no entry at key TOTAL_PAY, the month's payment is stored as 0.0.
		contentValues.put("payment_month", array.get(TimeCalculation.TOTAL_PAY) != null ? array.get(TimeCalculation.TOTAL_PAY) : 0.0);

		String workTime = AppUtils.getStringFromContentValues(contentValues, "work_time");
		long fuelTotal = AppUtils.getLongFromContentValues(contentValues, "fuel_total");
		int voidCount = AppUtils.getIntFromContentValues(contentValues, "void_count");

		// A month counts as empty only when the work time is "0:00", void_count is 0 and
		// fuel_total is 0; any nonzero value keeps the row.
		if (workTime.equals("0:00") & voidCount == 0 & fuelTotal == 0)
			db.delete("history_table", "year=" + year + " AND month=" + month, null);
		else {
			// These keys are removed from the computed values before the row is written.
			contentValues.remove("travels");
			contentValues.remove("rest");
			contentValues.remove("range_time");
			db.insertWithOnConflict("history_table", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	/**
	 * Converts both shift timestamps to month and year in the configured local time zone. A shift
	 * from 23:00 on the 31st to 07:00 on the 1st therefore recalculates both months.
	 */
	public void updateOrInsertSumOfMonth(long yavka, long sdacha, SQLiteDatabase db) {
		TimeZone timeZone = AppConfig.getLocalTimeZone(getContext());
		int monthNumYavka = TimeCalculation.getMonthNumber(yavka, timeZone);
		int yearYavka = TimeCalculation.getYear(yavka, timeZone);
		updateOrInsertSumOfMonth(monthNumYavka, yearYavka, db);
		int monthNumSdacha = TimeCalculation.getMonthNumber(sdacha, timeZone);
		int yearSdacha = TimeCalculation.getYear(sdacha, timeZone);

		// Only the month numbers are compared, so December to January still counts as two months.
		if (monthNumYavka != monthNumSdacha)
			updateOrInsertSumOfMonth(monthNumSdacha, yearSdacha, db);
	}

    /**
     * Synchronized, so batches from different threads cannot interleave. The insert, update and
     * delete calls made by super.applyBatch run inside the transaction opened here.
     */
    @Override
    public synchronized ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
        mIsInBatchMode.set(true);
        writableDatabase.beginTransaction();

        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            // If any operation throws, this line is skipped, so endTransaction rolls the whole
            // batch back.
            writableDatabase.setTransactionSuccessful();

            if (getContext() != null)
                getContext().getContentResolver().notifyChange(TrainContract.AUTHORITY_URI, null);
            return results;
        }
        finally {
            // Clears the batch flag and ends the transaction even when an operation fails.
            mIsInBatchMode.remove();
            writableDatabase.endTransaction();
        }
    }
}
