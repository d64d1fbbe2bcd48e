/*
 * Dumps the rows of every base table in one schema to a DbUnit XML data set file, and loads such a
 * file back. Callers set the data source, schema and file path first. exp lists the schema's
 * tables from INFORMATION_SCHEMA, adds each one to a query data set and writes it to savePath. imp
 * reads savePath and replaces the contents of each table found in it. Both print the stack trace
 * of any failure and return false.
 */
package com.soltevan.platform.util.db;

import com.soltevan.platform.config.MyConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.sql.DataSource;

import org.dbunit.database.DatabaseConnection;
import org.dbunit.database.IDatabaseConnection;
import org.dbunit.database.QueryDataSet;
import org.dbunit.dataset.CachedDataSet;
import org.dbunit.dataset.IDataSet;
import org.dbunit.dataset.stream.IDataSetProducer;
import org.dbunit.dataset.xml.XmlDataSetWriter;
import org.dbunit.dataset.xml.XmlProducer;
import org.dbunit.operation.DatabaseOperation;
import org.dbunit.util.FileHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbBak {
	private static Logger logger = LoggerFactory.getLogger(DbBak.class);
	private String savePath;
	private String schema;

	DataSource ds;

	public DataSource getDs() {
		return ds;
	}

	public void setDs(DataSource ds) {
		this.ds = ds;
	}

	public String getSavePath() {
		return savePath;
	}

	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public boolean exp() {
		boolean ok = true;
		Connection conn = null;
		Writer writer = null;
		try {
			conn = ds.getConnection();
			IDatabaseConnection databaseConnection = new DatabaseConnection(conn);

			QueryDataSet dataSet = new QueryDataSet(databaseConnection);
			try {
				// Tables are added in descending name order, which is also the order they appear
				// in the written file.
				String sql = "SELECT TABLE_NAME as NAME,TABLE_ROWS FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA=? "
						+ "and table_type='base table' order by name desc";
				logger.info(sql);
				System.out.println(sql);
				PreparedStatement pst = conn.prepareStatement(sql);
				pst.setString(1, this.schema);
				ResultSet rst = pst.executeQuery();
				while (rst.next()) {
					dataSet.addTable(rst.getString("name"));
				}
				System.out.println(dataSet.getTables().length);
				rst.close();
				pst.close();

			} catch (Exception e) {
				e.printStackTrace();
			}

			writer = new FileWriter(savePath);

			XmlDataSetWriter xmlWriter = new XmlDataSetWriter(writer);

			xmlWriter.write(dataSet);

			writer.flush();

			writer.close();

			conn.close();

		} catch (Exception e1) {
			e1.printStackTrace();
			ok = false;
		} finally {
			// A failed export still gives back its file and connection.
			try {
				// On success the writer and connection are already closed, and closing a closed
				// Writer or JDBC Connection again has no effect.
				if (writer != null) writer.close();
				if (conn != null) conn.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ok;
	}

	public boolean imp() {
		boolean ok = true;
		try {
			IDataSetProducer dataSetProducer = new XmlProducer(FileHelper.createInputSource(new File(savePath)));

			IDataSet dataSet = new CachedDataSet(dataSetProducer);

			Connection conn = ds.getConnection();

			IDatabaseConnection databaseConnection = new DatabaseConnection(conn);
			// Lets DbUnit accept empty string field values from the file.
			databaseConnection.getConfig().setProperty("http://www.dbunit.org/features/allowEmptyFields", true);

			// CLEAN_INSERT deletes all rows of every table named in the file, then inserts the
			// file's rows, so tables absent from the file are left untouched.
			DatabaseOperation operation = DatabaseOperation.CLEAN_INSERT;

			// In one transaction, rolled back on failure; the connection is closed afterwards.
			operation = DatabaseOperation.TRANSACTION(operation);

			operation = DatabaseOperation.CLOSE_CONNECTION(operation);

			operation.execute(databaseConnection, dataSet);

		} catch (Exception e1) {
			e1.printStackTrace();
			ok = false;
		}
		return ok;
	}

	public static void main(String[] args) {
		MyConfig mc = new MyConfig();
		mc.initConsole();
		DataSource ds = mc.getDbConf().getDp().getDataSource();
		DbBak dbBak = new DbBak();
		dbBak.setDs(ds);
		dbBak.setSchema("fsm5");
		dbBak.setSavePath("f:/c.xml");

		dbBak.imp();

	}
}
