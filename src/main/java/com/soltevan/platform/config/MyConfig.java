/*
 * Configures the JFinal web application: constants from myconfig.properties, auto-bound routes,
 * one ActiveRecord plugin per database named in jdbc.properties (the main "db" plus the
 * comma-separated "other" list), scheduled tasks, EhCache and Shiro, then global interceptors and
 * handlers. configRoute keeps the Routes so configPlugin can pass them to the Shiro plugin, which
 * relies on JFinal calling route setup before plugin setup. The two initConsole methods repeat the
 * database setup outside the web container by starting the plugins themselves. initArp is shared
 * by every path to pick the data source, config name and SQL dialect.
 */
package com.soltevan.platform.config;

import com.soltevan.core.XssHandler;
import com.soltevan.core.routebind.AutoBindRoutes;
import com.soltevan.core.tablebind.AutoTableBindPlugin;
import com.soltevan.interceptor.ExcludeHandler;
import com.soltevan.interceptor.InitStatic;
import com.soltevan.interceptor.LogIntoInterceptor;
import com.jfinal.config.Constants;
import com.jfinal.config.Handlers;
import com.jfinal.config.Interceptors;
import com.jfinal.config.JFinalConfig;
import com.jfinal.config.Plugins;
import com.jfinal.config.Routes;
import com.jfinal.ext.handler.ContextPathHandler;
import com.jfinal.ext.plugin.quartz.TaskPlugin;
import com.jfinal.ext.plugin.shiro.ShiroInterceptor;
import com.jfinal.ext.plugin.shiro.ShiroPlugin;
import com.jfinal.kit.PropKit;
import com.jfinal.kit.StrKit;
import com.jfinal.plugin.activerecord.CaseInsensitiveContainerFactory;
import com.jfinal.plugin.activerecord.dialect.AnsiSqlDialect;
import com.jfinal.plugin.activerecord.dialect.DMDialect;
import com.jfinal.plugin.activerecord.dialect.MysqlDialect;
import com.jfinal.plugin.activerecord.dialect.OracleDialect;
import com.jfinal.plugin.activerecord.dialect.SqlServerDialect;
import com.jfinal.plugin.ehcache.EhCachePlugin;
import com.jfinal.render.ViewType;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyConfig extends JFinalConfig {

	private static Logger logger = LoggerFactory.getLogger(MyConfig.class);
	
	/**
	 * Set only by initConsole(); configPlugin and initConsole(String) build their own local DbConf
	 * and leave this field unchanged.
	 */
	private DbConf dbConf;
	
	/**
	 * Filled in by configRoute and read by configPlugin when building the Shiro plugin.
	 */
	Routes routes;
	
	/**
	 * 配置常量
	 */
	@Override
	public void configConstant(Constants me) {
		
		//++++++读取初始配置文件
		Configuration myconfig;
		// If the file cannot be loaded the error is only printed and devMode keeps its default; a
		// missing devMode key throws from getBoolean instead, since only ConfigurationException is
		// caught.
		try {
			myconfig = new PropertiesConfiguration("myconfig.properties");
			me.setDevMode(myconfig.getBoolean("devMode"));
		} catch (ConfigurationException e) {
			e.printStackTrace();
		}
		//++++++读取初始配置文件
		
		me.setError403View("/WEB-INF/view/error_403.html");
		me.setError404View("/WEB-INF/view/error_404.html");
		me.setError500View("/WEB-INF/view/error_500.html");
		me.setViewType(ViewType.FREE_MARKER);
		me.setI18nDefaultBaseName("i18n");
		me.setI18nDefaultLocale("zh_CN");
	}

	/**
	 * 配置路由
	 */
	@Override
	public void configRoute(Routes me) {
		this.routes = me;
		
		AutoBindRoutes autoRoutes = new AutoBindRoutes();
		autoRoutes.autoScan(false);
		me.add(autoRoutes);

	}

	/**
	 * 初始化数据库plugin
	 */
	public AutoTableBindPlugin initArp(DbConf dbConf) {
		
		//得到数据库方言
		String dialect = dbConf.getDialect();
		//判断使用的是JNDI还是DuridPlugin，然后创建ActiveRecord插件
		AutoTableBindPlugin arp = null;
		if ( dbConf.getDp() != null ) {
			// Only the database named by the db property is registered without a name; every other
			// database passes its own name, e.g. other = classtest,oper gives plugins named
			// classtest and oper.
			if(!dbConf.getDb().equals(PropKit.get("db"))){
				arp = new AutoTableBindPlugin(dbConf.getDb(), dbConf.getDp());
			}else{
				arp = new AutoTableBindPlugin(dbConf.getDp());
			}
		} else {
			//++++++若dp 没有配置, 使用JNDI
			try {
				// This repeats the JNDI lookup instead of using dbConf.getDataSource(), and a
				// naming failure here is rethrown unchecked, so startup stops, whereas DbConf only
				// prints it.
				DataSource dataSource = (DataSource) (new InitialContext()).lookup(PropKit.get(dbConf.getDb() + "JNDI"));
				if(!dbConf.getDb().equals(PropKit.get("db"))){
					arp = new AutoTableBindPlugin(dbConf.getDb(), dataSource);
				}else{
					arp = new AutoTableBindPlugin(dataSource);
				}
			} catch (NamingException e) {
				throw new RuntimeException(e);
			}
			//++++++若dp 没有配置, 使用JNDI
		}
		arp.autoScan(false);
		//根据不同数据库类型设置方言
		switch (dialect) {
		case "oracle":
			arp.setDialect(new OracleDialect());
			break;
		case "mysql":
			arp.setDialect(new MysqlDialect());
			break;
		case "sqlserver":
			arp.setDialect(new SqlServerDialect());
			break;
		case "dm":
			arp.setDialect(new DMDialect());
			break;
		default:
			arp.setDialect(new AnsiSqlDialect());
		}
		
		// Column names are stored lower-cased and matched without regard to case, so models can
		// read or set configval and configVal alike.
		arp.setContainerFactory(new CaseInsensitiveContainerFactory(true));
		
		return arp;
		
	}

	public DbConf getDbConf() {
		return dbConf;
	}
	
	/**
	 * 命令行模式启动
	 */
	public void initConsole() {
	
		String db = PropKit.use("jdbc.properties").get("db");
		
		DbConf dbConf = new DbConf(db);
		this.dbConf = dbConf;
		
		//未配置驱动(JNDI)时没有DruidPlugin
		if ( dbConf.getDp() != null ) dbConf.getDp().start();
		
		initArp(dbConf).start();
		
		//初始化其它的数据库连接，以逗号分隔，例如 other = classtest,oper
		String other = PropKit.use("jdbc.properties").get("other");
		if ( StrKit.notBlank(other) ) {
			// Names are trimmed, so "classtest, oper" works; each one must have its own prefixed
			// keys in jdbc.properties.
			String[] others = other.split(",");
			for ( int i=0; i<others.length; i++ ) {
				DbConf otherConf = new DbConf(others[i].trim());
				if ( otherConf.getDp() != null ) otherConf.getDp().start();
				initArp(otherConf).start();
			}
		}
		
	}
	
	/**
	 * 命令行模式启动
	 */
	public void initConsole(String secondDb) {

		// Sets up the main database plus at most one extra named database, ignoring the other list
		// and leaving the dbConf field unset.
		String db = PropKit.use("jdbc.properties").get("db");

		DbConf dbConf = new DbConf(db);
		if ( dbConf.getDp() != null ) dbConf.getDp().start();
		initArp(dbConf).start();

		if ( StrKit.notBlank(secondDb) ) {
			DbConf secondConf = new DbConf(secondDb);
			if ( secondConf.getDp() != null ) secondConf.getDp().start();
			initArp(secondConf).start();
		}
	}


	/**
	 * 配置插件---ActiveRecordPlugin 和 TaskPlugin
	 */
	@Override
	public void configPlugin(Plugins me) {
		
		//初始化数据库连接	
		String db = PropKit.use("jdbc.properties").get("db");
		logger.info("初始化主数据源:"+db);
		DbConf dbConf = new DbConf(db);
		// JFinal starts plugins in the order they are added, so each Druid plugin is added before
		// the ActiveRecord plugin that uses its data source.
		me.add(dbConf.getDp());
		me.add(initArp(dbConf));

		//初始化其它的数据库连接
		String other = PropKit.use("jdbc.properties").get("other");
		if ( StrKit.notBlank(other) ) {
			String[] others = other.split(",");
			for ( int i=0; i<others.length; i++ ) {
				String ds = others[i].trim();
				logger.info("初始化数据源:"+ds);
				DbConf otherConf = new DbConf(ds);
				me.add(otherConf.getDp());
				me.add(initArp(otherConf));
			}
		}
		
		
		//初始化定时任务启动
		me.add(new TaskPlugin());
		
		me.add(new EhCachePlugin());
		
		//++++++初始化shiro权限
		ShiroPlugin shiroPlugin = new ShiroPlugin(routes);
	    shiroPlugin.setLoginUrl("/myconsole/login");
	    shiroPlugin.setSuccessUrl("/myconsole");
	    shiroPlugin.setUnauthorizedUrl("/myconsole/login");
	    me.add(shiroPlugin);
	    //++++++初始化shiro权限
	    
	}
	
	/**
	 * Runs after JFinal has started every plugin, so InitStatic.write can use the database models
	 * and caches set up above.
	 */
	@Override
	public void afterJFinalStart() {
		super.afterJFinalStart();
		InitStatic.write();
	}
	
	/**
	 * 配置全局拦截器
	 */
	@Override
	public void configInterceptor(Interceptors me) {
		// Global interceptors run in the order added, so the Shiro permission check happens before
		// LogIntoInterceptor sees the action.
		me.add(new ShiroInterceptor());
		me.add(new LogIntoInterceptor());
	}

	/**
	 * 配置处理器
	 */
	@Override
	public void configHandler(Handlers me) {
		// Handlers are chained in the order added: XssHandler sees each request first, then
		// ContextPathHandler exposes the context path as "ctx", then ExcludeHandler.
		me.add(new XssHandler());
		me.add(new ContextPathHandler("ctx"));
		//++++++排除静态文件
		me.add(new ExcludeHandler());
	}
}
