package com.ibm.team.integration.reporting.model.querybuilder;

/**
 * Most members are public static but not final, so any code can reassign them at run time, and
 * every later reader sees the new value. Several names share a value: label and filterLabel are
 * both "label", required and filterRequired are both "required", asc and sortTypeAscend are both
 * "asc", and desc and sortTypeDescend are both "desc". Changing one member of a pair leaves the
 * other as it was. Jackson member lookups are case-sensitive, so queryBuilder must keep its exact
 * "QueryBuilder" spelling to match the JSON.
 */
public class QueryBuilderConstants {

	/**
	 * Constant <code>queryGenFlags="queryGenFlags"</code>
	 */
	public static String queryGenFlags = "queryGenFlags";

	/**
	 * Constant <code>manualEdit="manualEdit"</code>
	 */
	public static String manualEdit = "manualEdit";

	/**
	 * Constant <code>reportVersion="reportVersion"</code>
	 */
	public static String reportVersion = "reportVersion";

	/**
	 * Constant <code>showAllProjects="showAllProjects"</code>
	 */
	public static String showAllProjects = "showAllProjects";

	/**
	 * Constant <code>topPathGroup="topPathGroup"</code>
	 */
	public static String topPathGroup = "topPathGroup";

	/**
	 * Constant <code>group="group"</code>
	 */
	public static String group = "group";

	/**
	 * Constant <code>operation="operation"</code>
	 */
	public static String operation = "operation";

	/**
	 * Constant <code>pathsAndGroups="pathsAndGroups"</code>
	 */
	public static String pathsAndGroups = "pathsAndGroups";

	/**
	 * Constant <code>path="path"</code>
	 */
	public static String path = "path";

	/**
	 * Constant <code>conditions="conditions"</code>
	 */
	public static String conditions = "conditions";

	/**
	 * Constant <code>condition="condition"</code>
	 */
	public static String condition = "condition";

	/**
	 * Constant <code>name="name"</code>
	 */
	public static String name = "name";

	/**
	 * Constant <code>domain="domain"</code>
	 */
	public static String domain = "domain";

	/**
	 * Constant <code>id="id"</code>
	 */
	public static String id = "id";

	/**
	 * Constant <code>target="target"</code>
	 */
	public static String target = "target";

	/**
	 * Constant <code>domainLabel="domainLabel"</code>
	 */
	public static String domainLabel = "domainLabel";

	/**
	 * Constant <code>targetLabel="targetLabel"</code>
	 */
	public static String targetLabel = "targetLabel";

	/**
	 * Constant <code>notExists="notExists"</code>
	 */
	public static String notExists = "notExists";

	/**
	 * Constant <code>innerJoin="innerJoin"</code>
	 */
	public static String innerJoin = "innerJoin";

	/**
	 * Constant <code>optional="optional"</code>
	 */
	public static String optional = "optional";

	/**
	 * Constant <code>required="required"</code>
	 */
	public static String required = "required";

	/**
	 * Constant <code>leftJoin="leftJoin"</code>
	 */
	public static String leftJoin = "leftJoin";

	/**
	 * Constant <code>rightJoin="rightJoin"</code>
	 */
	public static String rightJoin = "rightJoin";

	/**
	 * Constant <code>fullJoin="fullJoin"</code>
	 */
	public static String fullJoin = "fullJoin";

	/**
	 * Constant <code>leftJoinSql="LEFT OUTER JOIN"</code>
	 */
	public static String leftJoinSql = "LEFT OUTER JOIN";

	/**
	 * Constant <code>rightJoinSql="RIGHT OUTER JOIN"</code>
	 */
	public static String rightJoinSql = "RIGHT OUTER JOIN";

	/**
	 * Constant <code>fullJoinSql="FULL OUTER JOIN"</code>
	 */
	public static String fullJoinSql = "FULL OUTER JOIN";

	/**
	 * Constant <code>innerJoinSql="INNER JOIN"</code>
	 */
	public static String innerJoinSql = "INNER JOIN";

	/**
	 * Constant <code>resultColumns="resultColumns"</code>
	 */
	public static String resultColumns = "resultColumns";

	/**
	 * Constant <code>nameColumn="NAME"</code>
	 */
	public static String nameColumn ="NAME";

	/**
	 * Constant <code>urlColumn="URL"</code>
	 */
	public static String urlColumn ="URL";

	/**
	 * Constant <code>referenceIDColumn="REFERENCE_ID"</code>
	 */
	public static String referenceIDColumn = "REFERENCE_ID";

	/**
	 * Constant <code>projects="projects"</code>
	 */
	public static String projects = "projects";

	/**
	 * Constant <code>queryBuilder="QueryBuilder"</code>
	 */
	public static String queryBuilder = "QueryBuilder";

	/**
	 * Constant <code>labels="labels"</code>
	 */
	public static String labels = "labels";

	/**
	 * Constant <code>label="label"</code>
	 */
	public static String label = "label";

	/**
	 * Constant <code>columnNumber="columnNumber"</code>
	 */
	public static String columnNumber = "columnNumber";

	/**
	 * Constant <code>topFilterGroup="topFilterGroup"</code>
	 */
	public static String topFilterGroup = "topFilterGroup";

	/**
	 * Constant <code>columnFilters="columnFilters"</code>
	 */
	public static String columnFilters = "columnFilters";

	/**
	 * Constant <code>filtersAndGroups="filtersAndGroups"</code>
	 */
	public static String filtersAndGroups = "filtersAndGroups";

	/**
	 * Constant <code>filter="filter"</code>
	 */
	public static String filter = "filter";

	/**
	 * Constant <code>filterIs="is"</code>
	 */
	public static String filterIs = "is";

	/**
	 * Constant <code>filterIsAnyOf="is any of"</code>
	 */
	public static String filterIsAnyOf = "is any of";

	/**
	 * Constant <code>filterIsNot="is not"</code>
	 */
	public static String filterIsNot = "is not";

	/**
	 * Constant <code>filterIsNotAnyOf="is not any of"</code>
	 */
	public static String filterIsNotAnyOf = "is not any of";

	/**
	 * Constant <code>filterIsInSubtree="is in subtree"</code>
	 */
	public static String filterIsInSubtree = "is in subtree";

	/**
	 * Constant <code>filterIsNotInSubtree="is not in subtree"</code>
	 */
	public static String filterIsNotInSubtree = "is not in subtree";

	/**
	 * Constant <code>filterContains="contains"</code>
	 */
	public static String filterContains = "contains";

	/**
	 * Constant <code>filterDoesNotContain="does not contain"</code>
	 */
	public static String filterDoesNotContain = "does not contain";

	/**
	 * Constant <code>filterEndsWith="ends with"</code>
	 */
	public static String filterEndsWith = "ends with";

	/**
	 * Constant <code>filterStartWith="starts with"</code>
	 */
	public static String filterStartWith = "starts with";

	/**
	 * Constant <code>filterUnassigned="Unassigned"</code>
	 */
	public static String filterUnassigned = "Unassigned";

	/**
	 * Constant <code>filterOperator="operator"</code>
	 */
	public static String filterOperator = "operator";

	/**
	 * Constant <code>filterValue="value"</code>
	 */
	public static String filterValue = "value";

	/**
	 * Constant <code>filterAltValue="altValue"</code>
	 */
	public static String filterAltValue = "altValue";

	/**
	 * Constant <code>filterLabel="label"</code>
	 */
	public static String filterLabel = "label";

	/**
	 * Constant <code>filterAfter="after"</code>
	 */
	public static String filterAfter = "after";

	/**
	 * Constant <code>filterAfterIncluding="after (including)"</code>
	 */
	public static String filterAfterIncluding = "after (including)";

	/**
	 * Constant <code>filterBefore="before"</code>
	 */
	public static String filterBefore = "before";

	/**
	 * Constant <code>filterBeforeIncluding="before (including)"</code>
	 */
	public static String filterBeforeIncluding = "before (including)";

	/**
	 * Constant <code>filterYesterday="yesterday"</code>
	 */
	public static String filterYesterday = "yesterday";

	/**
	 * Constant <code>filterAny="any"</code>
	 */
	public static String filterAny = "any";

	/**
	 * Constant <code>filterToday="today"</code>
	 */
	public static String filterToday = "today";

	/**
	 * Constant <code>filterDaysAgo="days ago"</code>
	 */
	public static String filterDaysAgo = "days ago";

	/**
	 * Constant <code>filterHoursAgo="hours ago"</code>
	 */
	public static String filterHoursAgo = "hours ago";

	/**
	 * Constant <code>filterMonthsAgo="months ago"</code>
	 */
	public static String filterMonthsAgo = "months ago";

	/**
	 * Constant <code>filterYearsAgo="years ago"</code>
	 */
	public static String filterYearsAgo = "years ago";

	/**
	 * Constant <code>filterDaysLater="days later"</code>
	 */
	public static String filterDaysLater = "days later";

	/**
	 * Constant <code>filterMonthsLater="months later"</code>
	 */
	public static String filterMonthsLater = "months later";

	/**
	 * Constant <code>filteryearsLater="years later"</code>
	 */
	public static String filteryearsLater = "years later";

	/**
	 * Constant <code>filterRelativeDateOp="relativeDateOp"</code>
	 */
	public static String filterRelativeDateOp = "relativeDateOp";

	/**
	 * Constant <code>filterRelativeDateOpEnd="relativeDateOpEnd"</code>
	 */
	public static String filterRelativeDateOpEnd = "relativeDateOpEnd";

	/**
	 * Constant <code>filterOperatorEnd="operatorEnd"</code>
	 */
	public static String filterOperatorEnd = "operatorEnd";

	/**
	 * Constant <code>filterValueEnd="valueEnd"</code>
	 */
	public static String filterValueEnd = "valueEnd";

	/**
	 * Constant <code>filterGreaterThan="greater than"</code>
	 */
	public static String filterGreaterThan = "greater than";

	/**
	 * Constant <code>filterGreaterThanOrEquals="greater than or equals"</code>
	 */
	public static String filterGreaterThanOrEquals = "greater than or equals";

	/**
	 * Constant <code>filterLessThan="less than"</code>
	 */
	public static String filterLessThan = "less than";

	/**
	 * Constant <code>filterLessThanOrEquals="less than or equals"</code>
	 */
	public static String filterLessThanOrEquals = "less than or equals";

	/**
	 * Constant <code>filterExactdate="exactdate"</code>
	 */
	public static String filterExactdate = "exactdate";

	/**
	 * Constant <code>filterCurrentuser="currentuser"</code>
	 */
	public static String filterCurrentuser = "currentuser";

	/**
	 * Constant <code>filterUserNames="usernames"</code>
	 */
	public static String filterUserNames = "usernames";

	/**
	 * Constant <code>filterType="type"</code>
	 */
	public static String filterType = "type";

	/**
	 * Constant <code>filterLocked="locked"</code>
	 */
	public static String filterLocked = "locked";

	/**
	 * Constant <code>filterRequired="required"</code>
	 */
	public static String filterRequired = "required";

	/**
	 * Constant <code>filterRuntimeVar="runtimeVar"</code>
	 */
	public static String filterRuntimeVar = "runtimeVar";

	/**
	 * Constant <code>filterSort="filterSort"</code>
	 */
	public static String filterSort = "filterSort";

	/**
	 * Constant <code>filterIsInTwoLevels="is any of selected or immediate
	 * children"</code>
	 */
	public static String filterIsInTwoLevels = "is any of selected or immediate children";

	/**
	 * Constant <code>filterIsNotInTwoLevels="is not any of selected nor
	 * immediate children"</code>
	 */
	public static String filterIsNotInTwoLevels = "is not any of selected nor immediate children";

	/**
	 * Constant <code>isDateRange="isDateRange"</code>
	 */
	public static String isDateRange = "isDateRange";

	/**
	 * Constant <code>isDynFiltering="isDynFiltering"</code>
	 */
	public static String isDynFiltering = "isDynFiltering";

	/**
	 * Constant <code>asPercentage="asPercentage"</code>
	 */
	public static String asPercentage = "asPercentage";

	/**
	 * Constant <code>isCustom="isCustom"</code>
	 */
	public static String isCustom = "isCustom";

	/**
	 * Constant <code>expression="expression"</code>
	 */
	public static String expression = "expression";

	/**
	 * Constant <code>variables="variables"</code>
	 */
	public static String variables = "variables";

	/**
	 * Constant <code>varName="varName"</code>
	 */
	public static String varName = "varName";

	/**
	 * Constant <code>resultColumn="resultColumn"</code>
	 */
	public static String resultColumn = "resultColumn";

	/**
	 * Constant <code>customLabel="customLabel"</code>
	 */
	public static String customLabel = "customLabel";

	/**
	 * Constant <code>valueLabel="valueLabel"</code>
	 */
	public static String valueLabel = "valueLabel";

	/**
	 * Constant <code>sortType="sortType"</code>
	 */
	public static String sortType = "sortType";

	/**
	 * Constant <code>sortTypeAscend="asc"</code>
	 */
	public static String sortTypeAscend = "asc";

	/**
	 * Constant <code>sortTypeDescend="desc"</code>
	 */
	public static String sortTypeDescend = "desc";

	/**
	 * Constant <code>variableName="variableName"</code>
	 */
	public static String variableName = "variableName";

	/**
	 * Constant <code>variableType="variableType"</code>
	 */
	public static String variableType = "variableType";

	/**
	 * Constant <code>sortOrder="sortOrder"</code>
	 */
	public static String sortOrder = "sortOrder";

	/**
	 * Constant <code>modifier="modifier"</code>
	 */
	public static String modifier = "modifier";

	/**
	 * Constant <code>drillDownModifier="drillDownModifier"</code>
	 */
	public static String drillDownModifier = "drillDownModifier";

	/**
	 * Constant <code>width="width"</code>
	 */
	public static String width = "width";

	/**
	 * Constant <code>count="COUNT"</code>
	 */
	public static String count = "COUNT";

	/**
	 * Constant <code>avg="AVG"</code>
	 */
	public static String avg = "AVG";

	/**
	 * Constant <code>max="MAX"</code>
	 */
	public static String max = "MAX";

	/**
	 * Constant <code>min="MIN"</code>
	 */
	public static String min = "MIN";

	/**
	 * Constant <code>sum="SUM"</code>
	 */
	public static String sum = "SUM";

	/**
	 * Constant <code>custom="CUSTOM"</code>
	 */
	public static String custom = "CUSTOM";

	/**
	 * Constant <code>asc="asc"</code>
	 */
	public static String asc = "asc";

	/**
	 * Constant <code>desc="desc"</code>
	 */
	public static String desc = "desc";

	/**
	 * Constant <code>filterTypeDATE="DATE"</code>
	 */
	public static String filterTypeDATE = "DATE";

	/**
	 * Constant <code>hide="hide"</code>
	 */
	public static String hide = "hide";

	/**
	 * Constant <code>hiddenId="hidden-id"</code>
	 */
	public static String hiddenId = "hidden-id";

	/**
	 * Constant <code>hideGenerate="hideGenerate"</code>
	 */
	public static String hideGenerate = "hideGenerate";

	/**
	 * Constant <code>highlightConditions="highlightConditions"</code>
	 */
	public static String highlightConditions = "highlightConditions";

	/**
	 * Constant <code>highlightCondition="highlightCondition"</code>
	 */
	public static String highlightCondition = "highlightCondition";

	/**
	 * Constant <code>textColor="textColor"</code>
	 */
	public static String textColor = "textColor";

	/**
	 * Constant <code>backgroundColor="backgroundColor"</code>
	 */
	public static String backgroundColor = "backgroundColor";

	/**
	 * Constant <code>textColorOpacity="textColorOpacity"</code>
	 */
	public static String textColorOpacity = "textColorOpacity";

	/**
	 * Constant <code>backgroundColorOpacity="backgroundColorOpacity"</code>
	 */
	public static String backgroundColorOpacity = "backgroundColorOpacity";

	/**
	 * Constant <code>highlightElement="highlightElement"</code>
	 */
	public static String highlightElement = "highlightElement";

	/**
	 * Constant <code>compareOperator="compareOperator"</code>
	 */
	public static String compareOperator = "compareOperator";

	/**
	 * Constant <code>columnValue="columnValue"</code>
	 */
	public static String columnValue = "columnValue";

	/**
	 * Constant <code>logicalOperator="logicalOperator"</code>
	 */
	public static String logicalOperator = "logicalOperator";

	/**
	 * Constant <code>highlightOrder="highlightOrder"</code>
	 */
	public static String highlightOrder = "highlightOrder";

	/**
	 * Constant <code>filterLike="like"</code>
	 */
	public static String filterLike = "like";
	
	/**
	 * Constant <code>filterNotLike="not like"</code>
	 */
	public static String filterNotLike = "not like";

	/**
	 * Constant <code>filterBetween="between"</code>
	 */
	public static String filterBetween = "between";

	/**
	 * Constant <code>highlightCell="cell"</code>
	 */
	public static String highlightCell = "cell";
	
	/**
	 * Constant <code>highlightRow="row"</code>
	 */
	public static String highlightRow = "row";

	/**
	 * Constant <code>highlightText="text"</code>
	 */
	public static String highlightText = "text";

	/**
	 * Constant <code>alias="__alias"</code>
	 */
	public static String alias = "__alias";

	/**
	 * Constant <code>dot="."</code>
	 */
	public static String dot = ".";
	
	/**
	 * Constant <code>comma=","</code>
	 */
	public static String comma = ",";
	
	/**
	 * Constant <code>dash="-"</code>
	 */
	public static String dash = "-";
	
	/**
	 * Constant <code>underscore="_"</code>
	 */
	public static String underscore = "_";
	
	/**
	 * Constant <code>openBrace="("</code>
	 */
	public static String openBrace = "(";
	
	/**
	 * Constant <code>closedBrace=")"</code>
	 */
	public static String closedBrace = ")";

	/**
	 * Constant <code>projectIdColumn="PROJECT_ID"</code>
	 */
	public static String projectIdColumn = "PROJECT_ID";
	
	/**
	 * Constant <code>newLine="\n"</code>
	 */
	public static String newLine = "\n";

	/**
	 * Constant <code>quote="'"</code>
	 */
	public static String quote = "'";
	
	/**
	 * Constant <code>undefined="undefined"</code>
	 */
	public static String undefined = "undefined";

	public static String OR="OR";
	
	public static String AND="AND";
	
	public static String OR_NOT="OR_NOT";
	
	public static String AND_NOT="AND_NOT";
	
	public static String CustomColumnId = "variableColumn";
	
	public static String CustomDomain = "Query:Variable";
	
	public static String CustomDomainLabel = "Query Variable";

	/**
	 * Constant <code>EnumerationRegex="regex:"</code>
	 */
	public static String EnumerationRegex="regex:";
	
	public static String stringTemplateDelimiter="$";
	
	/**
	 * This is built once when the class loads and holds the two characters backslash and dollar,
	 * which a java.util.regex pattern reads as a literal dollar sign. Reassigning
	 * stringTemplateDelimiter later does not change this value.
	 */
	public static String stringTemplateDelimiterEscaped="\\"+stringTemplateDelimiter;

	/**
	 * This delimiter string will be used as delimiter within strings that represent category enumeration values.
	 * The multi-part category or lookup category value is safely stored in a single string, without modifying the original string value.
	 */
	public static String rqmCategoryDelimiter = " ~~~ ";

	// Project Types
	public static String PROJECT_TYPE_AM = "DM";
	public static String PROJECT_TYPE_CM = "RTC";
	public static String PROJECT_TYPE_QM = "RQM";
	public static String PROJECT_TYPE_RM = "RRC";
	public static String PROJECT_TYPE_GC = "GC";
	public static String PROJECT_TYPE_UNKNOWN = "???";
	public static String PROJECT_TYPE_ANY = "any";

	/**
	 * Unlike most members here, this is final and cannot be reassigned.
	 */
	public static final double IGNORE_VALUE = -9999999;

	/**
	 * <code>DW_WI_HISTORY_TYPE_ODS_SUFFIX="_ODS"</code>
	 * Useful for determining if a table is an ODS table
	 */
	public static final String DW_WI_HISTORY_TYPE_ODS_SUFFIX = "_ODS";

   /**
    * This strips the _ODS suffix when it is present. For example, "HISTORY_ODS" becomes "HISTORY"
    * and "_ODS" becomes "". Names without the suffix come back unchanged. The cut falls at the
    * first occurrence of _ODS, so "A_ODS_B_ODS" becomes "A". A null name throws
    * NullPointerException.
    */
   public static String fixOdsTableName(final String origTableName) {
	      String actualTableName = origTableName.endsWith(DW_WI_HISTORY_TYPE_ODS_SUFFIX)
	            ? origTableName.substring(0, origTableName.indexOf(DW_WI_HISTORY_TYPE_ODS_SUFFIX))
	            :
	            origTableName;
	      return actualTableName;
   }
}
