/*
 * Backs up and restores the database's table data as a DbUnit XML file, and deletes such backups.
 * A DataSource and a save directory must be set first. exp writes every table that DdlUtils reads
 * into savePath+keyID+"_data.xml". imp reads that file back and replaces the table contents, and
 * delBak removes it. keyID is the only link between a backup and its restore.
 */
package com.soltevan.platform.service;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Comparator;

import javax.sql.DataSource;

import org.apache.ddlutils.Platform;
import org.apache.ddlutils.PlatformFactory;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;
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

public class DbBakService {
	
	private static Logger logger = LoggerFactory.getLogger(DbBakService.class);

	private DataSource dataSource; 			//数据源
	private String savePath;				//保存备份的路径
	public DataSource getDataSource() {
		return dataSource;
	}
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}
	public String getSavePath() {
		return savePath;
	}
	/**
	 * 设置备份文件保存的路径
	 * @param savePath
	 */
	public void setSavePath(String savePath) {
		// Backslashes become slashes, then doubled slashes collapse, so "C:\bak\" becomes
		// "C:/bak/". File names are appended directly, so the path needs a trailing slash to put
		// files inside the folder, and a null path throws.
		savePath= savePath.replaceAll("\\\\","/");
		savePath= savePath.replaceAll("//","/");
		
		this.savePath =savePath;
	}
	
	/**
	 * 数据库导出备份(插入数据 SQL 语句)
	 * @param keyID	标识唯一的备份
	 * @return
	 */
	public boolean exp(String keyID) {
		//-------------------------创建数据库平台实例-----------------------------------------------------------
		Platform platform= PlatformFactory.createNewPlatformInstance(dataSource); //目标数据库平台
		
		boolean ok=true;
		Connection conn=null;
		Writer writer=null;
		try {
			// The folder may already exist; a real failure to create it surfaces when FileWriter
			// opens the file.
			new File(savePath).mkdirs();  //创建备份文件夹
			//-----------------获得数据库模型 Database后台操作对象-----------------------------------------------------
			Database db= platform.readModelFromDatabase("model");
			
			//(1)将数据表按名称降序排序
			Table[] tables=db.getTables();
			conn= dataSource.getConnection();
			IDatabaseConnection databaseConnection = new org.dbunit.database.DatabaseConnection( conn );
			QueryDataSet dataSet = new QueryDataSet( databaseConnection );
			
			// Tables are added in descending name order, which fixes their order in the XML file.
			Arrays.sort(tables,new TableComparator());
			for(int i=0;i<tables.length ;i++){
				dataSet.addTable(tables[i].getName());
			}
			//导出数据文件 ----------------------- 将文件流关联到该文件-----------------------------------------
			writer= new FileWriter(savePath+keyID+"_data.xml"); //导出的数据文件
			XmlDataSetWriter w=new XmlDataSetWriter(writer);		//XML数据集写入文件
			w.write(dataSet); 			//进行写入硬盘操作
			writer.flush();
			writer.close();
			conn.close();
			
				
		} catch (Exception e) {
			// Any failure, from reading the model to writing the file, makes exp return false; the
			// cause is only printed.
			e.printStackTrace();
			ok=false;
		} finally {
			//失败时也关闭文件和连接
			try {
				if(writer!=null) writer.close();
				if(conn!=null) conn.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ok;
	}
	
	/**
	 * 排序
	 */
	class  TableComparator implements Comparator
	{// 自定义比较器。
		/**
		 * Compares t2 to t1, reversing natural name order, so "user" sorts before "org".
		 */
		public int compare(Object arg0, Object arg1) 
		{
			Table t1 =(Table)arg0;
			Table t2 =(Table)arg1;
			return (t2.getName().compareTo(t1.getName()));
		}
	} 
	
	/**
	 * 数据库导入恢复,返回错误信息（成功时为空串）
	 * @param keyID		标识唯一的备份
	 * 
	 */
	public String imp(String keyID) {
		//--导入返回字符串
		String msg="";
		
		try {									
			// 创建数据库平台实例
			Platform platform= PlatformFactory.createNewPlatformInstance(dataSource); //目标数据库平台
				
				//数据库备份文件路径
				File dataXmlFile = new File(savePath+keyID+"_data.xml"); 					//数据文件
			
				// 导入数据
				IDataSetProducer dataSetProducer = new XmlProducer(FileHelper.createInputSource(dataXmlFile));
				// CachedDataSet reads the whole XML file into memory before any database work
				// starts.
				IDataSet dataSet     = new CachedDataSet(dataSetProducer);
				Connection conn= dataSource.getConnection();
				IDatabaseConnection databaseConnection = new org.dbunit.database.DatabaseConnection(conn);
				databaseConnection.getConfig().setProperty("http://www.dbunit.org/features/allowEmptyFields", true);
				// CLEAN_INSERT deletes all rows from each table in the file before inserting its
				// rows. Wrapping it in TRANSACTION and then CLOSE_CONNECTION makes the commit or
				// rollback happen before the connection is closed.
				DatabaseOperation operation = DatabaseOperation.CLEAN_INSERT;
				operation = DatabaseOperation.TRANSACTION(operation);   //在事务中执行,成功提交,失败回滚
				operation = DatabaseOperation.CLOSE_CONNECTION(operation);  //执行后关闭连接
				operation.execute(databaseConnection, dataSet);

										
		} catch (Exception e) {
			e.printStackTrace();
			// Callers treat an empty string as success; an exception with no message yields null
			// here.
			msg=e.getMessage();
		}
		return msg;
	}

	
	/**
	 * 删除备份 （删除ddl.xml 和 data.xml文件）
	 * @param keyID
	 * @return
	 */
	public boolean delBak(String keyID)  {
		// The _ddl.xml file is removed if present, but the result depends only on the _data.xml
		// file: true when it existed and was deleted, false otherwise.
		File file = new File(savePath+keyID+"_ddl.xml");
		if (file.exists())
			file.delete();
		file	 = new File(savePath+keyID+"_data.xml");
		if(file.exists()){
			return file.delete();
		}
		return false;
	}
	
	
}
