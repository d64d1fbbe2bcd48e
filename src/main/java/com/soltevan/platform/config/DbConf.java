/*
 * Builds the connection settings for one named database from jdbc.properties, reading keys
 * prefixed by that name, e.g. name "main" reads mainDialect, mainDriver, mainUrl, mainUser,
 * mainPassword or mainJNDI. When a driver is set it creates a DruidPlugin with SQL logging and a
 * validation query for db2 or oracle, and takes its data source; otherwise it looks the data
 * source up through JNDI. The rest of the class is plain getters and setters over these values.
 */
package com.soltevan.platform.config;

import com.alibaba.druid.filter.logging.Log4jFilter;
import com.alibaba.druid.filter.logging.LogFilter;
import com.alibaba.druid.sql.SQLUtils;
import com.jfinal.kit.PropKit;
import com.jfinal.kit.StrKit;
import com.jfinal.plugin.druid.DruidPlugin;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbConf {
	
	private String db;
	
	private String driver;
	private String url;
	private String user;
	private String password;
	
	//++++++未配置驱动时为空, 此时使用jndi
	private DruidPlugin dp;
	
	private String dialect;
	
	private DataSource dataSource;
	
	private static Logger logger = LoggerFactory.getLogger(DbConf.class);
	
	public DbConf(String db) {

		PropKit.use("jdbc.properties");
		
		this.db = db;
		
		dialect = PropKit.get(db + "Dialect");
		
		// Stays null on the JNDI path, so a null getDp() tells callers that no Druid plugin exists
		// and the JNDI data source is used instead.
		DruidPlugin dp = null;
		if ( StrKit.notBlank(PropKit.get(db + "Driver")) ) {
			//使用 DruidPlugin
			driver = PropKit.get(db + "Driver");
			url = PropKit.get(db + "Url");
			user = PropKit.get(db + "User");
			password = PropKit.get(db + "Password");
			dp = new DruidPlugin(url, user, password, driver);
			LogFilter filter = new Log4jFilter();
			filter.setStatementExecutableSqlLogEnable(true);
			filter.setStatementSqlFormatOption(new SQLUtils.FormatOption(false, false, false));
			dp.addFilter(filter);
			// The dialect key must be present when a driver is set, or equals throws here;
			// dialects other than db2 and oracle keep Druid's own validation behaviour.
			if ( dialect.equals("db2") ) {
				dp.setValidationQuery("select 1 from sysibm.sysdummy1");
			} else if ( dialect.equals("oracle") ) {
				dp.setValidationQuery("select 1 from dual");
			}
			dataSource = dp.getDataSource();
		} else {
			//使用JNDI
			try {
				// On a naming failure the error is only printed and dataSource stays null.
				dataSource = (DataSource) (new InitialContext()).lookup(PropKit.get(db + "JNDI"));
			} catch (NamingException e) {
				e.printStackTrace();
			}
		}
		
		this.dp =dp;
			
	}



	public String getDb() {
		return db;
	}


	public void setDb(String db) {
		this.db = db;
	}


	public String getDriver() {
		return driver;
	}


	public void setDriver(String driver) {
		this.driver = driver;
	}


	public String getUrl() {
		return url;
	}


	public void setUrl(String url) {
		this.url = url;
	}


	public String getUser() {
		return user;
	}


	public void setUser(String user) {
		this.user = user;
	}


	public String getPassword() {
		return password;
	}


	public void setPassword(String password) {
		this.password = password;
	}


	public DruidPlugin getDp() {
		return dp;
	}


	public void setDp(DruidPlugin dp) {
		this.dp = dp;
	}


	public String getDialect() {
		return dialect;
	}


	public void setDialect(String dialect) {
		this.dialect = dialect;
	}


	public DataSource getDataSource() {
		return dataSource;
	}


	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	
}
