/*
 * Adds Model-to-table mappings found by scanning com.soltevan, then hands over to
 * ActiveRecordPlugin.start. An annotated model is mapped only by the instance whose configName
 * equals the annotation's, so one instance per data source can scan the same classes. Unannotated
 * models are mapped only by the main-config instance, and only when autoScan is on.
 */
package com.soltevan.core.tablebind;

import com.jfinal.kit.StrKit;
import com.jfinal.plugin.activerecord.ActiveRecordPlugin;
import com.jfinal.plugin.activerecord.DbKit;
import com.jfinal.plugin.activerecord.IDataSourceProvider;
import com.jfinal.plugin.activerecord.Model;

import javax.sql.DataSource;

import org.reflections.Reflections;

/**
 * 扫描com.soltevan下带@TableBind的Model，按configName绑定到本数据源；
 * autoScan为true时，未注解的Model也按类名小写作表名绑定到主数据源
 */
public class AutoTableBindPlugin extends ActiveRecordPlugin {

	private final String configName;
	private boolean autoScan = true;

	public AutoTableBindPlugin(IDataSourceProvider dataSourceProvider) {
		// The constructors without a config name bind to DbKit's main configuration.
		this(DbKit.MAIN_CONFIG_NAME, dataSourceProvider);
	}

	public AutoTableBindPlugin(String configName, IDataSourceProvider dataSourceProvider) {
		super(configName, dataSourceProvider);
		this.configName = configName;
	}

	public AutoTableBindPlugin(DataSource dataSource) {
		this(DbKit.MAIN_CONFIG_NAME, dataSource);
	}

	public AutoTableBindPlugin(String configName, DataSource dataSource) {
		super(configName, dataSource);
		this.configName = configName;
	}

	public AutoTableBindPlugin autoScan(boolean autoScan) {
		this.autoScan = autoScan;
		return this;
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public boolean start() {
		Reflections reflections = new Reflections("com.soltevan");
		for (Class<? extends Model> clazz : reflections.getSubTypesOf(Model.class)) {
			TableBind bind = clazz.getAnnotation(TableBind.class);
			if (bind == null) {
				// Only concrete models without type parameters are mapped here; the table name is
				// the lower-cased class name, so Menu gives "menu".
				if (autoScan && DbKit.MAIN_CONFIG_NAME.equals(configName)
						&& !java.lang.reflect.Modifier.isAbstract(clazz.getModifiers()) && clazz.getTypeParameters().length == 0) {
					addMapping(clazz.getSimpleName().toLowerCase(), (Class) clazz);
				}
			} else if (configName.equals(bind.configName())) {
				// A blank pkName leaves the primary key to ActiveRecordPlugin's default.
				if (StrKit.isBlank(bind.pkName())) {
					addMapping(bind.tableName(), (Class) clazz);
				} else {
					addMapping(bind.tableName(), bind.pkName(), (Class) clazz);
				}
			}
		}
		// Mappings have to be added before super.start(), which builds the table metadata from
		// them.
		return super.start();
	}
}
