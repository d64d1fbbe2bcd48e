/*
 * Manages Activiti process definitions together with their t_workflow rows and editor models. A
 * flow arrives either through autoImportBpmn reading files or through createBpmn building a
 * start-to-end process. deploy publishes a BpmnModel, and bpmn2Model turns the deployed definition
 * into an editor model. deployBpmn later converts that model back to XML through exportBpmn and
 * publishes it as the next version under the same process key. The t_workflow row links these
 * through procedefID, modelID and processID, and del removes the model and every deployment of the
 * key.
 */
package com.soltevan.workflow;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.soltevan.core.MyUtil;
import com.soltevan.platform.util.SpringContextUtil;
import com.jfinal.kit.PropKit;
import com.jfinal.kit.StrKit;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.activiti.bpmn.BpmnAutoLayout;
import org.activiti.bpmn.converter.BpmnXMLConverter;
import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.EndEvent;
import org.activiti.bpmn.model.Process;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.bpmn.model.StartEvent;
import org.activiti.editor.language.json.converter.BpmnJsonConverter;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.repository.Deployment;
import org.activiti.engine.repository.Model;
import org.activiti.engine.repository.ProcessDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 流程服务：BPMN的创建、导入、与编辑器模型的互转、发布和删除
 */
public class FlowService {
	private static Logger logger = LoggerFactory.getLogger(FlowService.class);

	/**
	 * Fetched from the Spring bean "processEngine" each time a FlowService is built, so the Spring
	 * context must be obtainable; SpringContextUtil loads it if needed.
	 */
	RepositoryService repositoryService = ((ProcessEngine) SpringContextUtil.getBean("processEngine")).getRepositoryService();

	/**
	 * 导入myconfig.properties中bpmnPath目录(相对web根目录)下还没有t_workflow记录的bpmn文件
	 */
	public void autoImportBpmn() {
		// The path is the web root plus bpmnPath, default "WEB-INF/bpmn"; listFiles returns null
		// when that path is missing or is not a directory, and then nothing is imported.
		File[] files = new File(MyUtil.getWorkPath() + PropKit.use("myconfig.properties").get("bpmnPath", "WEB-INF/bpmn")).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			// Only regular files ending in .bpmn or .bpmn20.xml are read.
			if (!file.isFile() || !(file.getName().endsWith(".bpmn") || file.getName().endsWith(".bpmn20.xml"))) {
				continue;
			}
			// Each file has its own try, so a bad file is logged and the remaining files still
			// import.
			try (InputStream in = new FileInputStream(file)) {
				XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(in, "UTF-8");
				BpmnModel bpmnModel = new BpmnXMLConverter().convertToBpmnModel(reader);
				Process process = bpmnModel.getMainProcess();
				// A flow whose main process ID already has a t_workflow row is skipped, so a
				// restart does not deploy it again.
				if (Workflow.dao.findFirst("select keyid from t_workflow where processID=?", process.getId()) != null) {
					continue;
				}
				// Falls back to the process ID when the process has no name.
				String flowname = StrKit.notBlank(process.getName()) ? process.getName() : process.getId();
				// The order matters: bpmn2Model needs the definition ID returned by deploy, and
				// the row is saved last, holding both IDs.
				String procedefID = deploy(bpmnModel, flowname);
				String modelID = bpmn2Model(procedefID);
				String now = MyUtil.getDateTime();
				new Workflow().set("keyid", MyUtil.getUUID()).set("flowname", flowname)
						.set("procedefID", procedefID).set("modelID", modelID).set("processID", process.getId())
						.set("InsertTime", now).set("UpdateTime", now).save();
				logger.info("导入流程:" + file.getName());
			} catch (Exception e) {
				logger.error("导入流程失败:" + file.getName(), e);
			}
		}
	}

	/**
	 * 新建名为flowname的流程(开始-结束)并发布，返回流程定义ID
	 */
	public String createBpmn(String flowname) {
		Process process = new Process();
		// A fresh UUID gives each new flow its own process key, so it becomes a new definition
		// rather than another version of an existing one.
		process.setId("process" + MyUtil.getUUID());
		process.setName(flowname);
		StartEvent start = new StartEvent();
		start.setId("startEvent");
		EndEvent end = new EndEvent();
		end.setId("endEvent");
		// The source and target are the IDs set above, so they must match startEvent and endEvent.
		SequenceFlow flow = new SequenceFlow("startEvent", "endEvent");
		flow.setId("flow1");
		process.addFlowElement(start);
		process.addFlowElement(end);
		process.addFlowElement(flow);
		BpmnModel bpmnModel = new BpmnModel();
		bpmnModel.addProcess(process);
		// This model has no diagram positions, so deploy lays it out first; only a deployment is
		// made here, with no editor model or t_workflow row.
		return deploy(bpmnModel, flowname);
	}

	/**
	 * 由流程定义生成编辑器模型(模型源为编辑器JSON)，返回模型ID
	 */
	public String bpmn2Model(String procedefID) throws Exception {
		ProcessDefinition definition = repositoryService.getProcessDefinition(procedefID);
		// The editor JSON is built from the deployed BpmnModel, so the editor model starts as
		// exactly what was published.
		ObjectNode editorJson = new BpmnJsonConverter().convertToJson(repositoryService.getBpmnModel(procedefID));
		ObjectNode metaInfo = new ObjectMapper().createObjectNode();
		metaInfo.put("name", definition.getName());
		// The revision starts at 1, and the description becomes "" when the definition has none.
		metaInfo.put("revision", 1);
		metaInfo.put("description", StrKit.notBlank(definition.getDescription()) ? definition.getDescription() : "");
		Model model = repositoryService.newModel();
		model.setName(definition.getName());
		model.setKey(definition.getKey());
		model.setDeploymentId(definition.getDeploymentId());
		model.setMetaInfo(metaInfo.toString());
		// saveModel assigns the model ID, so it must run before the editor source is attached to
		// that ID.
		repositoryService.saveModel(model);
		repositoryService.addModelEditorSource(model.getId(), editorJson.toString().getBytes(StandardCharsets.UTF_8));
		return model.getId();
	}

	/**
	 * 设计用的模型ID
	 */
	public String design(Workflow workflow) {
		return workflow.getStr("modelID");
	}

	/**
	 * 把模型的编辑器JSON转回BPMN XML；processID为空时用模型中的流程ID
	 */
	public byte[] exportBpmn(String modelID, String processID) throws Exception {
		BpmnModel bpmnModel = toBpmnModel(modelID);
		if (StrKit.notBlank(processID)) {
			// Forcing the ID keeps the published key stable across edits, so a redeploy adds a
			// version instead of creating a new definition.
			bpmnModel.getMainProcess().setId(processID);
		}
		return new BpmnXMLConverter().convertToXML(bpmnModel, "UTF-8");
	}

	/**
	 * 发布流程的当前模型：同一流程ID再次发布生成新版本的流程定义，并记入t_workflow
	 */
	public void deployBpmn(Workflow workflow) throws Exception {
		String modelID = workflow.getStr("modelID");
		String processID = workflow.getStr("processID");
		if (StrKit.isBlank(processID)) {
			// With no stored processID, the key of the current definition is used, so this deploy
			// still versions the same process.
			processID = repositoryService.getProcessDefinition(workflow.getStr("procedefID")).getKey();
		}
		byte[] xml = exportBpmn(modelID, processID);
		Deployment deployment = repositoryService.createDeployment().name(workflow.getStr("flowname"))
				.addString(processID + ".bpmn20.xml", new String(xml, StandardCharsets.UTF_8)).deploy();
		Model model = repositoryService.getModel(modelID);
		// The model is pointed at the new deployment.
		model.setDeploymentId(deployment.getId());
		repositoryService.saveModel(model);
		// singleResult throws if the deployment holds more than one definition; the new ID
		// replaces procedefID, so later calls use the latest version.
		ProcessDefinition definition = repositoryService.createProcessDefinitionQuery().deploymentId(deployment.getId()).singleResult();
		workflow.set("procedefID", definition.getId()).set("processID", processID).set("UpdateTime", MyUtil.getDateTime()).update();
	}

	/**
	 * 删除流程的模型和各版本的发布
	 */
	public void del(String keyid) {
		Workflow workflow = Workflow.dao.findById(keyid);
		if (workflow == null) {
			return;
		}
		String modelID = workflow.getStr("modelID");
		// The model is deleted only if the row names one and it still exists.
		if (StrKit.notBlank(modelID) && repositoryService.getModel(modelID) != null) {
			repositoryService.deleteModel(modelID);
		}
		String procedefID = workflow.getStr("procedefID");
		if (StrKit.notBlank(procedefID)) {
			ProcessDefinition definition = repositoryService.createProcessDefinitionQuery().processDefinitionId(procedefID).singleResult();
			if (definition != null) {
				// All versions share the definition key, so every deployment of that key is
				// deleted; true cascades the delete to their process instances and history.
				for (ProcessDefinition version : repositoryService.createProcessDefinitionQuery().processDefinitionKey(definition.getKey()).list()) {
					repositoryService.deleteDeployment(version.getDeploymentId(), true);
				}
			}
		}
	}

	private BpmnModel toBpmnModel(String modelID) throws Exception {
		// The editor source is the JSON stored by bpmn2Model or later saved by the editor.
		JsonNode editorJson = new ObjectMapper().readTree(repositoryService.getModelEditorSource(modelID));
		return new BpmnJsonConverter().convertToBpmnModel(editorJson);
	}

	private String deploy(BpmnModel bpmnModel, String name) {
		// Without diagram positions, as from createBpmn, auto layout adds them so the process can
		// be drawn.
		if (bpmnModel.getLocationMap().isEmpty()) {
			new BpmnAutoLayout(bpmnModel).execute();
		}
		Deployment deployment = repositoryService.createDeployment().name(name)
				.addBpmnModel(bpmnModel.getMainProcess().getId() + ".bpmn20.xml", bpmnModel).deploy();
		return repositoryService.createProcessDefinitionQuery().deploymentId(deployment.getId()).singleResult().getId();
	}
}
