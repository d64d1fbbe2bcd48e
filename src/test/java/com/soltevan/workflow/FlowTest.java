/*
 * Drives the flow admin screens over HTTP as an admin and checks that each t_workflow row stays
 * matched with the Activiti repository: procedefID names a process definition and modelID names an
 * editor model. The tests cover importing BPMN files from WEB-INF/bpmn when the list opens, add,
 * edit and delete, the redirect to the modeler, deploy creating new versions, the editor's REST
 * save, and the static editor pages. Engine lookups use the Spring bean "repositoryService"; rows
 * come from the default Db datasource.
 */
package com.soltevan.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jfinal.plugin.activerecord.Db;
import com.jfinal.plugin.activerecord.Record;
import com.soltevan.WebApp;
import com.soltevan.WebApp.Browser;
import com.soltevan.core.MyUtil;
import com.soltevan.platform.util.SpringContextUtil;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.activiti.engine.RepositoryService;
import org.activiti.engine.repository.ProcessDefinition;
import org.junit.Test;

public class FlowTest {

	/**
	 * The bean is fetched from the Spring context on each call, not cached.
	 */
	private static RepositoryService repository() {
		return (RepositoryService) SpringContextUtil.getBean("repositoryService");
	}

	/** Adds a flow through the list screen's save action and returns its row. */
	private static Record add(Browser admin, String name) throws Exception {
		// Fields carry the "workflow." prefix and a successful save answers "true". The row is
		// then found by name, so callers add a UUID to keep names unique.
		assertEquals("true", admin.post("/myconsole/flow/saveOrUpdate", "oper", "add", "workflow.flowname", name).body());
		return Db.findFirst("select * from t_workflow where flowname=?", name);
	}

	private static ProcessDefinition deployed(String keyid) {
		// Reads the row's current procedefID, so after a deploy this gives the definition the row
		// now points at.
		return repository().getProcessDefinition(Db.queryStr("select procedefID from t_workflow where keyid=?", keyid));
	}

	@Test
	public void listImportsEachNewBpmnFileOnce() throws Exception {
		Browser admin = WebApp.admin();
		String id = "imported" + MyUtil.getUUID();
		// The file is named after the process id so the imported row can be found by processID.
		File file = new File(WebApp.WEB_ROOT, "WEB-INF/bpmn/" + id + ".bpmn20.xml");
		file.getParentFile().mkdirs();
		// A minimal executable process: a start event, one sequence flow and an end event.
		Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\" targetNamespace=\"test\">\n"
				+ "<process id=\"" + id + "\" name=\"导入流程\" isExecutable=\"true\"><startEvent id=\"start\"/>"
				+ "<sequenceFlow id=\"flow\" sourceRef=\"start\" targetRef=\"end\"/><endEvent id=\"end\"/></process></definitions>")
				.getBytes(StandardCharsets.UTF_8));
		// The list is opened twice; the count of 1 below shows the second visit imports nothing
		// new.
		try {
			admin.get("/myconsole/flow");
			admin.get("/myconsole/flow");
		} finally {
			// Removed in finally so a failed request does not leave the file for later list visits
			// to import.
			file.delete();
		}
		assertEquals(1, Db.queryLong("select count(*) from t_workflow where processID=?", id).longValue());
		Record row = Db.findFirst("select * from t_workflow where processID=?", id);
		assertEquals("导入流程", row.getStr("flowname"));
		assertEquals(id, repository().getProcessDefinition(row.getStr("procedefID")).getKey());
		assertNotNull(repository().getModel(row.getStr("modelID")));
		// A large page size keeps the new row on page one even when many rows from earlier runs
		// exist.
		assertTrue(admin.get("/myconsole/flow/getByPage?page=1&rows=1000").body().contains(row.getStr("keyid")));
	}

	@Test
	public void addEditDeleteKeepFlowModelAndRowTogether() throws Exception {
		Browser admin = WebApp.admin();
		String name = "新建流程" + MyUtil.getUUID();
		Record row = add(admin, name);
		String keyid = row.getStr("keyid");
		ProcessDefinition definition = repository().getProcessDefinition(row.getStr("procedefID"));
		assertEquals(name, definition.getName());
		// The model shares the definition's key, which ties the editor model to the process.
		assertEquals(definition.getKey(), repository().getModel(row.getStr("modelID")).getKey());

		assertEquals("true", admin.post("/myconsole/flow/saveOrUpdate", "oper", "edit", "workflow.keyid", keyid, "workflow.flowname", name + "改").body());
		assertEquals(name + "改", Db.queryStr("select flowname from t_workflow where keyid=?", keyid));

		// a second version, so that delete has to remove every deployment of the flow
		assertEquals("部署成功", admin.get("/myconsole/flow/deploy?keyid=" + keyid).body());
		// Delete answers "1", unlike add and edit, which answer "true".
		assertEquals("1", admin.post("/myconsole/flow/saveOrUpdate", "oper", "del", "keyid", keyid).body());
		assertNull(repository().getModel(row.getStr("modelID")));
		// Counting by key spans all versions, so zero means both deployments were removed.
		assertEquals(0, repository().createProcessDefinitionQuery().processDefinitionKey(definition.getKey()).count());
		assertNull(Db.findFirst("select * from t_workflow where keyid=?", keyid));
	}

	@Test
	public void designOpensTheModelInTheEditor() throws Exception {
		Browser admin = WebApp.admin();
		Record row = add(admin, "设计流程" + MyUtil.getUUID());
		HttpResponse<String> design = admin.get("/myconsole/flow/design?keyid=" + row.getStr("keyid"));
		// Design answers with a redirect, not a page of its own.
		assertEquals(302, design.statusCode());
		URI editor = URI.create(design.headers().firstValue("Location").get());
		// Only path and query are compared; the host in Location is ignored.
		assertEquals("/assets/process-editor/modeler.html?modelId=" + row.getStr("modelID"), editor.getPath() + "?" + editor.getQuery());
		assertEquals(200, admin.get(editor.getPath()).statusCode());
	}

	@Test
	public void deployMakesANewVersionOfTheSameProcess() throws Exception {
		Browser admin = WebApp.admin();
		Record row = add(admin, "发布流程" + MyUtil.getUUID());
		ProcessDefinition first = repository().getProcessDefinition(row.getStr("procedefID"));
		assertEquals("部署成功", admin.get("/myconsole/flow/deploy?keyid=" + row.getStr("keyid")).body());
		ProcessDefinition second = deployed(row.getStr("keyid"));
		assertEquals(first.getKey(), second.getKey());
		// Deploying adds exactly one version to the same key; for example, version 1 becomes 2.
		assertEquals(first.getVersion() + 1, second.getVersion());
		// An unknown keyid still gets a text answer, "部署失败", in the body.
		assertEquals("部署失败", admin.get("/myconsole/flow/deploy?keyid=none").body());
	}

	@Test
	public void editorRoundTripThroughRestIsDeployed() throws Exception {
		Browser admin = WebApp.admin();
		Record row = add(admin, "编辑流程" + MyUtil.getUUID());
		String service = "/service/model/" + row.getStr("modelID");
		HttpResponse<String> load = admin.get(service + "/json");
		assertEquals(200, load.statusCode());
		// The name in the model's properties is changed so the later deploy can show that edits in
		// the editor reach the definition.
		ObjectNode json = (ObjectNode) new ObjectMapper().readTree(load.body()).get("model");
		((ObjectNode) json.get("properties")).put("name", "设计后的流程");

		// The form sends name, an empty description, the edited JSON as json_xml and a minimal SVG
		// as svg_xml, all URL-encoded as UTF-8.
		String form = "name=" + URLEncoder.encode("设计后的模型", StandardCharsets.UTF_8) + "&description=&json_xml="
				+ URLEncoder.encode(json.toString(), StandardCharsets.UTF_8) + "&svg_xml="
				+ URLEncoder.encode("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"1\" height=\"1\"/>", StandardCharsets.UTF_8);
		// Sent through a new HttpClient as a PUT instead of the admin browser, which this code
		// only calls with get and post.
		HttpResponse<String> save = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(WebApp.base() + service + "/save"))
				.header("Content-Type", "application/x-www-form-urlencoded").PUT(HttpRequest.BodyPublishers.ofString(form)).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, save.statusCode());
		// The model name comes from the form's name field. The definition name checked after
		// deploy comes from the JSON properties.
		assertEquals("设计后的模型", repository().getModel(row.getStr("modelID")).getName());

		assertEquals("部署成功", admin.get("/myconsole/flow/deploy?keyid=" + row.getStr("keyid")).body());
		assertEquals("设计后的流程", deployed(row.getStr("keyid")).getName());
	}

	@Test
	public void processEditorPathAnswersAPageThatClosesTheWindow() throws Exception {
		// The bare editor path answers 200 with a page that closes its window.
		HttpResponse<String> page = WebApp.admin().get("/assets/process-editor");
		assertEquals(200, page.statusCode());
		assertTrue(page.body().contains("window.close()"));
	}

	@Test
	public void startWritesEditorConfigWithServiceRoot() throws Exception {
		// Fetched with a plain browser, with no admin login.
		HttpResponse<String> cfg = WebApp.browser().get("/assets/process-editor/editor-app/app-cfg.js");
		assertEquals(200, cfg.statusCode());
		// The written config points the editor's contextRoot at /service, the same prefix the REST
		// save above uses.
		assertTrue(cfg.body().contains("ACTIVITI.CONFIG = {'contextRoot' : '/service'};"));
	}
}
