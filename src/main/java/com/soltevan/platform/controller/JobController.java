/*
 * Manages jobs within organisations and the links between jobs and users. index prepares the org
 * tree, org options and job-name dictionary for job.html. getByPage returns a jqGrid page of one
 * org's t_job rows. getSimpleTree and getOrgTree build checkbox trees that mark the users linked
 * to a job or the job's org. saveUpdate and saveJobUser pass writes to JobService. getUserTree
 * returns orgs and persons for a job.
 */
package com.soltevan.platform.controller;

import com.soltevan.core.BaseController;
import com.soltevan.core.routebind.ControllerBind;
import com.soltevan.platform.model.Job;
import com.soltevan.platform.model.Org;
import com.soltevan.platform.model.User;
import com.soltevan.platform.service.JobService;
import com.soltevan.platform.service.OrgService;
import com.soltevan.platform.splitdic.DicService;
import com.soltevan.platform.util.JQGridUtil;
import com.jfinal.kit.JsonKit;
import com.jfinal.kit.StrKit;
import com.jfinal.plugin.activerecord.Db;
import com.jfinal.plugin.activerecord.Page;
import com.jfinal.plugin.activerecord.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * JobController
 * 
 */
@ControllerBind(controllerKey = "/myconsole/job", viewPath = "/WEB-INF/view/platform")
public class JobController extends BaseController<Job> {

	/**
	 * Shared by saveJobUser and getUserTree; index and saveUpdate create their own JobService.
	 */
	JobService jobService=new JobService();
	
	@Override
	public void index() {
		DicService dicService = new DicService();
		HttpSession session = getSession();
		User user = (User) session.getAttribute("User");

		// A user with a blank orgid falls back to "0".
		String currentOrgID = user.get("orgid");
		if (StrKit.isBlank(currentOrgID)) {
			currentOrgID = "0";
		}

		this.setAttr("currentOrgID", currentOrgID);

		OrgService orgService = new OrgService();
		JobService jobService = new JobService();

		List<Record> perm_org = jobService.getRecordListByOrgID(currentOrgID);
		this.setAttr("OrgTree", JsonKit.toJson(perm_org));
		this.setAttr("orgOptions", orgService.getOrgOption());

		// Passes the names from the dic_jobname dictionary to the view.
		String dic_jobname = dicService.getNames("dic_jobname");
		this.setAttr("dic_jobname", dic_jobname);

		this.render("job.html");
	}


	@Override
	public void getByPage() {
		String _search = this.getPara("_search");

		String strWhere = "";
		String strOrderby = "";
		String strOrgID = getPara("OrgID");
		List<Object> paras = new ArrayList<Object>();
		// OrgID binds the first ? of the where clause, so it must be added before json2sql appends
		// filter values.
		paras.add(strOrgID);
		if (StrKit.notBlank(_search) && _search.equals("true")) {
			strWhere = JQGridUtil.json2sql(this.getPara("filters"), paras);
		}

		//排序字段只允许字段名,排序方向只允许asc或desc
		if (StrKit.notBlank(this.getPara("sidx")) && this.getPara("sidx").trim().matches("[\\w.]+")) {
			// sidx is accepted only as word characters and dots, and any sord other than desc
			// becomes asc.
			strOrderby = " order by " + this.getPara("sidx").trim() + " "
					+ ("desc".equalsIgnoreCase(getPara("sord")) ? "desc" : "asc");
		}
		
		Page<Record> list = Db.paginate(
				this.getParaToInt("page"),
				this.getParaToInt("rows"),
				"select *",
				"from t_job where orgid=? and isornot='0'" + strWhere
						+ strOrderby, paras.toArray()); 
		Map map = new HashMap();
		// Page count is the ceiling of total rows over page size; 25 rows at 10 per page gives 2 +
		// 1 = 3.
		int total = list.getTotalRow() / this.getParaToInt("rows") + ((list.getTotalRow() % this.getParaToInt("rows")==0) ? 0 : 1);
		map.put("rows", list.getList());
		map.put("total", total);
		map.put("page", this.getParaToInt("page"));
		map.put("records", list.getTotalRow());
		this.renderJson(map);
	}
	
	
	public void getSimpleTree(){
		String jobid = this.getPara("jobid");
		// Returns every user as a flat node with upperid '00000000'. checked is 'true' when a
		// t_job_user row links the user to the job.
		List<User> listUser =User.dao.find("SELECT t_user.*,'00000000' as upperid," +
				"  case when a.KeyID is not null then 'true' else '' end AS checked "+
				" FROM t_user LEFT JOIN ( SELECT * FROM t_job_user WHERE t_job_user.jobID = ?)a ON t_user.KeyID = a.userID", jobid); 
		this.renderJson(listUser); 
	}
	
	public void getOrgTree(){
			String jobid=this.getPara("id");
			// OPEN111 is 'true' for orgs that have child orgs, and nocheck111 copies it.
			// checked111 is 'true' for the org of the given job.
			List<Org> treeorgs = Org.dao
					.find("SELECT A.*, OPEN111 AS nocheck111, case when U.KeyID is not null then 'true' else 'false' end AS checked111 "
							+ "FROM ("
							+ " SELECT KeyID, orgid, parentid, orgname NAME, CASE ( "
							+ "SELECT COUNT(*) FROM t_org WHERE PARENTID = t1.orgid ) "
							+ "WHEN 0 THEN 'false' ELSE 'true' END AS OPEN111 "
							+ "FROM t_org t1 ) A "
							+ "LEFT JOIN ( SELECT * FROM T_JOB WHERE T_JOB.KEYID =?) U ON U.ORGID = A.orgid",
									jobid); 
					//将数据库字段映射为zTree可识别的字段
					for(int i=0;i<treeorgs.size();i++){
						// Renames the aliased columns to the keys OPEN, checked and nocheck.
						Org org = treeorgs.get(i);
						org.put("OPEN", org.get("OPEN111"));
						org.put("checked", org.get("checked111"));
						org.put("nocheck", org.get("nocheck111"));
						org.remove("OPEN111");
						org.remove("checked111");
						org.remove("nocheck111");
					}
				this.renderJson(treeorgs);
	}
	
	
	public void saveUpdate(){
		String oper = this.getPara("oper");
		
		// A blank oper returns empty text without binding a model.
		if (StrKit.isBlank(oper)) {
			this.renderText("");
			return;
		}
		
		Job jobMode = this.getModel(Job.class, true);
		JobService jobService = new JobService();
		User usersession = this.getSessionAttr("User");
		this.renderText(jobService.saveOrUpdate(oper,usersession,jobMode,this.getRequest()));
	}
	
	/**
	 * 保存岗位与用户对应关系
	 */
	public void saveJobUser(){
		User user = (User) this.getSession().getAttribute(
				"User");
		String jobid = this.getPara("jobid","");
		String userid = this.getPara("userid","");
		boolean checked = this.getParaToBoolean("checked");
		JSONObject json = new JSONObject();
		json.put("flag", false);
		json.put("msg", "没有数据");
		
		// An empty userid returns the default JSON with flag false and the no-data message.
		if (userid.compareTo("") == 0) {
			this.renderJson(json.toString());
			return;
		}
		boolean saved = jobService.saveJobUser(jobid, userid,checked);
		
		if(saved){
			json.put("flag", true);
			json.put("msg", "设置成功");
			this.renderJson(json.toString());
		}else{
			this.renderJson(json.toString());
		}
	}
		
	/**
	 * 取得岗位下级节点信息
	 */
	public void getUserTree() {
		
		String strName = getPara("name", "");
		String jobid = getPara("jobid", "");
		String strParentID = getPara("id", "");
		String strId = "";

		// When name is "CSH", strId stays empty, so getOrgAndPerson gets an empty ID; any other
		// name passes the id parameter.
		if (!strName.equals("CSH") && strName != "CSH") {

			strId = getPara("id", "");
		}
		
		Map<String, Object> map = new HashMap<String, Object>();
		
		// A blank jobid returns an empty JSON object.
		if(StrKit.isBlank(jobid)){
			this.renderJson(map);
			return;
		}

		//获取全部组织机构和添加人员
		map=jobService.getOrgAndPerson(jobid, strId, this.getSession());
	System.out.println(map);
		this.renderJson(map);
	}
}
