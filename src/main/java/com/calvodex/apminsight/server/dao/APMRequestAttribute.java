/*
 * Describes one request attribute: its name, data type, ES field, criteria JSON text, condition
 * and up to ten data sources. It converts the attribute to and from JSON. addDataSource and
 * updateDataSource keep three derived lists (application ids, monitor group ids, instance types)
 * in step with the sources. setSources replaces the list without touching them. toJSON and
 * fromJSON use the same keys. toJSONForExporter, buildCriteriaBasedConfig and
 * getAllRequestAttributesAsJSON produce a separate exporter format keyed by the ES field.
 */
package com.calvodex.apminsight.server.dao;

import com.calvodex.apminsight.framework.request.attribute.RequestAttributesConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class APMRequestAttribute extends RequestAttributesConstants implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * addDataSource checks the size before adding, so the eleventh source is rejected.
	 */
	public static final int MAX_SOURCE_PER_ATTRIBUTE = 10;
	private Long requestAttributeId;
	private Long userId;
	private String attributeName;
	private String condition;
	private String criteria;
	private boolean isSensitive;
	private FieldType dataType;
	/**
	 * These three lists are rebuilt only by addDataSource and updateDataSource, and duplicates are
	 * kept. An id shared by two sources appears twice, so removing one of those sources leaves the
	 * other's entry in place.
	 */
	private List<Long> groupIds = new ArrayList<>();
	private List<Long> appIds = new ArrayList<>();
	private List<InstanceType> iTypes = new ArrayList<>();
	
	public APMRequestAttribute(String attributeName, int dataType, Long userId) {
		super();
		this.attributeName = attributeName;
		this.setDataType(dataType);
		this.userId = userId;
	}

	public APMRequestAttribute(String attributeName, String dataType, Long userId) {
		super();
		this.attributeName = attributeName;
		this.setDataType(dataType);
		this.userId = userId;
	}

	private MATCHING_INDEX valueIndex;
	private String esField;
	
	/**
	 * Initialised at declaration, so the no-argument constructor also starts with an empty,
	 * modifiable list.
	 */
	private List<APMRequestAttributeSource> sources = new ArrayList<>();

	public APMRequestAttribute() {
	}
	
	public APMRequestAttribute(Long userId, String attributeName) {
		this.userId = userId;
		this.attributeName = attributeName;
		this.sources = new ArrayList<>();
	}	

	public APMRequestAttribute(Long requestAttributeId, Long userId, String attributeName, FieldType dataType, MATCHING_INDEX valueIndex, String esField, String criteria, String condition) {
		this.requestAttributeId = requestAttributeId;
		this.userId = userId;
		this.attributeName = attributeName;
		this.dataType = dataType;
		this.valueIndex = valueIndex;
		this.esField = esField;
		this.sources = new ArrayList<>();
		this.criteria = criteria;
		this.condition = condition;
	}

	public Long getRequestAttributeId() {
		return requestAttributeId;
	}

	public void setRequestAttributeId(Long requestAttributeId) {
		this.requestAttributeId = requestAttributeId;
	}

	public Long getUserId() {
		return userId;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public void setCriteria(String criteria) {
		this.criteria = criteria;
	}

	public String getCriteria() {
		return criteria;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public boolean getIsSensitive() {
		return isSensitive;
	}

	public void setIsSensitive(boolean isSensitive) {
		this.isSensitive = isSensitive;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	public FieldType getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = FieldType.getField(dataType);
	}

	public void setDataType(String dataType) {
		this.dataType = FieldType.getField(dataType);
	}

	public MATCHING_INDEX getValueIndex() {
		return valueIndex;
	}

	public void setValueIndex(int valueIndex) {
		this.valueIndex = MATCHING_INDEX.fromValue(valueIndex);
	}

	public void setValueIndex(String valueIndex) {
		this.valueIndex = MATCHING_INDEX.fromValue(valueIndex);
	}

	public String getEsField() {
		return esField;
	}

	public void setEsField(String esField) {
		this.esField = esField;
	}

	public boolean isValid() {
		// Requires a user id and a name with at least one non-whitespace character; a name of "  "
		// is invalid. The data type and the sources are not checked.
		return userId != null && attributeName != null && !attributeName.trim().isEmpty();
	}

	public APMRequestAttribute copy() {
		// The copy carries only the constructor fields. isSensitive comes back false, and sources
		// and the derived id and type lists start empty.
		return new APMRequestAttribute(this.requestAttributeId, this.userId, this.attributeName, this.dataType, this.valueIndex, this.esField, this.criteria, this.condition);
	}

	public List<APMRequestAttributeSource> getSources() {
		return sources;
	}

	public void setSources(List<APMRequestAttributeSource> sources) {
		// The list is used as given. The derived lists are not recomputed, and the ten-source cap
		// is only checked on later addDataSource calls.
		this.sources = sources;
	}

	public void addDataSource(APMRequestAttributeSource source) {
		if (this.sources.size() < MAX_SOURCE_PER_ATTRIBUTE) {
			// The type is resolved before any list changes, so a failure in valueOf leaves all
			// four lists untouched.
			InstanceType iType = source.getApplicationType() != null ? InstanceType.valueOf(source.getApplicationType()) : null;
			if(source.getApplicationId() != null)
				this.appIds.addAll(Arrays.asList(source.getApplicationId()));
			if(source.getMonitorGroup() != null)
				this.groupIds.addAll(Arrays.asList(source.getMonitorGroup()));
			if(iType != null)
				this.iTypes.add(iType);
			this.sources.add(source);
		} else {
			throw new IllegalStateException("Cannot add more than " + MAX_SOURCE_PER_ATTRIBUTE +" sources to an attribute.");
		}
	}

	public JSONObject toJSON() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("id", this.requestAttributeId);
		jsonObject.put("name", this.attributeName);
		jsonObject.put("data_type", this.dataType.getId());
		jsonObject.put("es_field",this.esField);
		jsonObject.put("criteria", this.criteria);
		jsonObject.put("condition", this.condition);
		// The key spelling "is_sensitve" is shared by fromJSON and getAttributeForFilter. Changing
		// it in one place stops the others from matching.
		jsonObject.put("is_sensitve", this.isSensitive);
		JSONArray sourcesArr = new JSONArray();
		for (APMRequestAttributeSource source : this.sources)
			sourcesArr.add(source.toJSON());
		jsonObject.put("data_sources", sourcesArr);
		return jsonObject;
	}

	/**
	 * The exporter names the attribute by esField rather than attributeName. It writes the type as
	 * the FieldType constant's name in lower case, and writes criteria as the raw stored string.
	 */
	public JSONObject toJSONForExporter(){
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("name", this.esField);
		jsonObject.put("type", this.dataType.name().toLowerCase());
		jsonObject.put("criteria_pattern", getCriteria());

		JSONArray sourcesArr = new JSONArray();
		for (APMRequestAttributeSource source : this.sources)
			sourcesArr.add(source.toJSONForExporter());
		jsonObject.put("sources", sourcesArr);
		return jsonObject;
	}

	/**
	 * Each attribute's criteria string must parse to a JSON array of objects. All criteria are
	 * flattened, in attribute order, into one shared "criteria" array. For example, attributes
	 * holding 2 and 1 criteria produce 3 entries next to 2 request_attributes.
	 */
	public static JSONObject buildCriteriaBasedConfig(List<APMRequestAttribute> attributes){
		JSONObject reqAttrsConfigJSON = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		JSONArray requestAttrsArray = new JSONArray();
		int criteriaId = 1;
		for(APMRequestAttribute requestAttribute : attributes){
			JSONArray crit =  (JSONArray) JSONValue.parse(requestAttribute.getCriteria());
			for(Object criteria : crit){
				JSONObject criteriaJSONObj = (JSONObject) criteria ;
				jsonArray.add(criteriaJSONObj);
			}
			requestAttrsArray.add(requestAttribute.toJSONForExporter());
		}
		reqAttrsConfigJSON.put("criteria",jsonArray);
		reqAttrsConfigJSON.put("request_attributes",requestAttrsArray);
		return reqAttrsConfigJSON;
	}

	/**
	 * Numbers are cast to Long, which is how json-simple parses integers. is_sensitve and
	 * data_sources must be present, because a null Boolean fails on unboxing and a null array
	 * fails in the loop. valueIndex is not read.
	 */
	public static APMRequestAttribute fromJSON(String json) {
		JSONObject obj = (JSONObject) JSONValue.parse(json);
		APMRequestAttribute attributes = new APMRequestAttribute();
		attributes.setRequestAttributeId((Long) obj.get("id"));
		attributes.setAttributeName((String) obj.get("name"));
		attributes.setDataType(((Long) obj.get("data_type")).intValue());
		attributes.setEsField((String) obj.get("es_field"));
		attributes.setCriteria((String) obj.get("criteria"));
		attributes.setCondition((String) obj.get("condition"));
		attributes.setIsSensitive((Boolean) obj.get("is_sensitve"));
		JSONArray sources_arr = (JSONArray) obj.get("data_sources");
		for (Object obj_ : sources_arr) {
			JSONObject source = (JSONObject) obj_;
			APMRequestAttributeSource requestAttributeSource = APMRequestAttributeSource.fromJSON(source);
			// Going through addDataSource rebuilds the derived lists and enforces the ten-source
			// cap, throwing IllegalStateException past it.
			attributes.addDataSource(requestAttributeSource);
		}
		return attributes;
	}

	/**
	 * Only the exporter form of each attribute is included; criteria are not flattened here,
	 * unlike buildCriteriaBasedConfig.
	 */
	public static JSONArray getAllRequestAttributesAsJSON(List<APMRequestAttribute> requestAttributes) {
		JSONArray jsonArray = new JSONArray();
		for(APMRequestAttribute attribute:requestAttributes){
			jsonArray.add(attribute.toJSONForExporter());
		}
		return jsonArray;
	}

	public List<Long> getGroupIds() {
		return groupIds;
	}

	public List<Long> getAppIds() {
		return appIds;
	}

	public List<InstanceType> getiTypes() {
		return iTypes;
	}

	/**
	 * For filters, esField serves as the id, and the attribute name is used for both name and
	 * filterKey.
	 */
	public JSONObject getAttributeForFilter(){
		JSONObject attributeObj1=new JSONObject();
		attributeObj1.put("id", getEsField());
		attributeObj1.put("name",getAttributeName());
		attributeObj1.put("filterKey", getAttributeName());
		attributeObj1.put("is_sensitve", getIsSensitive());
		return attributeObj1;

	}
	/**
	 * Sources are matched by sourceId. When no source matches, it returns false and nothing
	 * changes. The ten-source cap is not checked, because the list size stays the same.
	 */
	public boolean updateDataSource(Long oldSouceId, APMRequestAttributeSource newSource) {
        for (int i = 0; i < sources.size(); i++) {
            APMRequestAttributeSource source = sources.get(i);
            if (source.getSourceId().equals(oldSouceId)) {
                // Replace the old source with the new one
				InstanceType newIType = newSource.getApplicationType() != null ? InstanceType.valueOf(newSource.getApplicationType()) : null;
				// Because id is a Long object, remove binds to remove(Object), not remove(int
				// index), and each call drops one occurrence. For example, appIds [5, 5, 7] with
				// an old source holding [5] becomes [5, 7] before the new ids are added.
				if(source.getApplicationId() != null)
					for (Long id : Arrays.asList(source.getApplicationId()))
						this.appIds.remove(id);
				if(source.getMonitorGroup() != null)
					for (Long id : Arrays.asList(source.getMonitorGroup()))
						this.groupIds.remove(id);
				if(source.getApplicationType() != null)
					this.iTypes.remove(InstanceType.valueOf(source.getApplicationType()));
                sources.set(i, newSource);
				if(newSource.getApplicationId() != null)
					this.appIds.addAll(Arrays.asList(newSource.getApplicationId()));
				if(newSource.getMonitorGroup() != null)
					this.groupIds.addAll(Arrays.asList(newSource.getMonitorGroup()));
				if(newIType != null)
					this.iTypes.add(newIType);
                return true; // Successfully updated
            }
        }
        return false; // OldSource not found
    }
}
