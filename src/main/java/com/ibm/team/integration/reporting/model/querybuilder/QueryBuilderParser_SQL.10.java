package com.ibm.team.integration.reporting.model.querybuilder;
import com.fasterxml.jackson.databind.JsonNode;
import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModelManager;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.utils.SanitizeUtil;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.VariableBean;
import com.ibm.team.integration.reporting.model.constants.XSDTypeMap;
import com.ibm.team.integration.reporting.model.exceptions.SPARQLRuntimeException;
import com.ibm.team.integration.reporting.model.filters.ReportFilterItems;
import com.ibm.team.integration.reporting.model.utils.JSONUtils;
import com.ibm.team.jfs.app.ServletThreadContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Query builder parser that turns query builder JSON into SQL. It builds runtime
 * queries from stored builder JSON and classifies property nodes into filter types.
 */
public class QueryBuilderParser_SQL extends QueryBuilderParser
{

    /**
     * This must run on a servlet thread, because the locale and the "metamodel" context attribute
     * come from the current request.
     */
    public static String getRuntimeQuery(QueryBean qry, UserAccountBean userAccount, Map<String, String[]> params) throws ModelHandleException, SPARQLRuntimeException {
        HttpServletRequest request = ServletThreadContext.getCurrent().getServletRequest();
        IMetaModelManager metamodel = (IMetaModelManager) request.getServletContext().getAttribute("metamodel");
        Locale locale = request.getLocale();

        QueryBuilderParser_SQL parser = new QueryBuilderParser_SQL(qry.getEndpoint(), locale, true);
        String jsonStr = qry.getQueryBuilderOutput();
        // A one-element array serves as an out-parameter for the updated JSON, which is dropped
        // here.
        String[] updatedJsonString = new String[1];
        List<VariableBean> dataTypes = new ArrayList<VariableBean>();
        ReportFilterItems filters = new ReportFilterItems();
        filters.setRuntimeValues(params);

        String query = parser.fromJsonToSql(jsonStr, metamodel, userAccount, dataTypes, updatedJsonString, filters);
        return query;
    }

    @Override
    protected NodeFilterType getNodeFilterType(JsonNode node) {
        String propertyId = node.get(QueryBuilderConstants.id).textValue();
        String propertyLabel = JSONUtils.getString(node, QueryBuilderConstants.label);
        try {
            if (node != null) {
                String tableId = node.get(QueryBuilderConstants.domain).textValue();
                IMetaType metaType = getMetaType(tableId, metamodelManager);

                //If the property is the project name property from the JSON query, return Project filter type
                IMetaProperty projectNameProperty = metaType.getProjectNameProperty();
                // The project-name check runs before any property lookup, so that column is always
                // classed as Projects, even if it is also a user or enumeration property. The ID
                // match ignores case.
                if (projectNameProperty != null && projectNameProperty.getShortID().equalsIgnoreCase(propertyId)) {
                    return NodeFilterType.Projects;
                }

                IMetaProperty metaProperty = getMetaProperty(tableId, propertyId, propertyLabel);
                // A backward-compatible string property skips the Enumeration branch and is
                // classed as Text, whatever its XSD range.
                boolean isBackwardCompatibleStr = BackwardCompatibility_SQL.isBackwardCompatibleString(metaProperty, node);

                boolean isUserType = metaProperty.isOfUserType();
                if (isUserType) {
                    return NodeFilterType.User;
                }
                String propertyName = metaProperty.getColumn();
                // A column whose name ends with the URL suffix is classed as URI before its type
                // is read, so a string-typed URL column never becomes Text.
                if (propertyName.endsWith(QueryBuilderConstants.urlColumn)) {
                    return NodeFilterType.URI;
                } else if (metaProperty.isEnumerationProperty() && !isBackwardCompatibleStr) {
                    return NodeFilterType.Enumeration;
                }

                String range = metaProperty.getTypeURI();
                boolean isDate = (range.equals("http://www.w3.org/2001/XMLSchema#" + "date") || range.equals("http://www.w3.org/2001/XMLSchema#" + "dateTime"));
                if (range.equals("http://www.w3.org/2001/XMLSchema#" + "string") || range.equals("http://www.w3.org/2001/XMLSchema#" + "anyURI") || isBackwardCompatibleStr) {
                    return NodeFilterType.Text;
                } else if (isDate) {
                    return NodeFilterType.Date;
                } else if (range.equals("http://www.w3.org/2001/XMLSchema#" + "boolean")) {
                    return NodeFilterType.Boolean;
                } else if ("http://www.w3.org/2001/XMLSchema#".length() < range.length()) {
                    String range1 = range.substring("http://www.w3.org/2001/XMLSchema#".length());
                    if (XSDTypeMap.NUMBER_DATA_TYPES.contains(range1)) {
                        return NodeFilterType.Number;
                    }
                }
            }
        } catch (Exception e) {
        }
        // This is reached when no rule matches, and also when any lookup throws.
        return NodeFilterType.Unknown;
    }

    @Override
    protected String sanitizeValue(String value, SanitizeUtil.SanitizeValueType valueType) {
        // Values are escaped with the SQL rules rather than the base parser's.
        return SanitizeUtil.sanitizeSqlValue(value, valueType);
    }
}
