package de.bralevel.dashface.offline;

import de.bralevel.dashface.enums.SearchFieldType;
import de.bralevel.dashface.helper.Holder;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.DataTemplateFieldModel;
import de.bralevel.dashface.models.DataTemplateModel;
import de.bralevel.dashface.models.DataTemplateSearchFilterModel;
import de.bralevel.dashface.models.DataTemplateSearchModel;
import de.bralevel.dashface.models.MetaObjectModel;
import de.bralevel.dashface.models.UserCredential;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sqlcipher.Cursor;

import org.apache.commons.lang3.StringUtils;

/**
 * Searches the offline table of a template with the keys of a search dictionary and returns one
 * page of the matching objects, paged like the online search by the template's NumResults.
 */
public class OfflineDatabaseSearchService extends OfflineDatabaseBaseService {

	/**
	 * Placeholders of a filter query that are bound as parameters: {0} is the searched value.
	 */
	private static final Pattern FILTER_PLACEHOLDERS = Pattern.compile(StringUtils.join(Arrays.asList(
			Pattern.quote("{0}"), Pattern.quote(PLACEHOLDER_USERREFERENCEID), Pattern.quote(PLACEHOLDER_GROUPREFERENCEID),
			Pattern.quote(PLACEHOLDER_CLIENTREFERENCEID), Pattern.quote(PLACEHOLDER_LATITUDE), Pattern.quote(PLACEHOLDER_LONGITUDE)), "|"));

	public OfflineDatabaseSearchService(CoreModel coreModel) {
		super(coreModel);
	}

	public List<MetaObjectModel> searchWithDict(Map<String, String> searchDict, String metaViewId, DataTemplateModel dataTemplate, int page, boolean reload, Holder<Integer> total) {
		return searchWithDict(searchDict, metaViewId, dataTemplate, page, reload, total, false);
	}

	/**
	 * Objects deleted on this client are left out. total receives the number of all matches. reload
	 * changes nothing here, the local table holds no cached pages. With ignoreLimiter every match is
	 * returned instead of one page.
	 */
	public List<MetaObjectModel> searchWithDict(Map<String, String> searchDict, String metaViewId, DataTemplateModel dataTemplate, int page, boolean reload, Holder<Integer> total, boolean ignoreLimiter) {
		List<MetaObjectModel> ret = new ArrayList<>();
		String tableName = dataTemplate.getName();
		List<String> conditions = new ArrayList<>();
		List<String> parameters = new ArrayList<>();

		conditions.add("IFNULL(isDeleted, 0) = 0");
		addSearchConditions(searchDict, metaViewId, dataTemplate, conditions, parameters);

		String whereString = StringUtils.join(conditions, " AND ");
		String[] args = parameters.toArray(new String[0]);

		total.value = Math.max(performReadIntQuery(String.format("SELECT count(*) FROM [%s] WHERE %s", tableName, whereString), args), 0);

		String databaseQuery = String.format("SELECT [%s].rowid AS dashfaceRowId, %s FROM [%s] WHERE %s ORDER BY [%s].rowid",
				tableName, getDefaultSelectString(dataTemplate), tableName, whereString, tableName);
		int pageSize = dataTemplate.getNumResults();
		if (!ignoreLimiter && pageSize > 0) {
			// Pages are 1-based, so page 3 with 20 results per page starts at row 40.
			databaseQuery += String.format(Locale.ROOT, " LIMIT %d OFFSET %d", pageSize, (Math.max(page, 1) - 1) * pageSize);
		}

		Cursor result = rawQuery(databaseQuery, args);

		if (result == null) {
			return ret;
		}

		int rowIdIndex = result.getColumnIndex("dashfaceRowId");
		while (result.moveToNext()) {
			MetaObjectModel object = loadMetaObjectModel(dataTemplate, result, true, false);
			object.setOfflineObjectId(result.getLong(rowIdIndex));
			ret.add(object);
		}

		result.close();

		return ret;
	}

	/**
	 * A filter of the view's offline search for the key comes first. Otherwise the empty key is a
	 * free text or the key of a parent or referenced object, "filter" the parent key in the foreign
	 * key, "interval" the shown range of a calendar and a field name a value of that field. Other
	 * keys, e.g. Latitude and Longitude, only fill the placeholders of filter queries.
	 */
	private void addSearchConditions(Map<String, String> searchDict, String metaViewId, DataTemplateModel dataTemplate, List<String> conditions, List<String> parameters) {
		Map<String, Object> searchFilters = new HashMap<>();
		DataTemplateSearchModel searchModel = dataTemplate.getOfflineSearchQueries() != null ? dataTemplate.getOfflineSearchQueries().get(metaViewId) : null;
		if (searchModel != null && searchModel.getSearchFilters() != null) {
			searchFilters = searchModel.getSearchFilters();
		}

		// STRING filters without {0} always apply, as in the search of SearchResult.
		for (Object filterEntry : searchFilters.values()) {
			DataTemplateSearchFilterModel filter = (DataTemplateSearchFilterModel) filterEntry;
			if (filter.getFieldType() == SearchFieldType.STRING && !filter.getOptionValue().contains("{0}")) {
				conditions.add(bindFilterQuery(filter.getOptionValue(), null, searchDict, parameters));
			}
		}

		Map<String, DataTemplateFieldModel> fields = dataTemplate.getDataTemplateFields();
		DataTemplateFieldModel foreignKeyField = dataTemplate.getForeignKeyField();

		for (Map.Entry<String, String> entry : searchDict.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();

			if (value == null) {
				continue;
			}

			if (searchFilters.containsKey(key)) {
				addFilterCondition(key, value, (DataTemplateSearchFilterModel) searchFilters.get(key), dataTemplate, searchDict, conditions, parameters);
			} else if (key.equals("")) {
				addTextCondition(value, dataTemplate, conditions, parameters);
			} else if (key.equals(FILTER_KEY)) {
				if (foreignKeyField != null && !value.isEmpty()) {
					conditions.add(String.format("[%s] = ?", foreignKeyField.getName()));
					parameters.add(value);
				}
			} else if (key.equals("interval")) {
				addIntervalCondition(dataTemplate.getAppointmentStartField(), value, conditions, parameters);
			} else if (fields.containsKey(key)) {
				DataTemplateFieldModel field = fields.get(key);
				conditions.add(String.format(field.getIsKeyField() || field.getIsForeignKey() ? "[%s] = ?" : "[%s] LIKE '%%' || ? || '%%'", key));
				parameters.add(value);
			}
		}
	}

	/**
	 * Handles the filter types like the search of SearchResult: DATETIME is an interval, KEY and
	 * APT a list of values separated by ':', BOOL applies its query for "true"; every other type
	 * applies its query with the searched value.
	 */
	private void addFilterCondition(String key, String value, DataTemplateSearchFilterModel filter, DataTemplateModel dataTemplate, Map<String, String> searchDict, List<String> conditions, List<String> parameters) {
		switch (filter.getFieldType()) {
			case DATETIME:
				DataTemplateFieldModel field = key.equals("interval") ? dataTemplate.getAppointmentStartField() : dataTemplate.getDataTemplateFields().get(key);
				addIntervalCondition(field, value, conditions, parameters);
				break;
			case KEY:
			case APT:
				if (dataTemplate.getDataTemplateFields().containsKey(key)) {
					String[] values = value.split(":");
					conditions.add(String.format("[%s] IN (%s)", key, StringUtils.repeat("?", ", ", values.length)));
					parameters.addAll(Arrays.asList(values));
				}
				break;
			case BOOL:
				if (value.equalsIgnoreCase("true")) {
					conditions.add(bindFilterQuery(filter.getOptionValue(), null, searchDict, parameters));
				}
				break;
			default:
				conditions.add(bindFilterQuery(filter.getOptionValue(), value, searchDict, parameters));
				break;
		}
	}

	/**
	 * A non-empty value matches the key or foreign key exactly or a search field as a part. Without
	 * flagged search fields the text fields are searched.
	 */
	private void addTextCondition(String value, DataTemplateModel dataTemplate, List<String> conditions, List<String> parameters) {
		if (value.isEmpty()) {
			return;
		}

		List<String> alternatives = new ArrayList<>();
		List<String> searchFields = new ArrayList<>();
		List<String> textFields = new ArrayList<>();

		alternatives.add(String.format("[%s] = ?", dataTemplate.getKeyField().getName()));
		parameters.add(value);

		if (dataTemplate.getForeignKeyField() != null) {
			alternatives.add(String.format("[%s] = ?", dataTemplate.getForeignKeyField().getName()));
			parameters.add(value);
		}

		for (DataTemplateFieldModel field : dataTemplate.getDataTemplateFields().values()) {
			if (field.getIsSearchField()) {
				searchFields.add(field.getName());
			}

			switch (field.getFieldType()) {
				case STRING:
				case TELEPHONE:
				case MAIL:
				case URL:
					textFields.add(field.getName());
					break;
				default:
					break;
			}
		}

		for (String fieldName : searchFields.isEmpty() ? textFields : searchFields) {
			alternatives.add(String.format("[%s] LIKE '%%' || ? || '%%'", fieldName));
			parameters.add(value);
		}

		conditions.add("(" + StringUtils.join(alternatives, " OR ") + ")");
	}

	/**
	 * value is "from:to" in seconds since the epoch, a bound of 0 is open. The calendar sends its
	 * local wall time as UTC, which matches the stored "yyyy-MM-dd HH:mm:ss" values.
	 */
	private void addIntervalCondition(DataTemplateFieldModel field, String value, List<String> conditions, List<String> parameters) {
		if (field == null) {
			return;
		}

		String[] bounds = value.split(":");
		String[] operators = {">=", "<="};

		for (int i = 0; i < bounds.length && i < operators.length; i++) {
			if (StringUtils.isNumeric(bounds[i]) && Long.parseLong(bounds[i]) > 0) {
				conditions.add(String.format("datetime([%s]) %s datetime(CAST(? AS INTEGER), 'unixepoch')", field.getName(), operators[i]));
				parameters.add(bounds[i]);
			}
		}
	}

	/**
	 * Turns a filter query of the template into a condition whose values are parameters. A
	 * placeholder inside a quoted literal is joined into that literal; a missing value becomes
	 * NULL.
	 */
	private String bindFilterQuery(String filterQuery, String value, Map<String, String> searchDict, List<String> parameters) {
		UserCredential credential = mCoreModel.getCredentials();
		Map<String, String> values = new HashMap<>();
		values.put("{0}", value);
		values.put(PLACEHOLDER_USERREFERENCEID, credential.getUserReferenceId());
		values.put(PLACEHOLDER_GROUPREFERENCEID, credential.getGroupReferenceId());
		values.put(PLACEHOLDER_CLIENTREFERENCEID, credential.getClientReferenceId());
		values.put(PLACEHOLDER_LATITUDE, searchDict.get("Latitude"));
		values.put(PLACEHOLDER_LONGITUDE, searchDict.get("Longitude"));

		StringBuilder condition = new StringBuilder();
		Matcher matcher = FILTER_PLACEHOLDERS.matcher(filterQuery);
		int position = 0;

		while (matcher.find()) {
			condition.append(filterQuery, position, matcher.start());

			String parameter = values.get(matcher.group());
			boolean inLiteral = StringUtils.countMatches(filterQuery.substring(0, matcher.start()), "'") % 2 == 1;

			if (parameter == null) {
				condition.append(inLiteral ? "' || NULL || '" : "NULL");
			} else {
				condition.append(inLiteral ? "' || ? || '" : "?");
				parameters.add(parameter);
			}

			position = matcher.end();
		}

		condition.append(filterQuery.substring(position));

		return "(" + condition + ")";
	}
}
