/*
 * Generic SQLite cache layer. Each subclass names a table, its id column and a lifespan, and
 * supplies the conversions between a model and ContentValues, a Cursor or JSON. Each operation
 * opens its own DBWrapper connection, runs its query and closes the connection. Results are
 * returned directly and, when a DataListener is given, success or failure is also reported through
 * it. A read that finds expired data reports success and then failure, so the caller can show
 * cached rows and also refresh them.
 */
package com.bririra.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.android.volley.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseORM<T extends IModel> {
	final private static String TAG = BaseORM.class.getSimpleName();
	private static final boolean bDebug = false;

	protected final Context APP_CONTEXT;
	public final String TABLE_NAME;
	public final String COLUMN_ID;
	/**
	 * -1 makes every row expired, 0 means rows never expire, and any other value is added to the
	 * save time.
	 */
	protected final long MS_LIFESPAN;
	protected static final String COLUMN_EXPIRES_ON = "es_expiresOn";

	/**
	 * Joins Volley's error callback with a JSON success callback; this class passes null to both.
	 */
	public interface DataListener extends Response.ErrorListener {

		public void onResponse(JSONObject objData);
	}

	/**
	 * Returns bSuccess unchanged so callers can branch on the outcome they just reported.
	 */
	protected static boolean notifyDataListener(DataListener listener,
			boolean bSuccess) {

		if (listener != null) {
			if (bSuccess)
				listener.onResponse(null);
			else
				listener.onErrorResponse(null);
		}

		return bSuccess;
	}

	protected BaseORM(Context appContext, String strTableName,
			String strColumnName, long msLifeSpan) {
		this.APP_CONTEXT = appContext;
		this.TABLE_NAME = strTableName;
		this.COLUMN_ID = strColumnName;
		this.MS_LIFESPAN = msLifeSpan;
	}

	/**
	 * Example: a lifespan of 60000 saved at t=1000 gives es_expiresOn 61000, so the model counts
	 * as expired from t=61001 on.
	 */
	public boolean isExpired(T model) {
		return this.MS_LIFESPAN == -1
				|| (this.MS_LIFESPAN != 0 && model.es_expiresOn < System
						.currentTimeMillis());
	}

	public T findById(long modelId) {
		return findById(modelId, null);
	}

	public T findById(long modelId, DataListener listener) {
		boolean bFound = true;
		T model = null;

		DBWrapper dbWrapper = new DBWrapper(this.APP_CONTEXT);
		SQLiteDatabase db = dbWrapper.getWritableDatabase();

		String sqlQuery = String.format("SELECT * FROM %s WHERE %s = %s",
				this.TABLE_NAME, this.COLUMN_ID, modelId);

		Cursor cursor = db.rawQuery(sqlQuery, null);

		if (cursor.getCount() > 0) {

			cursor.moveToFirst();
			model = build(cursor);
		
		}
		cursor.close();
		db.close();

		// if we're an async execution, notify listener
		if (listener != null) {

			// notifyDataListener returns true only when a model was found, so isExpired is never
			// reached with null.
			if (notifyDataListener(listener, (model != null ? bFound : false))) {
				// if the model was found but has expired, call listener one
				// more time with false flag
				if (isExpired(model)) {
					Log.d(TAG, "SENDING TRUE AND FALSE");
					notifyDataListener(listener, false);
				}
			}
		}

		return model;
	}

	public List<T> getAll() {
		return getAll(null, null);
	}

	public List<T> getAll(DataListener listener) {
		return getAll(null, listener);
	}

	public List<T> getAll(String whereCond) {
		return getAll(whereCond, null);
	}

	public List<T> getAll(String whereCond, DataListener listener) {

		boolean bFound = true;
		boolean bExpired = false;

		String sqlQuery;

		if (whereCond == null)
			sqlQuery = String.format("SELECT * FROM %s", this.TABLE_NAME);
		else
			sqlQuery = String.format("SELECT * FROM %s WHERE %s",
					this.TABLE_NAME, whereCond);

		List<T> raModels = new ArrayList<T>();

		DBWrapper dbWrapper = new DBWrapper(this.APP_CONTEXT);
		SQLiteDatabase db = dbWrapper.getReadableDatabase();
		
		Cursor cursor = db.rawQuery(sqlQuery, null);

		if (cursor.getCount() > 0) {
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {

				T model = build(cursor);

				// Only the first expired row matters, because one is enough to send the extra
				// failure notice.
				if (!bExpired) {
					if (isExpired(model))
						bExpired = true;
				}

				raModels.add(build(cursor));
				cursor.moveToNext();
			}
		}
		cursor.close();
		db.close();

		// if we're an async execution, notify listener
		if (listener != null) {

			// An empty result counts as failure for the listener, even though an empty list is
			// still returned.
			if (notifyDataListener(listener, raModels != null
					&& raModels.size() > 0 ? bFound : false)) {

				// if any model found has expired, call listener one more
				// time with false flag
				if (bExpired) {
					notifyDataListener(listener, false);
				}

			}
		}

		return raModels;
	}

	public int saveAll(T model) {
		return saveAll(model, null);
	}

	public int saveAll(T model, DataListener listener) {

		int iReturn = 0;

		if (save(model, listener))
			iReturn++;

		// save has already notified the listener, so the listener receives this second call as
		// well.
		notifyDataListener(listener, iReturn > 0);

		return iReturn;
	}

	public boolean save(T model) {
		return save(model, null);
	}

	public boolean save(T model, DataListener listener) {

		boolean bReturn = false;

		if (model != null) {

			// The expiry is stamped on the caller's model instance before it is written.
			if (this.MS_LIFESPAN != 0)
				model.es_expiresOn = System.currentTimeMillis() + MS_LIFESPAN;
			else
				model.es_expiresOn = System.currentTimeMillis();

			DBWrapper dbWrapper = new DBWrapper(this.APP_CONTEXT);
			SQLiteDatabase db = dbWrapper.getWritableDatabase();

			ContentValues values = getContentValues(model);

			// CONFLICT_REPLACE makes a save of an existing primary key overwrite that row instead
			// of failing; the insert returns -1 on failure.
			if (db.insertWithOnConflict(this.TABLE_NAME, null, values,
					SQLiteDatabase.CONFLICT_REPLACE) > 0) {
				bReturn = true;
			} else {
					Log.e(TAG,"INSERT FAIL@" + this.TABLE_NAME
							+ String.format("(%s)", model.getPrimaryKey()));
			}

			db.close();

			notifyDataListener(listener, bReturn);
		}

		return bReturn;
	}

	public boolean delete(T model) {
		return delete(model, null);
	}

	public boolean delete(T model, DataListener listener) {

		boolean bDeleted = true;

		if (model.usesTimer())
			model.getTimer();

		DBWrapper dbWrapper = new DBWrapper(this.APP_CONTEXT);
		SQLiteDatabase db = dbWrapper.getWritableDatabase();

		int rowsAffected = db.delete(
				this.TABLE_NAME,
				String.format(
						"%s = %s",
						this.COLUMN_ID,
						model.getPrimaryKey()), null);

		// Deleting a row that does not exist reports false.
		if (rowsAffected <= 0)
			bDeleted = false;

		db.close();

		notifyDataListener(listener, bDeleted);

		return bDeleted;
	}

	public int deleteAll(String whereCond) {
		return deleteAll(whereCond, null);
	}

	public int deleteAll(String whereCond, DataListener listener) {

		DBWrapper dbWrapper = new DBWrapper(this.APP_CONTEXT);
		SQLiteDatabase db = dbWrapper.getWritableDatabase();

		// A null whereCond deletes every row in the table; the number of deleted rows is returned.
		int iReturn = db.delete(TABLE_NAME, whereCond, null);

		db.close();

		notifyDataListener(listener, iReturn > 0);

		return iReturn;
	}

	abstract protected ContentValues getContentValues(T model);

	abstract protected T build(JSONObject json) throws JSONException;

	abstract protected T build(Cursor cursor);

}
