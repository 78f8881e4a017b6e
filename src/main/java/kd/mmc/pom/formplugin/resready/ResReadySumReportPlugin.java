/*
 * Builds a summary of the resource-ready detail report: it runs the parent query with the same
 * filters, then folds the detail rows into one summary row per check bill, or per project task
 * when the view dimension is "1". Rows of resource type "1" and rows without a check bill are
 * dropped. For each group the first row supplies the sum field values, and each later row merges
 * its resource status into the matching status column using the org's level map. In task view,
 * once a group gets a second row, the check bills and work cards seen so far are listed in that
 * row. getColumns shows the condition and major flag columns only in dimension "0".
 */
package kd.mmc.pom.formplugin.resready;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.mmc.pom.common.resready.consts.ResReadySumReportField;
import kd.mmc.pom.common.resready.util.DataSetListTransUtil;
import kd.mmc.pom.common.resready.util.ResReadyBussinessUtil;

/**
 * 资源就绪明细表汇总表查询
 */
public class ResReadySumReportPlugin extends ResReadyReportPlugin{

	/**
	 * Redeclared here because the parent's constant with the same value is private.
	 */
	private static final String DIMENRADIO_GROUP = "dimenradiogroup";

	/**
	 * Any Exception from the parent query or from the summing, including one caused by a null
	 * resource type, is rethrown as a KDBizException that carries a localized message and the
	 * original cause.
	 */
	@Override
	public DataSet query(ReportQueryParam param, Object clickFlag) throws Throwable{
		try {
		DataSet query = super.query(param, clickFlag);
		FilterInfo filterInfo = param.getFilter();
		String viewDimen = filterInfo.getString(DIMENRADIO_GROUP); 

		if(query != null) {					
			query = calcStatusSum(viewDimen, query);
		}	
		return query;
		}catch(Exception e) {
			throw new KDBizException(e, new ErrorCode("report-error", ResManager.loadKDString("资源就绪明细表汇总信息查询失败，请联系系统管理员", "ResReadySumReportPlugin_0", "mmc-pom-business")));
		}
	}
	
	/**
	 * Consumes the DataSet once from start to end and closes it in the finally block, so the
	 * passed DataSet cannot be read again afterwards. The result is a new report DataSet built
	 * from the collected row maps.
	 */
	private DataSet calcStatusSum(String viewDimen, DataSet query) {
		boolean isTask = false;
		if(StringUtils.equals("1", viewDimen)) {
			isTask = true;
		}else {
			isTask = false;
		}
		
		// levelMap is loaded once per query for the current org and passed to every status merge.
		long orgId = RequestContext.get().getOrgId();
		Map<String, Integer> levelMap = ResReadyBussinessUtil.getLeveMap(orgId);
		try {
			// taskChickBillSet records every key seen, and checkBillTaskRow maps each key to its
			// summary row. The four Set maps collect distinct values per key, and sumReportList
			// keeps the rows in first-seen order.
			Set<String> taskChickBillSet = new HashSet<String>(128);
			List<Map<String, Object>> sumReportList = new ArrayList<Map<String,Object>>(128);
			Map<String, Map<String, Object>> checkBillTaskRow = new HashMap<String, Map<String, Object>>(128);;
			
			Map<String, Set<String>> taskInCheckBillMap = new HashMap<String, Set<String>>(128);
			Map<String, Set<String>> workCardMap = new HashMap<String, Set<String>>(128);
			Map<String, Set<String>> proGroupMap = new HashMap<String, Set<String>>(128);
			Map<String, Set<String>> industryMap = new HashMap<String, Set<String>>(128);
			
			
			while(query.hasNext()) {
				Row next = query.next();
				String resType = next.getString("restype");
				if(StringUtils.equals("1",resType)) {
					continue;
				}
				
				String checkBillNO = next.getString("checkebill")==null?"":next.getString("checkebill");
				
				String checkBillTaskNo; //作为map的key值,用于区分行
				// In task view, two rows with task T1 and bills B1 and B2 share key T1; in check
				// bill view they form two groups, B1 and B2.
				if(isTask) {
					checkBillTaskNo = next.getString("projecttask")==null?"":next.getString("projecttask");
				}else {
					checkBillTaskNo = checkBillNO;
				}				
				
				next.getLong("projectnumber");
				
				String workCardNO = next.getString("mrocard")==null?"":next.getString("mrocard");
				
				String proGroupNO = next.getString("progroup")==null?"":next.getString("progroup");
				
				String industryNO = next.getString("mulbasedatafield")==null?"":next.getString("mulbasedatafield");
				
				String materialControlNO = next.getString("materialcontrolgroup")==null?"":next.getString("materialcontrolgroup");
				
				// Rows without a check bill are skipped after the key is computed, so they never
				// start or extend a group.
				if(StringUtils.isEmpty(checkBillNO)) {
					continue;
				}
				
				// A later row with a known key updates the existing summary row; lastRowMap is
				// null only if setValueToMap returned null for that key's first row.
				if(taskChickBillSet.contains(checkBillTaskNo)) {
					Map<String, Object> lastRowMap = checkBillTaskRow.get(checkBillTaskNo);
					if(lastRowMap == null) {
						continue;
					}
					String resTypeStatus = next.getString("readystatusrestype");				
					writeResStatus(lastRowMap, resType, resTypeStatus, levelMap);
					writeCheckBill(isTask, checkBillTaskNo, taskInCheckBillMap, lastRowMap, checkBillNO, "checkebillsum");					
					writeCheckBill(isTask, checkBillTaskNo, workCardMap, lastRowMap, workCardNO, "mrocardsum");
				}else{
					// The first row of a key creates the summary row. The writeCheckBill calls
					// here pass no row map, so they only seed the value sets for later rows.
					Map<String, Object> rowMap = setValueToMap(next, levelMap);
					if(rowMap!=null) {
						sumReportList.add(rowMap);
						checkBillTaskRow.put(checkBillTaskNo, rowMap);
					}
					taskChickBillSet.add(checkBillTaskNo);	
					
					writeCheckBill(isTask, checkBillTaskNo, taskInCheckBillMap, null, checkBillNO,"checkebillsum");
					writeCheckBill(isTask, checkBillTaskNo, workCardMap, null, workCardNO, "checkebillsum");
					writeCheckBill(isTask, checkBillTaskNo, proGroupMap, null, proGroupNO, "progroupsum");
					writeCheckBill(isTask, checkBillTaskNo, industryMap, null, industryNO, "mulbasedatafieldsum");
					writeCheckBill(isTask, checkBillTaskNo, industryMap, null, materialControlNO, "materialcontrolgroupsum");
				}	
			}						
			return DataSetListTransUtil.parseToReportDataSet(this, sumReportList, true);
		}finally {
			if(query !=null) {
				 query.close();
			}
		}			
	}
	
	/**
	 * Acts only in task view. It adds the value to the key's set, then, when a row map is given,
	 * writes every non-empty value of the set joined by the full-width '；' and cuts the trailing
	 * separator; {B1, B2} gives "B1；B2", in HashSet iteration order.
	 */
	private void writeCheckBill(boolean isTask, String checkBillTaskNo, Map<String, Set<String>> taskInCheckBillMap, Map<String, Object> lastRowMap, String checkBillNO, String fieldName) {
		if(isTask && taskInCheckBillMap!=null) {
			if(isTask) {
				Set<String> groupValues = taskInCheckBillMap.getOrDefault(checkBillTaskNo, new HashSet<String>(8));
				groupValues.add(checkBillNO);
				taskInCheckBillMap.put(checkBillTaskNo, groupValues);
				if(lastRowMap == null) {
					return;
				}				
				StringBuilder billNoStr = new StringBuilder();
				int i=0;
				for(String billNo:groupValues) {
					billNo = billNo == null ? "":billNo;
					
					if(StringUtils.isEmpty(billNo)) {
						continue;
					}
					billNoStr.append(billNo).append("；");
					i++;
				}		
				String resultStr = billNoStr.toString();
				if(StringUtils.isNotEmpty(resultStr) && resultStr.length() > 1) {
					resultStr = resultStr.substring(0, resultStr.length() -1) ;
				}
				lastRowMap.put(fieldName, resultStr);
			}
		}
		return;
	}
	
	/**
	 * Copies each custom sum field from the row column named by the text before its last "sum"; a
	 * field named progroupsum would read column progroup. Every custom field name must contain
	 * "sum", otherwise substring throws. The row's own resource status is then merged in.
	 */
	private Map<String, Object> setValueToMap(Row next, Map<String, Integer> levelMap) {
		if(next == null) {
			return null;
		}
		Map<String, Object> rowMap = new HashMap<String, Object>(16);
		String[] customField = ResReadySumReportField.getCustomField();

		for(int i = 0; i < customField.length; i ++) {
			String rowFiled = customField[i].substring(0, customField[i].lastIndexOf("sum"));
			Object value = next.get(rowFiled);
			rowMap.put(customField[i], value);
		}
		
		String resType = next.getString("restype");
		String resTypeStatus = next.getString("readystatusrestype");				
		writeResStatus(rowMap, resType, resTypeStatus, levelMap);
		return rowMap;
	}
	
	/**
	 * Maps resource type "0" to materialstatussum, "2" to toolstatussum, "3" to filestatussum, "4"
	 * to technicalstatussum and "5" to workcardstatussum. The stored status, empty when absent, is
	 * combined with the new one by getLevelToStatus. Type "1" and unknown types leave the row
	 * unchanged, and a null type throws NullPointerException from the string switch.
	 */
	private void writeResStatus(Map<String, Object> rowMap, String resType, String resTypeStatus, Map<String, Integer> levelMap) {
		if(rowMap == null) {
			return;
		}
		String preStatus = "";
		String levelToStatus = "";
		String fieldName= "";
		switch(resType) {
			case "0":
				preStatus = rowMap.get("materialstatussum")==null? "":String.valueOf(rowMap.get("materialstatussum"));
				levelToStatus = ResReadyBussinessUtil.getLevelToStatus(preStatus, resTypeStatus, levelMap);
				fieldName = "materialstatussum";
				break;
			case "1":
				//人力不关注任务级和单据级
				break;
			case "2":
				preStatus = rowMap.get("toolstatussum")==null? "":String.valueOf(rowMap.get("toolstatussum"));
				levelToStatus = ResReadyBussinessUtil.getLevelToStatus(preStatus, resTypeStatus, levelMap);
				fieldName = "toolstatussum";
				break;
			case "3":
				preStatus = rowMap.get("filestatussum")==null? "":String.valueOf(rowMap.get("filestatussum"));
				levelToStatus = ResReadyBussinessUtil.getLevelToStatus(preStatus, resTypeStatus, levelMap);
				fieldName = "filestatussum";
				break;
			case "4":
				preStatus = rowMap.get("technicalstatussum")==null? "":String.valueOf(rowMap.get("technicalstatussum"));
				levelToStatus = ResReadyBussinessUtil.getLevelToStatus(preStatus, resTypeStatus, levelMap);
				fieldName = "technicalstatussum";
				break;
			case "5":
				preStatus = rowMap.get("workcardstatussum")==null? "":String.valueOf(rowMap.get("workcardstatussum"));
				levelToStatus = ResReadyBussinessUtil.getLevelToStatus(preStatus, resTypeStatus, levelMap);
				fieldName = "workcardstatussum";
				break;
				
			default:
				break;
		}
		if(StringUtils.isNotEmpty(fieldName)) {
			writeResStatusInfo(rowMap, fieldName, levelToStatus);
		}
	}
	
	/**
	 * Overwrites the column with the merged status unless the merged value is "D" and the column
	 * already holds a value, in which case the earlier value stays.
	 */
	private void writeResStatusInfo(Map<String, Object> rowMap, String statusSumField, String resTypeStatus) {
		Object status = rowMap.get(statusSumField);		
		if(status != null && StringUtils.equals("D", resTypeStatus) ) {
			return;
		}		
		rowMap.put(statusSumField, resTypeStatus);		
	}
	
	/**
	 * Shows execonditionsum and majorflagsum only in dimension "0" and hides them otherwise,
	 * including when the radio value is null. super.getColumns then applies the parent's rule for
	 * the task status column.
	 */
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable{
		
		ReportQueryParam queryParam = getQueryParam();
		String dimenRadioGroup = queryParam.getFilter().getString(DIMENRADIO_GROUP);
		for(AbstractReportColumn column: columns) {
			ReportColumn reportColumn = (ReportColumn) column;
			String fieldKey = reportColumn.getFieldKey();
			if(StringUtils.equals(fieldKey, "execonditionsum") || StringUtils.equals(fieldKey, "majorflagsum")) {
				if(StringUtils.equals(dimenRadioGroup, "0")) {
					reportColumn.setHide(false);
				}else {
					reportColumn.setHide(true);
				}
			}			
		} 
		return(super.getColumns(columns));
	}
	
}
