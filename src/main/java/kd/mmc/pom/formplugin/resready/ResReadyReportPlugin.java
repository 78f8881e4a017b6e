/*
 * Turns the report's filter panel into a list of QFilter conditions on the resource-ready detail
 * data. It hands them to ResReadySearchBussiness.getReportData together with the current org id,
 * the business angle and the view dimension. When clickFlag is Boolean true, several conditions
 * read from alternative click filter items instead of the regular panel fields: project, check
 * bill, resource type, resource status and task. Multi-select base data becomes lists of primary
 * keys, names or numbers, and text filters are split on separators into value lists. getColumns
 * reads the same view dimension to hide or show the task status column.
 */
package kd.mmc.pom.formplugin.resready;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.mmc.pom.business.resready.ResReadySearchBussiness;
import kd.mmc.pom.common.resready.util.DataSetListTransUtil;

/**
 * 资源就绪明细表查询
 *
 */
public class ResReadyReportPlugin extends AbstractReportListDataPlugin{

	
	/**
	 * Keys of the filter items read from the report query's FilterInfo by query or getColumns.
	 */
	private static final String PROJECT_FILTERS = "projectfilter";
	private static final String MROORDER_FILTERS = "mroorderfilters";
	private static final String MROORDER_FILTERIDS = "mroorderfilterids";
	private static final String PROJECTTASK_FILTER = "projecttaskfilter";
	private static final String PROGROUP_FILTER = "progroupfilter";
	private static final String PROFESSIONA_FILTER = "professionafilter";
	private static final String RESTYPE_FILTER = "restypefilter";
	private static final String STATUS_MROORDER_FILTER = "statusmroorderfilter";
	private static final String STATUS_PROTASK_FILTER = "statusprotaskfilter";
	
	private static final String BUSINESSANGLE_FILTER = "businessanglefilter";
	private static final String DIMENRADIO_GROUP = "dimenradiogroup";
	
	public static final String AREA_FILTERS = "areafilters";
	public static final String FUNC_LOCATION_FILTERS = "funclocationfilters";
	public static final String ATACHAPTER_NO_FILTERS = "atachapternofilters";
	public static final String REMARK_FILTERS = "remarkfilters";
	/**
	 * Keys naming a click item are read by query only when clickFlag is Boolean true, and then
	 * replace the value of their regular counterpart.
	 */
	private static final String MROORDER_CLIC_FILTERS = "checkbilldoubleclick";
	
	private static final String MAJORSIGN_FILTER = "majorsignfilter";
	private static final String PROJECT_CLICK_FILTERS = "checkbillprojectclick";
	
	private static final String TASK_CLIC_FILTERS = "checktaskdoubleclick";
	
	private static final String RESTYPE_STATUTS_CLICK_FILTERS = "checkbillrestystatuspeclick";
	private static final String RESTYPE_CLICK_FILTERS = "checkbillrestypeclick";
	
	/**
	 * Each filter is added only when it yields a non-empty value list, so an unset panel field
	 * places no restriction. The project filter is the exception: it must select at least one
	 * project or the report comes back empty.
	 */
	@Override
	public DataSet query(ReportQueryParam param, Object clickFlag) throws Throwable{
		List<QFilter> qFilterList = new ArrayList<QFilter>(8);
		FilterInfo filterInfo = param.getFilter();
		
		DynamicObjectCollection projectFilterDOC;
		// The click value replaces the panel selection only if the item exists and is non-null and
		// clickFlag is Boolean true; a null or non-Boolean clickFlag falls back to the regular
		// field.
		if(filterInfo.containProp(PROJECT_CLICK_FILTERS) && filterInfo.getFilterItem(PROJECT_CLICK_FILTERS) != null && clickFlag instanceof Boolean && (boolean) clickFlag ) {
			projectFilterDOC = filterInfo.getDynamicObjectCollection(PROJECT_CLICK_FILTERS);
		}else {
			projectFilterDOC = filterInfo.getDynamicObjectCollection(PROJECT_FILTERS);
		}
		
		// With no project chosen no search runs, and an empty report DataSet from
		// DataSetListTransUtil is returned instead.
		if(projectFilterDOC == null || projectFilterDOC.isEmpty()) {
			return DataSetListTransUtil.parseToReportDataSet(this, null);
		}
		
		// Selected projects become their Long primary keys; an entry whose key is not a Long
		// contributes 0.
		List<Long> projectPKList = getDynamicObjectConlectionPK(projectFilterDOC);
		if(projectPKList != null && !projectPKList.isEmpty()) {
			qFilterList.add(new QFilter("projectnumber", "in", projectPKList ));
		}	
		
		String moorderFilterIDs;
		if(filterInfo.containProp(MROORDER_CLIC_FILTERS) && filterInfo.getFilterItem(MROORDER_CLIC_FILTERS) != null && clickFlag instanceof Boolean && (boolean) clickFlag ) {
			moorderFilterIDs = filterInfo.getString(MROORDER_CLIC_FILTERS);
		}else {
			moorderFilterIDs = filterInfo.getString(MROORDER_FILTERS);
		}
		
		// Check bill numbers arrive as one string. With isResType false only ';' or the full-width
		// '；' separate them, so a comma stays part of a value.
		List<String> moorderList = getStringToList(moorderFilterIDs, false);
		if(moorderList != null && !moorderList.isEmpty()) {
			qFilterList.add(new QFilter("checkebill", "in", moorderList));	
		}
		
		DynamicObjectCollection progroupFilterDOC = filterInfo.getDynamicObjectCollection(PROGROUP_FILTER);
		// Group numbers are joined with the full-width separator and split back by
		// getStringToList, which also drops empty pieces; numbers G1 and G2 give "G1；G2" and then
		// [G1, G2].
		String progroupNumber = getDynamicObjectConlectionNumber(progroupFilterDOC, "number");
		List<String> proGroupNumbers = getStringToList(progroupNumber, false);
		if(!StringUtils.isEmpty(progroupNumber)) {
			qFilterList.add(new QFilter("progroup", "in", proGroupNumbers));
		}
		
		DynamicObjectCollection professionaFilterDOC = filterInfo.getDynamicObjectCollection(PROFESSIONA_FILTER);
		List<Long> professionaPKList = getDynamicObjectConlectionPK(professionaFilterDOC);
		if(professionaPKList != null && !professionaPKList.isEmpty()) {
			qFilterList.add(new QFilter("materialcontrolgroup", "in", professionaPKList));
		}
		
		DynamicObjectCollection areaFilterDOC = filterInfo.getDynamicObjectCollection(AREA_FILTERS);
		List<Long> areaPKList =  getDynamicObjectConlectionPK(areaFilterDOC);
		if(areaPKList != null && !areaPKList.isEmpty()) {
			qFilterList.add(new QFilter("area", "in", areaPKList));
		}
		
		DynamicObjectCollection funcLoactionFilterDOC = filterInfo.getDynamicObjectCollection(FUNC_LOCATION_FILTERS);
		List<Long> funcLoactionPKList =  getDynamicObjectConlectionPK(funcLoactionFilterDOC);
		if(funcLoactionPKList != null && !funcLoactionPKList.isEmpty()) {
			qFilterList.add(new QFilter("functionlocation", "in", funcLoactionPKList));
		}
		
		DynamicObjectCollection atachapterFilterDOC = filterInfo.getDynamicObjectCollection(ATACHAPTER_NO_FILTERS);
		List<Long> atachapterPKList =  getDynamicObjectConlectionPK(atachapterFilterDOC);
		if(atachapterPKList != null && !atachapterPKList.isEmpty()) {
			qFilterList.add(new QFilter("atachapterno", "in", atachapterPKList));
		}
		
		String aremark = filterInfo.getString(REMARK_FILTERS);
		// A blank remark sets no filter; the trimmed text goes into the like pattern.
		aremark = aremark == null ? "" : aremark.trim();
		if(StringUtils.isNotEmpty(aremark)) {			
			qFilterList.add(new QFilter("remark", "like", "%"+aremark+"%"));
		}
		
		// majorflag is compared with the whole stored string, which is not split.
		String majorSignFilter = filterInfo.getString(MAJORSIGN_FILTER);
		if(StringUtils.isNotEmpty(majorSignFilter)) {
			qFilterList.add(new QFilter("majorflag", "=", majorSignFilter));
		}
		
		String resTypeFilter;
		if(filterInfo.containProp(RESTYPE_CLICK_FILTERS) && filterInfo.getFilterItem(RESTYPE_CLICK_FILTERS) != null && clickFlag instanceof Boolean && (boolean) clickFlag) {
			
			resTypeFilter = filterInfo.getString(RESTYPE_CLICK_FILTERS);
		}else {
			resTypeFilter = filterInfo.getString(RESTYPE_FILTER);
		}
		
		// Resource types may also be comma separated here (isResType true): "0,2" gives [0, 2],
		// while "0;2" still splits on ';' first.
		List<String> resTypeList = getStringToList(resTypeFilter, true);
		if(resTypeList != null && !resTypeList.isEmpty()) {
			qFilterList.add(new QFilter("restype", "in", resTypeList));
		}
		
		// The resource status condition exists only for click queries. If the item's text is null
		// or splits into nothing, no condition is added.
		if(filterInfo.containProp(RESTYPE_STATUTS_CLICK_FILTERS) && clickFlag instanceof Boolean && (boolean) clickFlag) {
			String resStatusFilter = filterInfo.getString(RESTYPE_STATUTS_CLICK_FILTERS);
			List<String> statusResList = getStringToList(resStatusFilter, true);
			if(statusResList != null && !statusResList.isEmpty()) {
				qFilterList.add(new QFilter("readystatusmaterial", "in", statusResList));
			}
		}
		
		
		// These two values are not turned into QFilters; they go straight to getReportData, and
		// viewDimen also gates the task status condition below.
		String businessAngleFilter = filterInfo.getString(BUSINESSANGLE_FILTER);
		String viewDimen = filterInfo.getString(DIMENRADIO_GROUP);;
		
		DynamicObjectCollection projectTaskFilterDOC = filterInfo.getDynamicObjectCollection(PROJECTTASK_FILTER);
		List<String> projectTaskPKList;
		// A click query may carry task names as a List in the click item; otherwise the names of
		// the selected project tasks are used. The cast is unchecked, so the list's elements are
		// taken as strings.
		if(filterInfo.getFilterItem(TASK_CLIC_FILTERS) != null && filterInfo.getValue(TASK_CLIC_FILTERS) instanceof List && clickFlag instanceof Boolean && (boolean) clickFlag ) {
			projectTaskPKList = (List<String>) filterInfo.getValue(TASK_CLIC_FILTERS);
		}else {
			projectTaskPKList = getDynamicObjectConlectionStr(projectTaskFilterDOC, "name");
		}
		
		if(projectTaskPKList != null && !projectTaskPKList.isEmpty()) {
			qFilterList.add(new QFilter("projecttask", "in", projectTaskPKList));
		}
		
		String statusMroorderFilter = filterInfo.getString(STATUS_MROORDER_FILTER);
		List<String> statusMroorderList = getStringToList(statusMroorderFilter, true);
		if(statusMroorderList != null && !statusMroorderList.isEmpty()) {
			qFilterList.add(new QFilter("readystatusmroorder", "in", statusMroorderList));
		}
		
		String statusProtaskFilter = filterInfo.getString(STATUS_PROTASK_FILTER);
		List<String> statusProtaskList = getStringToList(statusProtaskFilter, true);
		// Task status filtering applies only in view dimension "1"; in any other dimension the
		// selection is ignored.
		if(statusProtaskList != null && !statusProtaskList.isEmpty() && StringUtils.equals(viewDimen, "1")) {
			qFilterList.add(new QFilter("readystatusprotask", "in", statusProtaskList));
		}
		
		// The search is scoped to the org of the current request context. A null result is
		// replaced by an empty report DataSet.
		long orgId = RequestContext.get().getOrgId();
		ResReadySearchBussiness resReadySearch = new ResReadySearchBussiness();
		QFilter[] qFilters = qFilterList.toArray(new QFilter[qFilterList.size()]);		
		DataSet reportData = resReadySearch.getReportData(orgId, qFilters, businessAngleFilter, viewDimen);
		
		if(reportData == null) {
			 reportData = DataSetListTransUtil.parseToReportDataSet(this, null);
		}
		
		return reportData;
	}
	
	/**
	 * Sets the hidden state of the readystatusprotask column from the dimension radio group before
	 * delegating: hidden for "0", shown for any other value including null. Each column is cast to
	 * ReportColumn, so another column subtype would throw ClassCastException.
	 */
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable{
		
		ReportQueryParam queryParam = getQueryParam();
		String dimenRadioGroup = queryParam.getFilter().getString(DIMENRADIO_GROUP);
		for(AbstractReportColumn column: columns) {
			ReportColumn reportColumn = (ReportColumn) column;
			String fieldKey = reportColumn.getFieldKey();
			if(StringUtils.equals(fieldKey, "readystatusprotask")) {
				if(StringUtils.equals(dimenRadioGroup, "0")) {
					reportColumn.setHide(true);
				}else {
					reportColumn.setHide(false);
				}
			}			
		} 
		return(super.getColumns(columns));
	}
	
	/**
	 * Splits on one separator chosen by priority: ';' if present, else ',' when isResType is true
	 * and the text contains one, else the full-width '；'. Empty pieces are dropped, so "A;;B"
	 * gives [A, B], and null input returns null, which callers check for. Only the chosen
	 * separator splits, so "A;B,C" gives [A, "B,C"].
	 */
	private List<String> getStringToList(String moorderFilterIDs, boolean isResType) {
		List<String> resultStrList = new ArrayList<String>(2);

		if (moorderFilterIDs == null) {
			return null;
		}

		String splitStr;
		if (moorderFilterIDs.contains(";")) {
			splitStr = ";";
		} else if (moorderFilterIDs.contains(",") && isResType) {
			splitStr = ",";
		} else {
			splitStr = "；";
		}
		
		String[] splits = moorderFilterIDs.split(splitStr);

		if (splits != null) {
			for (int i = 0; i < splits.length; i++) {				
				if (StringUtils.isNotEmpty(splits[i])) {
					resultStrList.add(splits[i]);
				}
			}
		}
		return resultStrList;
	}
	
	/**
	 * Concatenates the non-empty values of the given field and places the full-width '；' after
	 * every entry except the one at the last index. A null collection gives an empty string, and
	 * null entries are left out.
	 */
	private String getDynamicObjectConlectionNumber(DynamicObjectCollection filterDOC, String field) {
		StringBuilder strBuilder = new StringBuilder();
		if(filterDOC != null) {
			for(int i = 0; i < filterDOC.size(); i++) {
				DynamicObject filterDO = filterDOC.get(i);
				if(filterDO != null) {
					String number = filterDO.getString(field);
					if(!StringUtils.isEmpty(number)) {
						strBuilder.append(number);
						if(filterDOC.size() > 1 && i < filterDOC.size() -1) {
							strBuilder.append("；");
						}
					}
				}
			}
		}
		return strBuilder.toString();
	};
	
	/**
	 * Produces one Long per entry, in order. Null entries and non-Long keys become 0 rather than
	 * being skipped, so the list length equals the collection size.
	 */
	private List<Long> getDynamicObjectConlectionPK(DynamicObjectCollection  filterDOC){
		List<Long> pkList = new ArrayList<Long>(2);
		if(filterDOC != null) {
			 for(DynamicObject filterDO: filterDOC) {
				 pkList.add(getDynamicObjectPK(filterDO));
			 }
		}
		return pkList;
	}
	
	/**
	 * Skips null entries but keeps the field value even when that value is null.
	 */
	private List<String> getDynamicObjectConlectionStr(DynamicObjectCollection  filterDOC, String field){
		List<String> fieldList = new ArrayList<String>(2);
		if(filterDOC != null) {
			 for(DynamicObject filterDO: filterDOC) {
				 if(filterDO != null) {
					 fieldList.add(filterDO.getString(field));
				 }
			 }
		}
		return fieldList;
	}
	
	private List<Long> getStringsToLong(String moorderFilterIDs){
		List<Long> list = new ArrayList<Long>(2);
		if(moorderFilterIDs != null) {
			String[] split = moorderFilterIDs.split(";");
			String pattern = "^[0-9]*$"; 
			for(int i = 0; i < split.length; i++) {
				if(Pattern.matches(pattern, split[i]) && !StringUtils.isEmpty(split[i])) {
					list.add(Long.parseLong(split[i]));
				}
			}
		}
		return list;
	}
	
	/**
	 * Falls back to 0 when the object is null or its primary key is not a Long, such as a String
	 * key.
	 */
	private Long getDynamicObjectPK(DynamicObject filterDO) {
		Long filterDOPK = 0L;
		if(filterDO != null) {
			Object pkValue = filterDO.getPkValue();
			if(pkValue instanceof Long) {
				filterDOPK = (Long) pkValue;
			}
		}
		return filterDOPK;	
	}
}
