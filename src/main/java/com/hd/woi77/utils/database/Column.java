/*
 * Holds a column name and its SQLite type. The enum name, INTEGER or TEXT, is written directly
 * into the CREATE TABLE statement.
 */
package com.hd.woi77.utils.database;

/**
 * 数据表的一列：列名和类型
 */
public class Column {

	public static enum DataType {
		INTEGER, TEXT
	}

	private String columnName;
	private DataType dataType;

	public Column(String columnName, DataType dataType) {
		this.columnName = columnName;
		this.dataType = dataType;
	}

	public String getColumnName() {
		return columnName;
	}

	public DataType getDataType() {
		return dataType;
	}
}
