/*
 * Gives a subclass ready-made JFinal actions for paging, listing, saving and deleting rows of the
 * table mapped to the Model class named in its type argument. getClazz reads that type argument by
 * reflection, and getTableName turns it into the table name through TableMapping, so the actions
 * depend on the subclass extending BaseController directly with a concrete Model class. The paging
 * actions read the page and rows parameters and render JSON in the EasyUI or jqGrid shape. The
 * save actions fill a model from the request, stamp the audit columns from the session "User", and
 * render or return the outcome.
 */
package com.soltevan.core;

import com.soltevan.interceptor.AuthInterceptor;
import com.soltevan.platform.model.User;
import com.soltevan.platform.util.JQGridUtil;
import com.jfinal.aop.Before;
import com.jfinal.core.Controller;
import com.jfinal.kit.StrKit;
import com.jfinal.plugin.activerecord.Db;
import com.jfinal.plugin.activerecord.Model;
import com.jfinal.plugin.activerecord.Page;
import com.jfinal.plugin.activerecord.Record;
import com.jfinal.plugin.activerecord.TableMapping;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 带泛型的超类Controller,任何业务Controller继承于BaseController,必须带上具体的Model实体类名
 * 接口解释：
 * getByEasyUIPage接口：用于取EasyUI的分页数据；
 * getByPage接口：用于取JQGrid的分页数据；
 * saveOrUpdate接口：保存数据(包括插入或修改数据)；
 * 子类可以直接利用这些接口，开发更简洁；
 * 如果要增加修改逻辑的代码，建议写在saveOrUpdate接口,或直接复制此接口重新编写；
 */
@Before(AuthInterceptor.class)
public class BaseController<M extends Model<M>> extends Controller{
	/**
	 * Only works when the runtime class's direct superclass is a parameterized BaseController; a
	 * raw subclass, or a subclass of a subclass, makes the cast to ParameterizedType throw
	 * ClassCastException.
	 */
	public Class<M> getClazz() {  
		Type t = getClass().getGenericSuperclass();  
		Type[] params = ( (ParameterizedType) t ).getActualTypeArguments();  
		return (Class<M>) params[0];  
	}
	public String getTableName(){
		// The model class has to be registered in the ActiveRecord table mapping before any action
		// that builds SQL runs.
		String strTable = TableMapping.me().getTable(getClazz()).getName();
		return strTable;
	}
	/**页面请求转向接口*/
	public void index() {
		//传入controllerKey是为了让子类在index方法中，取得子类父目录的值，如传入为:/myconsole/jcxtsz/fsmzz，返回如:jcxtsz/fsmzz
		String view = ((String)getAttr("controllerKey")).replaceAll("/myconsole/","");
		// replaceAll treats its first argument as a regular expression; a key without that prefix
		// is used as it stands, so "/report" renders "/report.html".
		render(view+".html");
	}

	/**
	 * 取EasyUI的分页数据
	 * 请求参数:page:表示请求的页数,rows:表示请求的行数
	 */
	public void getByEasyUIPage() {
		// Rows are sorted newest id first, so the table needs an id column; total is the total row
		// count, not a page count.
		Page<Record> list = Db.paginate(getParaToInt("page"), getParaToInt("rows"), "select *", "from "+getTableName()+" " +
				"order by id desc");
		Map map = new HashMap();
		map.put("rows", list.getList());
		map.put("total", list.getTotalRow());
		renderJson(map);
	}
	/**
	 * JQGrid支持分页的Action页面接口
	 * 表格请求参数:
	 * page:表示请求的页数,rows:表示请求的行数
	 * 过滤条件:_search:true，filters:'{"groupOp":"AND","rules":[{"field":"orgname","op":"cn","data":"可按照"},{"field":"id","op":"gt","data":"1"},{"field":"status","op":"bw","data":"1"}]}';
	 * 排序:sidx:orgname;sord:asc or desc
	 * 注:查询条件定位:在JqGrid的jsp页面使用$("#jqGrid").jqGrid('setGridParam',{ postData: {'filters': paramObj}, page:1 }).trigger("reloadGrid");
	 */
	public void getByPage() {
		String _search=getPara("_search");
		String strWhere = "";
		String strOrderby = "";
		List<Object> paras = new ArrayList<Object>();
		// Filters apply only when _search is exactly "true"; json2sql receives paras so the values
		// for the fragment's placeholders can be bound in order by paginate below.
		if(StrKit.notBlank(_search)&&_search.equals("true")){
			strWhere = JQGridUtil.json2sql(getPara("filters"), paras);
		}
		String sidx=getPara("sidx");
		//排序字段只允许字段名,排序方向只允许asc或desc
		if(StrKit.notBlank(sidx)&&sidx.trim().matches("[\\w.]+")){
			// Example: sidx "orgname" and sord "DESC" give " order by orgname desc"; any sord
			// other than desc gives asc, and a sidx such as "a;b" fails the pattern so no ordering
			// is added.
			strOrderby=" order by " +sidx.trim()+" "+("desc".equalsIgnoreCase(getPara("sord"))?"desc":"asc");
		}
		Page<Record> list = Db.paginate(getParaToInt("page"), getParaToInt("rows"), "select *", "from "+getTableName()+" where 1=1 "+strWhere+strOrderby, paras.toArray());
		Map map=new HashMap();
		// Page count is the row count divided by the page size, rounded up: 25 records at 10 rows
		// gives 2 plus 1, so 3.
		int total=(list.getTotalRow()/getParaToInt("rows")+(list.getTotalRow()%getParaToInt("rows")==0?0:1));
		map.put("rows", list.getList());
		map.put("total", total);
		map.put("page", getParaToInt("page"));
		map.put("records", list.getTotalRow());
		renderJson(map);
	}
	/**获取所有记录*/
	public void getAll(){
		// Requires an updatetime column on the table.
		renderJson(Db.find("select * from "+getTableName()+" order by updatetime desc"));
	}
	public void getById() {
		// The lookup uses the KeyID column, although the request parameter is named id.
		renderJson(Db.findById(getTableName(),"KeyID",getPara("id")));
	}
	/**保存接口*/
	public void save() throws Exception {	
		User user=getSessionAttr("User");
		// The instance is created only to obtain its class; getModel then builds a fresh model
		// from the request parameters.
		Model model =getModel(((Model)Class.forName(getClazz().getName()).newInstance()).getClass());
		// Only a blank id gets a generated UUID and the audit stamp; a posted id is saved as
		// given, without UpdateTime or UpdateUserid.
		if(StrKit.isBlank(model.getStr("id"))){
			model.set("id", MyUtil.getUUID());
			model.set("UpdateTime", MyUtil.getDateTime());
			// A session without "User" makes this line throw NullPointerException.
			model.set("UpdateUserid", user.getStr("keyid"));	
		}
		// Renders "true" or "false" as plain text.
		renderText(model.save()+"");
	}
	/**修改接口*/
	public void update() throws Exception{
		User user=getSessionAttr("User");
		// The update matches the row by the primary key value taken from the request.
		Model model =getModel(((Model)Class.forName(getClazz().getName()).newInstance()).getClass());
		model.set("UpdateTime", MyUtil.getDateTime());
		model.set("UpdateUserid", user.getStr("keyid"));
		renderText(model.update()+"");
	}
	/**
	 * 保存接口
	 * oper区分是保存(add或edit)还是删除(del);
	 * 传入其他的字段根据页面为准
	 * 传出参数:表示主表新插入的KeyID,用于有主表、子表关系的保存;
	 * 注:如需修改,根据子类业务修改功能
	 */
	public String saveOrUpdate() throws Exception{	
		// The returned keyid lets a subclass save child rows against a newly inserted master row.
		String oper=getPara("oper");
		// Generated up front; it becomes the key for add, and for an edit that arrives without a
		// keyid.
		String keyid=MyUtil.getUUID();
		if(StrKit.notBlank(oper)){
			User user=getSessionAttr("User");
			Model model =getModel(((Model)Class.forName(getClazz().getName()).newInstance()).getClass(),true);		
			switch(oper){
				case "add":
					//对象添加keyid字段，数据库也需要处理主键keyid为不自增，数据类型与getUUID方法匹配
					model.set("keyid", keyid);
					model.set("InsertTime", MyUtil.getDateTime());
					model.set("InsertUserid", user.getStr("keyid"));
					model.set("UpdateTime", MyUtil.getDateTime());
					model.set("UpdateUserid", user.getStr("keyid"));
					renderText(model.save()+"");
					break;
				case "edit":
					model.set("UpdateTime", MyUtil.getDateTime());
					model.set("UpdateUserid", user.getStr("keyid"));	
					// A non-blank keyid means an existing row is updated; otherwise the edit is
					// stored as a new row under the generated key.
					if(StrKit.notBlank(model.getStr("keyid"))){
						keyid=model.getStr("keyid");
						renderText(model.update()+""); 
					}else{
						model.set("keyid", keyid);
						renderText(model.save()+"");
					}			
					break;
				case "del":
					// Example: keyid "a,b" runs two deletes; a missing parameter yields [""] and
					// one delete for the empty key.
					String[] keyids = getPara("keyid","").split(",");
					int n = 0;
					for (int i = 0; i < keyids.length; i++) {
						n=n+Db.update("delete from "+getTableName()+" where keyid=?", keyids[i]);
					}
					renderText("");
					// Returns the raw parameter, so a multi-row delete returns the whole
					// comma-separated list.
					keyid=getPara("keyid");
					break;
			}
		}
		// When oper is blank, nothing is saved and the fresh UUID is returned.
		return keyid;
	}
	/**保存接口,以JSON返回操作结果(state、msg、keyid、oper)*/
	public Map<String,Object> saveOrUpdate2() {	
		String msg="操作成功";
		Boolean state=true;
		Map<String,Object> map = new HashMap<String,Object>();
		try{
			String oper=getPara("oper");
			String keyid=MyUtil.getUUID();
			if(StrKit.notBlank(oper)){
				User user=getSessionAttr("User");
				Model model =getModel(((Model)Class.forName(getClazz().getName()).newInstance()).getClass(),true);		
				switch(oper){
					case "add":
						//对象添加keyid字段，数据库也需要处理主键keyid为不自增，数据类型与getUUID方法匹配
						model.set("keyid", keyid);
						model.set("InsertTime", MyUtil.getDateTime());
						model.set("InsertUserid", user.getStr("keyid"));
						model.set("UpdateTime", MyUtil.getDateTime());
						model.set("UpdateUserid", user.getStr("keyid"));
						state=model.save();
						break;
					case "edit":
						model.set("UpdateTime", MyUtil.getDateTime());
						model.set("UpdateUserid", user.getStr("keyid"));	
						if(StrKit.notBlank(model.getStr("keyid"))){
							keyid=model.getStr("keyid");
							state=model.update();
						}else{
							model.set("keyid", keyid);
							state=model.save();
						}			
						break;
					case "del":
						String[] keyids = getPara("keyid","").split(",");
						int n = 0;
						for (int i = 0; i < keyids.length; i++) {
							n=n+Db.update("delete from "+getTableName()+" where keyid=?", keyids[i]);
						}
						// Example: deleting "a,b" when only a exists gives n = 1, so state is
						// true.
						state=n>0?true:false;
						keyid=getPara("keyid");
						break;
				}
				// keyid and oper are added only when oper was non-blank.
				map.put("keyid",keyid);
				map.put("oper", oper);
			}
		}catch(Exception e){
			msg="操作失败:"+e.getMessage();
			state=false;
			
		}
		map.put("state", state);
		map.put("msg", msg);
		renderJson(map);
		return map;
	}
	/**删除接口*/
	public void delete() throws Exception {
		// Deletes by the primary key value posted in the request and renders "true" or "false".
		renderText(getModel(((Model)Class.forName(getClazz().getName()).newInstance()).getClass()).delete()+"");
	}
	/**取得下一个序号*/
	protected int getNextSequence(String strColumn) {
		int iSequence=1;
		// The maximum is aliased to the column name so it can be read back under that key.
		Object iMax =Db.findFirst("select Max("+strColumn+") "+strColumn+" from "+getTableName()).get(strColumn);
		if(iMax!=null){
			if(iMax instanceof Double){
				// Example: a Double maximum of 4.6 rounds to 5, so 6 is returned; any type other
				// than Double or Integer throws ClassCastException.
				iSequence+=Math.round(((Double)iMax).doubleValue());
			}else{
				iSequence+=((Integer)iMax).intValue();
			}
		}
		return iSequence;
	}
}
