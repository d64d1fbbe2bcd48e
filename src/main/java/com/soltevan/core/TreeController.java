/*
 * Gives a subclass JFinal actions over a tree-shaped table mapped from its Model type argument,
 * where parentid points at a parent's key and "0" marks a root. getByTree returns one level of
 * children, each with a leaf flag. The save actions insert or update a node and then rebuild its
 * treePath and TREELEVEL through MyUtil.generateTreePath. A delete removes a node and its
 * descendants by finding the key inside treePath, and initTree rebuilds the path and level of
 * every row.
 */
package com.soltevan.core;

import com.soltevan.interceptor.AuthInterceptor;
import com.soltevan.platform.model.User;
import com.jfinal.aop.Before;
import com.jfinal.core.Controller;
import com.jfinal.kit.StrKit;
import com.jfinal.plugin.activerecord.Db;
import com.jfinal.plugin.activerecord.Model;
import com.jfinal.plugin.activerecord.Record;
import com.jfinal.plugin.activerecord.TableMapping;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 树形结构表
 * 接口解释：
 * getByTree接口：按父节点取子节点数据；
 * 子类可以直接利用这些接口，开发更简洁；
 */
@Before(AuthInterceptor.class)
public class TreeController<M extends Model<M>> extends Controller{
	private static Logger logger = LoggerFactory.getLogger(TreeController.class);
	/**
	 * Same rule as in BaseController: the runtime class must directly extend a parameterized
	 * TreeController, or the cast throws ClassCastException.
	 */
	public Class<M> getClazz() {  
		Type t = getClass().getGenericSuperclass();  
		Type[] params = ( (ParameterizedType) t ).getActualTypeArguments();  
		return (Class<M>) params[0];  
	}
	
	public String getTableName(){
		String strTable = TableMapping.me().getTable(getClazz()).getName();
		return strTable;
	}
	/**页面请求转向接口*/
	public void index() {
		//传入controllerKey是为了让子类在index方法中，取得子类父目录的值，如传入为:/myconsole/jcxtsz/fsmzz，返回如:jcxtsz/fsmzz
		String view = ((String)getAttr("controllerKey")).replaceAll("/myconsole/","");
		render(view+".html");
	}

	/**
	 * 以树形方式取数据:返回nodeid节点下的子节点,isleaf标识是否为叶子节点
	 */
	public void getByTree(){
		// With no nodeid, the children of the root "0" are returned; a blank nodeid leaves list
		// null, and rows is sent as null.
		String nodeid=getPara("nodeid","0");
		List<Record> list=null;
		if(StrKit.notBlank(nodeid)){
			// isleaf is the string 'true' when no row has this row's KeyID as its PARENTID.
			list = Db.find("SELECT t1.*,case (SELECT  count(*)  FROM "+this.getTableName()+" WHERE PARENTID=t1.KeyID) when 0 then 'true' else 'false' END as isleaf FROM "+this.getTableName()+" t1 where t1.parentid=?", nodeid);
		}
		Map map = new HashMap();
		map.put("rows", list);
		renderJson(map);
	} 
	
	
	public String saveOrUpdate() throws Exception{	
		String oper=getPara("oper");
		String id=MyUtil.getUUID();
		if(StrKit.notBlank(oper)){
			User user=getSessionAttr("User");
			Model model =getModel(((Model)Class.forName(getClazz().getName()).newInstance()).getClass(),true);		
			switch(oper){
				case "add":
					//对象添加keyid字段，数据库也需要处理主键keyid为不自增，数据类型与getUUID方法匹配
					//parentid为空时默认为根节点0
					String strParentID=model.getStr("parentid");
					// A parentid that is missing, empty or the literal text "null" is replaced by
					// "0", which makes the node a root.
					if(strParentID==null||strParentID.compareTo("")==0||strParentID.compareTo("null")==0) model.set("parentid", "0");;
					model.set("KeyID", id);
					model.set("InsertTime", MyUtil.getDateTime());
					model.set("InsertUserid", user.getStr("KeyID"));
					renderText(model.save()+"");
					break;
				case "edit":
					model.set("UpdateTime", MyUtil.getDateTime());
					model.set("UpdateUserid", user.getStr("KeyID"));	
					// A new node posted through edit without a parent also becomes a root.
					if(StrKit.isBlank(model.getStr("KeyID")) && StrKit.isBlank(model.getStr("parentid"))) model.set("parentid","0");	
					
					if(StrKit.notBlank(model.getStr("keyid"))){
						id=model.getStr("keyid");
						renderText(model.update()+""); 
					}else{
						model.set("KeyID", id);
						renderText(model.save()+"");
					}			
					break;
				case "del":
					//删除treepath中包含该keyid的节点,即该节点及其子节点
					String ids = "%/"+getPara("keyid")+"/%";
					// Example: keyid "abc" gives the pattern "%/abc/%".
					int n=Db.update("delete from "+this.getTableName()+" where treepath like ?",ids);
					logger.info("删除树形节点"+ids+"-"+n);
					renderText(n+"");
					break;
			}
			// The path is rebuilt only after the row has been saved, and it is written with a
			// second update whose result is not rendered.
			if(!oper.equals("del")) {
				//修改生成treePath节点及层级
				model.set("treePath", MyUtil.generateTreePath(this.getTableName(), id));
				// Level is the number of split segments minus 2; a path such as "/a/b/" splits
				// into "", "a", "b", giving level 1.
				model.set("TREELEVEL", model.getStr("treePath").split("/").length-2);
				model.update();
			}
		}
		// After a delete, the returned id is the unused fresh UUID.
		return id;
	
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
					//parentid为空时默认为根节点0
					String strParentID=model.getStr("parentid");
					if(strParentID==null||strParentID.compareTo("")==0||strParentID.compareTo("null")==0) model.set("parentid", "0");;
					model.set("keyid", keyid);
					model.set("InsertTime", MyUtil.getDateTime());
					model.set("InsertUserid", user.getStr("keyid"));
					model.set("UpdateTime", MyUtil.getDateTime());
					model.set("UpdateUserid", user.getStr("keyid"));
					state=model.save();
					break;
				case "edit":
					if(StrKit.isBlank(model.getStr("KeyID")) && StrKit.isBlank(model.getStr("parentid"))) model.set("parentid","0");	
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
					//删除treepath中包含该keyid的节点,即该节点及其子节点
					String ids = "%/"+getPara("keyid")+"/%";
					int n=Db.update("delete from "+this.getTableName()+" where treepath like ?",ids);
					logger.info("删除树形节点"+ids+"-"+n);
					// state is true when at least one node or descendant was deleted.
					state=n>0?true:false;
					keyid=getPara("keyid");
					break;
			}
			if(!oper.equals("del")) {
				//修改生成treePath节点及层级
				model.set("treePath", MyUtil.generateTreePath(this.getTableName(), keyid));
				model.set("TREELEVEL", model.getStr("treePath").split("/").length-2);
				// The outcome of this second update does not change state.
				model.update();
			}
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
	/**
	 * 初始化树形表所有记录的treePath和treelevel,按keyid更新
	 */
	public void initTree(){
		// Each row's path is computed on its own by generateTreePath from its keyid, and the
		// rendered count is the number of rows updated.
		String table=this.getTableName();
		List<Record> records=Db.find("select * from "+table);
		int n=0;
		for(int i=0;i<records.size();i++){
			String id=records.get(i).getStr("keyid");
			String treePath = MyUtil.generateTreePath(table,id);
			int treeLevel=treePath.split("/").length-2;
			n=n+Db.update("update "+table+" set treePath=?,treelevel=? where keyid=?",treePath,treeLevel,id);
		}
		renderText(n+"");
	}
}
