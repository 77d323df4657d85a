/*
 * Collects columns in call order and builds a single CREATE TABLE statement, with an autoincrement
 * _id key placed first.
 */
package com.hd.woi77.utils.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

/**
 * 建表语句，如 new SQLiteTable("im_msg").addColumn("time", Column.DataType.TEXT).create(db)
 */
public class SQLiteTable {

	private String tableName;
	private List<Column> columns = new ArrayList<Column>();

	public SQLiteTable(String tableName) {
		this.tableName = tableName;
	}

	public SQLiteTable addColumn(String columnName, Column.DataType dataType) {
		columns.add(new Column(columnName, dataType));
		return this;
	}

	/**
	 * 建表，_id 为自增主键（查询按 _id 排序，CursorAdapter 也要用它）
	 */
	public void create(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE ").append(tableName).append(" (")
				.append(BaseColumns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Column column : columns) {
			// Names are appended unquoted, followed by the enum name as the type. For example,
			// table im_msg with TEXT column time gives "CREATE TABLE im_msg (_id INTEGER PRIMARY
			// KEY AUTOINCREMENT, time TEXT)".
			sql.append(", ").append(column.getColumnName()).append(" ")
					.append(column.getDataType().name());
		}
		sql.append(")");
		db.execSQL(sql.toString());
	}
}
