/*
 * Serves a client's questions about a data source's metamodel as XML documents, or runs
 * maintenance actions on metamodel endpoints. GET and POST both go through
 * processMetamodelRequest. If endpointURL is present the request goes to MetaModelManager and no
 * XML is written. Otherwise the required opType and endpoint parameters pick one builder, which
 * appends a single root element to a fresh DOM Document; that document is then serialized as
 * text/xml, and any exception becomes a 400 response with a message. Several builders share
 * project scoping from getUserProjects and the user from getUserAccount.
 * refreshMetamodelInBackground builds a synthetic request so initialization can run without a
 * client call.
 */
package com.ibm.team.integration.reporting.metamodel.internal;

import com.ibm.team.integration.reporting.common.auth.HTTPClientManager;
import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;
import com.ibm.team.integration.reporting.common.messages.ClientMessages;
import com.ibm.team.integration.reporting.common.metamodel.EnumerationValue;
import com.ibm.team.integration.reporting.common.metamodel.IComponent;
import com.ibm.team.integration.reporting.common.metamodel.IConfiguration;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty.EnumPropertyKind;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.metamodel.IMetamodelServletRequest;
import com.ibm.team.integration.reporting.common.metamodel.IProject;
import com.ibm.team.integration.reporting.common.metamodel.IProject.ConfigSupport;
import com.ibm.team.integration.reporting.common.metamodel.IUser;
import com.ibm.team.integration.reporting.common.metamodel.InitializeEndpointAction;
import com.ibm.team.integration.reporting.common.restservices.WhoAmIService;
import com.ibm.team.integration.reporting.common.utils.AuthenticationUtil;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.data.messages.SGSMessages;
import com.ibm.team.integration.reporting.data.restservices.DataSourceBaseService;
import com.ibm.team.integration.reporting.metamodel.internal.extension.dw.DWEnumerationExtension;
import com.ibm.team.integration.reporting.metamodel.internal.extension.lqe.LQEEnumerationExtension;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaModelManager;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaProperty;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.constants.ServletConstants;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderConstants;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;
import com.ibm.team.integration.reporting.model.utils.DataSourceTypeRegistry;
import com.ibm.team.integration.reporting.model.utils.Utils;
import com.ibm.team.jfs.app.ServletThreadContext;
import com.ibm.team.jfs.app.http.internal.params.BasicHttpParamsMap;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The instance itself is passed as a context argument into MetaModelInfoFetch, MetaModelManager
 * and LQEEnumerationExtension calls. refreshMetamodelInBackground uses the inherited request and
 * response setters.
 */
public class MetamodelService extends DataSourceBaseService
{
  /**
   * Name of the request parameter that selects the operation. Its value must equal one of the
   * opType constants below, or processMetamodelRequest answers 400 with "Invalid opType parameter
   * value".
   */
  public static final String opTypeParameter = "opType";
  public static final String opTypeAttributes = "attributes";
  public static final String opTypeRelationships = "relationships";
  public static final String opTypePossibleResources = "possibleResources";
  public static final String opTypeUsers = "users";
  public static final String opTypePossibleValues = "possibleValues";
  public static final String opTypeUserProjects = "userProjects";
  public static final String opTypeDefaultColumns = "defaultColumns";
  public static final String opTypeComponents = "components";
  public static final String opTypeConfigurations = "configurations";

  /**
   * Required for every opType request; getDataSource also reads it to look up and cache the
   * endpoint bean.
   */
  public static final String endpointParameter = "endpoint";
  /**
   * Count of the indexed parameters r0, r1, ... read by getPossibleResourceTypes; it must parse as
   * an integer.
   */
  public static final String numPossibleParameter = "numPossible";
  /**
   * Count of the indexed parameters p0, p1, ... read by getUserProjectsParameters; if absent or
   * zero, no project selection is applied.
   */
  public static final String numProjectsParameter = "numProjects";
  public static final String resourceTypeParameter = "type";
  public static final String resourcePropertyParameter = "property";
  public static final String shortidParameter = "shortid";
  public static final String searchStringParameter = "searchString";
  /**
   * Comma-separated list; when present and non-empty, getUsers resolves these ids and does no
   * search or count.
   */
  public static final String userIdsParameter = "userIds";
  public static final String queryJsonParameter = "queryJson";
  public static final String resourceURIParameter = "resource";
  /**
   * Parsed only by getUserProjectAreas; when absent it means false.
   */
  public static final String includeGcProjectAreasParameter = "includeGcProjectAreas";
  public static final String projectAreaParameter = "projectArea";
  public static final String componentParameter = "component";

  /**
   * Defaults differ by operation: getUsers treats an absent value as true, while getPossibleValues
   * treats it as false.
   */
  private static final String showArchivedParameter = "showArchived";
  /**
   * Only the presence of this parameter is tested, so any value, even "false", turns off
   * per-data-source project filtering.
   */
  private static final String showAllProjectsParameter = "showAllProjects";

  /**
   * Text written into the Range element for properties whose isOfUserType is true.
   */
  private static String personURI = "http://xmlns.com/foaf/0.1/Person";

  private static Logger logger = Logger.getLogger(MetamodelService.class.getName());

  private static final String componentFilterMaximumNumberOfResults = "componentFilter.maximumNumberOfResults";
  /**
   * Static override shared by all instances. While null, getMaximumNumberOfComponents reads the
   * configuration property on every call.
   */
  private static Integer maximumNumberOfComponents = null;

  private static final String configurationPickerMaximumNumberOfResults = "configurationPicker.maximumNumberOfResults";
  /**
   * Static override shared by all instances. While null, getMaximumNumberOfConfigurations reads
   * the configuration property on every call.
   */
  private static Integer maximumNumberOfConfigurations = null;

  /**
   * A LinkedHashMap, so updateEndpoints tests the keys in insertion order and the first one
   * present wins. For example, a request carrying both add and delete runs ADD.
   */
  private static Map<String, InitializeEndpointAction> actionForParameterName = new LinkedHashMap<String, InitializeEndpointAction>(5);

  static
  {
    actionForParameterName.put("add", InitializeEndpointAction.ADD);
    actionForParameterName.put("archive", InitializeEndpointAction.ARCHIVE);
    actionForParameterName.put("delete", InitializeEndpointAction.DELETE);
    actionForParameterName.put("restore", InitializeEndpointAction.RESTORE);
    actionForParameterName.put("update", InitializeEndpointAction.UPDATE);
  }

  /**
   * Request attribute under which getDataSource caches either the found EndpointBean or
   * Boolean.FALSE, so later calls in the same request skip the lookup.
   */
  private static final String REQ_ATTR_DATA_SOURCE = "DataSourceResource";

  /**
   * Synchronized on this instance, together with doGet, so requests handled by one instance never
   * run at the same time.
   */
  @Override
  public synchronized void doPost(HttpRequest request, HttpResponse response) throws IOException
  {
    processMetamodelRequest(request, response);
  }

  @Override
  public synchronized void doGet(HttpRequest req, HttpResponse res)
  {
    processMetamodelRequest(req, res);
  }

  /**
   * Parses parameters, dispatches on opType, and serializes the built document into the response.
   * Every exception is caught here and turned into a 400 with a plain-text message, so callers
   * never see a thrown error.
   */
  private void processMetamodelRequest(HttpRequest req, HttpResponse res)
  {
    try
    {
      HttpParams params = req.getParams();
      // The underlying servlet request travels in the HTTP params under this key; builders use it
      // for localized client messages and the locale.
      HttpServletRequest request = (HttpServletRequest) params.getParameter("com.ibm.team.jfs.servlet.request");

      Map<String, String[]> paramMap = HttpUtil.getParameterMap(req);

      if (logger.isTraceEnabled())
      {
        traceRequest(req, paramMap);
      }

      // Maintenance path. When endpointURL is present, opType and endpoint are not required and no
      // XML body is produced; the method returns right after updateEndpoints.
      String[] endpointUrl = paramMap.get("endpointURL");
      if (endpointUrl != null)
      {
        updateEndpoints(paramMap, endpointUrl, request, res);
        return;
      }

      String opType = getRequiredParameter(paramMap, opTypeParameter);

      String dataSourceURL = getRequiredParameter(paramMap, endpointParameter);

      // Each request gets a new document. A DOM document can hold one root element, and each
      // builder appends exactly one.
      DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
      DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
      Document doc = docBuilder.newDocument();

      if (opType.equals(opTypeRelationships))
      {
        getRelationships(req, res, request, paramMap, dataSourceURL, doc);
      }
      else if (opType.equals(opTypeAttributes))
      {
        getAttributes(req, res, request, paramMap, dataSourceURL, doc);
      }
      else if (opType.equals(opTypePossibleResources))
      {
        getPossibleResourceTypes(req, res, request, paramMap, dataSourceURL, doc);
      }
      else if (opType.equals(opTypeUsers))
      {
        getUsers(request, paramMap, dataSourceURL, doc);
      }
      else if (opType.equals(opTypePossibleValues))
      {
        getPossibleValues(req, res, paramMap, dataSourceURL, doc);
      }
      else if (opType.equals(opTypeUserProjects))
      {
        getUserProjectAreas(req, res, paramMap, dataSourceURL, doc);
      }
      else if (opType.equals(opTypeDefaultColumns))
      {
        getDefaultColumns(request, paramMap, dataSourceURL, doc);
      }
      else if (opType.equals(opTypeComponents))
      {
        getComponents(request, paramMap, dataSourceURL, doc);
      }
      else if (opType.equals(opTypeConfigurations))
      {
        getConfigurations(request, paramMap, dataSourceURL, doc);
      }
      else
      {
        // An unknown opType returns before serialization, so the response carries only this text
        // and the 400 status.
        res.setEntity(new StringEntity("Invalid opType parameter value", "UTF-8"));
        res.setStatusCode(HttpStatus.SC_BAD_REQUEST);
        return;
      }

      // A Transformer created without a stylesheet copies the DOM as is into the StringWriter.
      TransformerFactory transformerFactory = TransformerFactory.newInstance();
      Transformer transformer = transformerFactory.newTransformer();
      DOMSource source = new DOMSource(doc);
      StreamResult result = new StreamResult(new StringWriter());

      res.setHeader("Content-Type", "text/xml");
      res.setHeader("Cache-Control", "no-cache");

      transformer.transform(source, result);
      StringEntity resultEntity = new StringEntity(result.getWriter().toString(), "UTF-8");
      if (logger.isTraceEnabled())
      {
        // StringEntity is repeatable, so reading it for the trace log here does not consume the
        // content sent to the client.
        logger.trace(new StringBuilder("Response entity:\n").append(EntityUtils.toString(resultEntity)).toString());
      }
      resultEntity.setContentType("text/xml");
      res.setEntity(resultEntity);
    }
    catch (Exception e)
    {
      String errorMessage = e.getMessage();
      logger.error(errorMessage, e);
      // Every failure, including data-source and parsing errors, gets the same 400 status.
      res.setStatusCode(HttpStatus.SC_BAD_REQUEST);

      StringEntity entity = null;
      if (e instanceof MissingParameterException)
      {
        // Missing-parameter messages go out verbatim, e.g. "Missing shortid parameter".
        entity = new StringEntity(errorMessage, "UTF-8");
      }
      else
      {
        StringBuilder exceptionMessage = new StringBuilder(SGSMessages.getString("JRS_catch_exception"));
        if (errorMessage != null && errorMessage.length() > 0)
        {
          // Angle brackets are masked before the text goes into the localized prefix message. "/>"
          // is replaced before '>' so it becomes one '?': "bad <x/>" becomes "bad ?x?".
          errorMessage = errorMessage.replace('<', '?').replace("/>", "?").replace('>', '?');
          exceptionMessage.append(' ').append(errorMessage);
        }
        entity = new StringEntity(exceptionMessage.toString(), "UTF-8");
      }

      res.setEntity(entity);
    }
  }

  /**
   * Only a null value counts as missing; an empty string is returned as is. A missing value throws
   * MissingParameterException, which the caller's catch reports verbatim.
   */
  private String getRequiredParameter(Map<String, String[]> paramMap, String parameterName) throws MissingParameterException
  {
    String parameterValue = HttpUtil.getParameter(paramMap, parameterName);
    if (parameterValue == null)
    {
      throw new MissingParameterException(parameterName);
    }

    return parameterValue;
  }

  /**
   * Builds a Resources list of relationship properties for the type given by shortid. The fetch is
   * scoped to the ids of the user's projects.
   */
  private void getRelationships(HttpRequest req, HttpResponse response, HttpServletRequest request, Map<String, String[]> paramMap,
      String dataSourceURL, Document doc) throws ModelHandleException, IOException, MissingParameterException
  {
    String shortid = getRequiredParameter(paramMap, shortidParameter);

    // get the All Projects and all project ids
    Map<String, IProject> userProjects = getUserProjects(req, response, paramMap, dataSourceURL);
    UserAccountBean user = getUserAccount(req, response);

    Element resourcesElement = doc.createElement("Resources");
    doc.appendChild(resourcesElement);

    List<MetaModelInfoFetch.MetaPropertyWrapper> resources = MetaModelInfoFetch.fetchRelationships(user, dataSourceURL, shortid, this,
        userProjects.keySet());

    for (MetaModelInfoFetch.MetaPropertyWrapper relProperty : resources)
    {
      ((MetaProperty) relProperty.getProperty()).processDerivedTargetTypes();

      Element resourceElement = buildResourceElement(relProperty.getProperty(), relProperty.getDisplayName(), userProjects, request, doc);
      resourcesElement.appendChild(resourceElement);
    }
  }

  /**
   * Same flow as getRelationships but for attribute properties, and without derived-target
   * processing.
   */
  private void getAttributes(HttpRequest req, HttpResponse response, HttpServletRequest request, Map<String, String[]> paramMap,
      String dataSourceURL, Document doc) throws ModelHandleException, IOException, MissingParameterException
  {
    String shortid = getRequiredParameter(paramMap, shortidParameter);

    // get the All Projects and all project ids
    Map<String, IProject> userProjects = getUserProjects(req, response, paramMap, dataSourceURL);
    UserAccountBean user = getUserAccount(req, response);

    Element resourcesElement = doc.createElement("Resources");
    doc.appendChild(resourcesElement);

    List<MetaModelInfoFetch.MetaPropertyWrapper> resources = MetaModelInfoFetch.fetchAttributes(user, dataSourceURL, shortid, this,
        userProjects.keySet());

    for (MetaModelInfoFetch.MetaPropertyWrapper relProperty : resources)
    {
      Element resourceElement = buildResourceElement(relProperty.getProperty(), relProperty.getDisplayName(), userProjects, request, doc);
      resourcesElement.appendChild(resourceElement);
    }
  }

  /**
   * Lists candidate resource types sorted as a hierarchy. Each Resource element carries an
   * OptionIndent depth that the client can use to indent options.
   */
  private void getPossibleResourceTypes(HttpRequest req, HttpResponse response, HttpServletRequest request, Map<String, String[]> paramMap,
      String dataSourceURL, Document doc) throws IOException, ModelHandleException, MissingParameterException
  {
    Element resourcesElement = doc.createElement("Resources");
    doc.appendChild(resourcesElement);

    // get the All Projects and all project ids
    Map<String, IProject> userProjects = getUserProjects(req, response, paramMap, dataSourceURL);

    // An absent or non-numeric numPossible makes Integer.valueOf throw NumberFormatException,
    // which is reported through the generic 400 message. Zero yields an empty Resources element.
    int numPossibilities = Integer.valueOf(HttpUtil.getParameter(paramMap, numPossibleParameter));
    List<IMetaType> targetTypes = new ArrayList<IMetaType>();
    List<IMetaType> rootTypes = new ArrayList<IMetaType>();
    for (int typeIndex = 0; typeIndex < numPossibilities; typeIndex++)
    {
      // Indexed parameters r0 .. r(n-1) are each required; numPossible=2 reads r0 and r1.
      String resourceShortId = getRequiredParameter(paramMap, new StringBuilder("r").append(typeIndex).toString());

      // Short ids that resolve to no type are skipped without error.
      IMetaType possibleType = MetaModelInfoFetch.fetchTypeInfoFromURI(dataSourceURL, resourceShortId);
      if (possibleType != null)
      {
        targetTypes.add(possibleType);

        if (possibleType.isVisibleRootType())
        {
          rootTypes.add(possibleType);
        }
      }
    }

    // Handle special case for generic items
    if (targetTypes.size() == 1 && targetTypes.get(0).isGenericType())
    {
      // Expands a lone generic type: the lists passed in are filled in place with the primary
      // types for the user's projects.
      MetaModelInfoFetch.fetchAllPrimaryTypes(dataSourceURL, targetTypes, rootTypes, userProjects.keySet());
    }

    // display all of possible types
    final class HierarchyOfType
    {
      // a string used to sort types (a string representation of type hierarchy, suitable for
      // UI sorting)
      String displayHierarchy;
      IMetaType type;

      HierarchyOfType(String displayHierarchy, IMetaType type)
      {
        this.displayHierarchy = displayHierarchy;
        this.type = type;
      }
    };

    List<HierarchyOfType> possibleTypes = new ArrayList<HierarchyOfType>();

    // getLocale ignores its argument and reads the current thread's servlet request.
    Locale locale = getLocale(ServletThreadContext.getCurrent().getServletRequest());
    for (IMetaType targetType : targetTypes)
    {
      List<String> displayHierarchies = targetType.getTypeHierarchiesForUI(rootTypes, locale);

      for (String displayHierarchy : displayHierarchies)
      {
        // display hierarchy needs to be prepared for sorting...
        // keep in mind a type may appear multiple times
        String hierarchyForSort = displayHierarchy.replace(' ', '!').replace('/', ' ');
        HierarchyOfType typeHierarchy = new HierarchyOfType(hierarchyForSort, targetType);
        possibleTypes.add(typeHierarchy);
      }
    }

    Collections.sort(possibleTypes, new Comparator<HierarchyOfType>()
    {
      public int compare(HierarchyOfType t1, HierarchyOfType t2)
      {
        // String.compareTo is a code-point order, not locale-aware, which is what the space and
        // '!' substitution relies on.
        return t1.displayHierarchy.compareTo(t2.displayHierarchy);
      }
    });

    for (HierarchyOfType typeHierarchy : possibleTypes)
    {
      IMetaType possibleType = typeHierarchy.type;

      // Determine the indent level - this is a rough indicator of type hierarchy
      int numSupertypes = typeHierarchy.displayHierarchy.split(" ").length - 1;

      Element resourceElement = doc.createElement("Resource");

      Element uriElement = doc.createElement("URI");
      // A null value leaves the child element empty but still present, so every Resource has the
      // same child names.
      if (possibleType.getURI() != null)
      {
        uriElement.appendChild(doc.createTextNode(possibleType.getURI()));
      }
      resourceElement.appendChild(uriElement);

      Element shortIdElement = doc.createElement("ShortID");
      if (possibleType.getShortID() != null)
      {
        shortIdElement.appendChild(doc.createTextNode(possibleType.getShortID()));
      }
      resourceElement.appendChild(shortIdElement);

      Element displayNameElement = doc.createElement("DisplayName");
      if (possibleType.getDisplayName(locale) != null)
      {
        displayNameElement.appendChild(doc.createTextNode(possibleType.getDisplayName(locale)));
      }
      resourceElement.appendChild(displayNameElement);

      Element nameElement = doc.createElement("Name");
      if (possibleType.getName() != null)
      {
        nameElement.appendChild(doc.createTextNode(possibleType.getName()));
      }
      resourceElement.appendChild(nameElement);

      Element indentElement = doc.createElement("OptionIndent");
      indentElement.appendChild(doc.createTextNode(Integer.toString(numSupertypes)));
      resourceElement.appendChild(indentElement);

      Element descriptionElement = doc.createElement("Description");
      String descriptionTooltip = possibleType.getDescription(getLocale(request));
      // Description is always emitted, with empty text when the type has none for the locale.
      if (descriptionTooltip == null)
      {
        descriptionTooltip = "";
      }
      descriptionElement.appendChild(doc.createTextNode(descriptionTooltip));
      resourceElement.appendChild(descriptionElement);

      resourcesElement.appendChild(resourceElement);
    }
  }

  /**
   * Fills a Users element. A MoreValuesExist marker is added when the data source holds more users
   * than the configured query limit.
   */
  private void getUsers(HttpServletRequest request, Map<String, String[]> paramMap, String dataSourceURL, Document doc)
      throws ModelHandleException
  {
    String showArchivedParamValue = HttpUtil.getParameter(paramMap, showArchivedParameter);
    int maximumNumberOfQueryResults = MetaModelManager.getMaximumNumberOfQueryResults();

    // default for users is to show archived users so if the show archived parameter is missing
    // assume that archived users should be shown
    boolean showArchived = showArchivedParamValue == null || (Boolean.TRUE.toString().equals(showArchivedParamValue) ? true : false);
    String userIdsParam = HttpUtil.getParameter(paramMap, userIdsParameter);
    String searchStringParam = HttpUtil.getParameter(paramMap, searchStringParameter);

    boolean dwDataSource = isSqlDwDataSource(dataSourceURL);
    boolean tooManyResults = false;

    List<IUser> rawUsers;
    // Three paths: explicit ids are resolved directly; a DW data source or a real search string
    // fetches matching users; otherwise users are counted first.
    if (userIdsParam != null && !userIdsParam.isEmpty())
    {
      String[] ids = userIdsParam.split(",");
      rawUsers = MetaModelInfoFetch.resolveUsers(dataSourceURL, ids, this);
    }
    else if (dwDataSource || (searchStringParam != null && !searchStringParam.isEmpty() && !searchStringParam.equals("*")))
    {
      rawUsers = MetaModelInfoFetch.fetchUsers(dataSourceURL, searchStringParam, showArchived, this);
    }
    else
    {
      // check number of users in the data source, if more than max return empty list but pass
      // back flag to indicate more than a max number exist
      int numUsers = LQEEnumerationExtension.getInstance().countUsers(dataSourceURL, this);
      if (numUsers > maximumNumberOfQueryResults)
      {
        rawUsers = new ArrayList<IUser>();
        tooManyResults = true;
      }
      else
      {
        rawUsers = MetaModelInfoFetch.fetchUsers(dataSourceURL, searchStringParam, showArchived, this);
      }
    }

    // Taken from the raw list, before users with missing fields are dropped, so the limit check
    // below compares the unfiltered count.
    int numElementsReturned = rawUsers.size();

    List<IUser> users = new ArrayList<IUser>();
    if (rawUsers != null)
    {
      for (IUser user : rawUsers)
      {
        // Users missing any of id, name, user id or email are left out, so every emitted User has
        // all four children filled.
        if (user.getId() != null && user.getName() != null && user.getUserId() != null && user.getEmail() != null)
        {
          users.add(user);
        }
      }
    }

    Element usersElement = doc.createElement("Users");
    doc.appendChild(usersElement);

    // Exceeding the limit here only raises the flag; the loop below iterates the filtered list as
    // it is.
    if (numElementsReturned > maximumNumberOfQueryResults)
    {
      numElementsReturned = maximumNumberOfQueryResults;
      tooManyResults = true;
    }

    for (IUser user : users)
    {
      Element userElement = doc.createElement("User");
      usersElement.appendChild(userElement);

      Element idElement = doc.createElement("ID");
      userElement.appendChild(idElement);
      idElement.appendChild(doc.createTextNode(user.getId()));

      Element nameElement = doc.createElement("Name");
      userElement.appendChild(nameElement);

      String nameStr = user.getName();
      if (user.isArchived())
      {
        // Archived users get a localized marker between the brace constants appended after a
        // space, so the client sees it in the name text.
        nameStr += " " + QueryBuilderConstants.openBrace + SGSMessages.getClientString("WebUI_Archived", request)
            + QueryBuilderConstants.closedBrace;
      }
      nameElement.appendChild(doc.createTextNode(nameStr));

      Element emailElement = doc.createElement("Email");
      userElement.appendChild(emailElement);
      emailElement.appendChild(doc.createTextNode(user.getEmail()));

      Element userIdElement = doc.createElement("UserID");
      userElement.appendChild(userIdElement);
      userIdElement.appendChild(doc.createTextNode(user.getUserId()));
    }

    if (tooManyResults)
    {
      addMoreValuesExistElement(doc, usersElement);
    }
  }

  /**
   * Shared marker appended as the last child of a list element to tell the client that results
   * were cut off.
   */
  private void addMoreValuesExistElement(Document document, Element parentElement)
  {
    Element element = document.createElement("MoreValuesExist");
    element.appendChild(document.createTextNode("true"));
    parentElement.appendChild(element);
  }

  /**
   * Fills a Values element with the allowed values of one property of one resource type.
   * Hierarchical values are flagged with a tree attribute and are never truncated.
   */
  private void getPossibleValues(HttpRequest req, HttpResponse response, Map<String, String[]> paramMap, String dataSourceURL, Document doc)
      throws IOException, ModelHandleException, MissingParameterException
  {
    String showArchivedParamValue = HttpUtil.getParameter(paramMap, showArchivedParameter);
    // Absent means false here; parseBoolean accepts "true" in any letter case.
    boolean showArchived = Boolean.parseBoolean(showArchivedParamValue);
    int maximumNumberOfQueryResults = MetaModelManager.getMaximumNumberOfQueryResults();
    String search = HttpUtil.getParameter(paramMap, searchStringParameter);

    UserAccountBean user = getUserAccount(req, response);

    Set<String> userProjectIds = null;
    boolean dwDataSource = isSqlDwDataSource(dataSourceURL);
    // DW data sources scope by the p0..pN parameters alone, which may be null; others use the ids
    // of getUserProjects.
    if (dwDataSource)
    {
      userProjectIds = getUserProjectsParameters(paramMap);
    }
    else
    {
      Map<String, IProject> userProjects = getUserProjects(req, response, paramMap, dataSourceURL);
      userProjectIds = userProjects.keySet();
    }

    // One-element array used as an out-parameter; the fetch stores the resolved property in it. A
    // null left there makes isTree return false.
    IMetaProperty[] outMetaProperty = new IMetaProperty[1];

    // The type and property parameters are checked only after the user and project lookups above
    // have run.
    List<EnumerationValue> enumerationValues = MetaModelInfoFetch.fetchPossibleValues(user, dataSourceURL,
        getRequiredParameter(paramMap, resourceTypeParameter), getRequiredParameter(paramMap, resourcePropertyParameter), userProjectIds,
        search, showArchived, outMetaProperty, this);

    Element valuesElement = doc.createElement("Values");
    doc.appendChild(valuesElement);

    int numElementsReturned = enumerationValues.size();
    boolean tooManyResults = false;
    boolean isTree = isTree(enumerationValues, outMetaProperty[0]);
    // isTree returns true only for a non-null property, so these attribute lines can dereference
    // outMetaProperty[0].
    if (isTree)
    {
      valuesElement.setAttribute("tree", "true");
      valuesElement.setAttribute("filterByFQN", Boolean.toString(outMetaProperty[0].getIsFilterByFQN()));
      valuesElement.setAttribute("filterByTwoLevels", Boolean.toString((outMetaProperty[0].getTreeFilterByTwoLevels() != null)));
    }

    // Flat lists are capped: with a limit of 100 and 250 values, the first 100 are written plus
    // MoreValuesExist. Trees are written in full so parents stay present.
    if ((!isTree) && (numElementsReturned > maximumNumberOfQueryResults))
    {
      numElementsReturned = maximumNumberOfQueryResults;
      tooManyResults = true;
    }

    Locale locale = getLocale(ServletThreadContext.getCurrent().getServletRequest());
    for (int enumerationIndex = 0; enumerationIndex < numElementsReturned; ++enumerationIndex)
    {
      EnumerationValue enumerationValue = enumerationValues.get(enumerationIndex);
      Element valueElement = doc.createElement("Value");
      valueElement.appendChild(doc.createTextNode(enumerationValue.getLabel(locale)));
      valueElement.setAttribute("id", enumerationValue.getId());

      String parentId = enumerationValues.get(enumerationIndex).getParentId();
      if (parentId != null)
      {
        valueElement.setAttribute("parentId", parentId);
      }
      // Extra properties become attributes; setAttribute replaces an existing one, so a property
      // keyed id or parentId overrides the values set above.
      for (Entry<String, String> entry : enumerationValue.getProperties().entrySet())
      {
        valueElement.setAttribute(entry.getKey(), entry.getValue());
      }

      valuesElement.appendChild(valueElement);
    }

    if (tooManyResults)
    {
      addMoreValuesExistElement(doc, valuesElement);
    }
  }

  /**
   * Builds ResultColumns from the query JSON. MetaModelManager fills two parallel lists: entry i
   * of resourceTypes holds shortid, original name and display label for property i.
   */
  private void getDefaultColumns(HttpServletRequest request, Map<String, String[]> paramMap, String dataSourceURL, Document doc)
      throws ModelHandleException, MissingParameterException
  {
    List<IMetaProperty> defaultProperties = new ArrayList<IMetaProperty>();
    List<String[]> resourceTypes = new ArrayList<String[]>();

    MetaModelManager.getInstance().getDefaultColumns(getRequiredParameter(paramMap, queryJsonParameter), dataSourceURL, defaultProperties,
        resourceTypes, getLocale(request), null);

    Element resultColumnsElement = doc.createElement("ResultColumns");
    doc.appendChild(resultColumnsElement);

    Locale locale = getLocale(ServletThreadContext.getCurrent().getServletRequest());
    for (int propertyIndex = 0; propertyIndex < defaultProperties.size(); propertyIndex++)
    {
      IMetaProperty metaProperty = defaultProperties.get(propertyIndex);
      String[] resourceType = resourceTypes.get(propertyIndex);

      Element columnElement = doc.createElement("Column");

      Element nameElement = doc.createElement("Name");
      nameElement.appendChild(doc.createTextNode(metaProperty.getDisplayName(locale)));
      nameElement.setAttribute("shortid", metaProperty.getShortID());
      columnElement.appendChild(nameElement);

      Element labelElement = doc.createElement("Label");

      String propertyLabel = metaProperty.getDisplayName(locale);
      String domainLabel = resourceType[2];

      // The owner type's name property is labelled with the resource type label alone. Its
      // reference-id property gets a template combining type and property labels. Any other
      // property uses its own label.
      if (metaProperty.equals(((IMetaType) metaProperty.getOwner()).getNameProperty()))
      {
        labelElement.appendChild(doc.createTextNode(domainLabel));
      }
      else
      {
        String columnLabel = propertyLabel;
        if (metaProperty.equals(((IMetaType) metaProperty.getOwner()).getReferenceIDProperty()))
        {
          columnLabel = SGSMessages.getClientString("WebUI_ColumnHeaderTemplate", request, new Object[]
          { domainLabel, propertyLabel });
        }

        labelElement.appendChild(doc.createTextNode(columnLabel));
      }

      columnElement.appendChild(labelElement);

      Element resourceTypeElement = doc.createElement("ResourceType");
      resourceTypeElement.setAttribute("shortid", resourceType[0]);
      resourceTypeElement.setAttribute("original-name", resourceType[1]);
      resourceTypeElement.appendChild(doc.createTextNode(domainLabel));
      columnElement.appendChild(resourceTypeElement);

      resultColumnsElement.appendChild(columnElement);
    }
  }

  /**
   * Lists the user's project areas as Project elements. When resource short ids are given, the
   * list is restricted to the metamodels those types belong to.
   */
  private void getUserProjectAreas(HttpRequest req, HttpResponse response, Map<String, String[]> paramMap, String dataSourceURL, Document doc)
      throws ModelHandleException, IOException
  {
    UserAccountBean user = getUserAccount(req, response);

    boolean filterProjectsForDS = (paramMap.get(showAllProjectsParameter) == null);

    String includeGcProjectAreasParameterValue = HttpUtil.getParameter(paramMap, includeGcProjectAreasParameter);
    // Absent means false; Boolean.valueOf accepts "true" in any letter case.
    boolean includeGcProjectAreas = (includeGcProjectAreasParameterValue == null ? false : Boolean
        .valueOf(includeGcProjectAreasParameterValue));

    // If resource types were provided, collect the application domain meta models they belong to
    Set<IMetaModel> metaModels = new HashSet<IMetaModel>();
    String resourceURIsParam = HttpUtil.getParameter(paramMap, resourceURIParameter);
    if (resourceURIsParam != null)
    {
      // Empty segments, as in "a,,b", are skipped; the HashSet merges metamodels shared by several
      // types.
      String[] shortIds = resourceURIsParam.split(",");
      for (String shortId : shortIds)
      {
        if (!shortId.isEmpty())
        {
          List<IMetaModel> appDomainMetaModels = MetaModelInfoFetch.fetchApplicationDomainMetaModels(dataSourceURL, shortId);
          if (appDomainMetaModels != null)
          {
            metaModels.addAll(appDomainMetaModels);
          }
        }
      }
    }

    Element projectsEle = doc.createElement("Projects");
    doc.appendChild(projectsEle);

    // Retrieve projects from data source
    List<IProject> projectAreas = MetaModelManager.getInstance().getEndpointUserProjects(dataSourceURL, user, includeGcProjectAreas,
        metaModels, filterProjectsForDS, this);

    // Add project element to projects XML element
    Locale locale = getLocale(ServletThreadContext.getCurrent().getServletRequest());
    // Each Project carries its localized name as text, its id, and a comma-separated projectTypes
    // attribute.
    for (IProject projectArea : projectAreas)
    {
      Element projectEle = doc.createElement("Project");
      projectEle.appendChild(doc.createTextNode(projectArea.getDisplayName(locale)));
      projectEle.setAttribute("id", projectArea.getId());

      // Projects with Config support get the GC project type appended after a comma. If the types
      // string is empty, the result starts with a comma.
      String projectTypes = projectArea.getProjectTypesAsString();
      // Add configuration support as a projectType item
      if (projectArea.getConfigSupport() == ConfigSupport.Config)
      {
        projectTypes += (',' + QueryBuilderConstants.PROJECT_TYPE_GC);
      }
      projectEle.setAttribute("projectTypes", projectTypes);
      projectsEle.appendChild(projectEle);
    }
  }

  /**
   * Emits Components only for LQE endpoints; any other endpoint gets an empty Components element.
   */
  private void getComponents(HttpServletRequest request, Map<String, String[]> paramMap, String dataSourceURL, Document doc)
      throws ModelHandleException
  {
    ServletContext servletContext = AppConfiguration.getInstance().getServletContext();
    ITDBResourceStore resourceStore = (ITDBResourceStore) servletContext.getAttribute("model2");
    EndpointBean endpoint = resourceStore.getEndpoint(Utils.urlToIndex(dataSourceURL));

    Element componentsElement = doc.createElement("Components");
    doc.appendChild(componentsElement);

    if (DataSourceTypeRegistry.isLqeDataSource(endpoint))
    {
      String projectAreaUri = HttpUtil.getParameter(paramMap, projectAreaParameter);
      String searchString = HttpUtil.getParameter(paramMap, searchStringParameter);

      int maximumNumberOfResults = getMaximumNumberOfComponents();
      // Asks for one more than the limit to detect overflow without a count. With a limit of 50,
      // up to 51 come back; if 51 do, 50 are kept and MoreValuesExist is added.
      List<IComponent> components = LQEEnumerationExtension.getInstance().getComponents(endpoint, projectAreaUri, searchString,
          maximumNumberOfResults + 1, this);
      String iconUriBase = getIconUriBase();

      boolean tooManyResults = components.size() > maximumNumberOfResults;
      if (tooManyResults)
      {
        components = components.subList(0, maximumNumberOfResults);
      }

      for (IComponent component : components)
      {
        Element componentElement = doc.createElement("Component");
        componentsElement.appendChild(componentElement);

        Element componentUriElement = doc.createElement("URI");
        componentUriElement.appendChild(doc.createTextNode(component.getUri()));
        componentElement.appendChild(componentUriElement);

        Element componentNameElement = doc.createElement("name");
        componentNameElement.appendChild(doc.createTextNode(component.getName()));
        componentElement.appendChild(componentNameElement);

        String componentProjectAreaUri = component.getProjectAreaUri();
        String componentProjectAreaName = component.getProjectAreaName();
        // Project-area children are written only when both URI and name are known, so they appear
        // as a pair or not at all.
        if (componentProjectAreaUri != null && componentProjectAreaName != null)
        {
          Element projectAreaUriElement = doc.createElement("projectAreaURI");
          projectAreaUriElement.appendChild(doc.createTextNode(componentProjectAreaUri));
          componentElement.appendChild(projectAreaUriElement);

          Element projectAreaNameElement = doc.createElement("projectAreaName");
          projectAreaNameElement.appendChild(doc.createTextNode(componentProjectAreaName));
          componentElement.appendChild(projectAreaNameElement);
        }

        Element iconElement = doc.createElement("icon");
        // Global components get a different icon file; the file name is appended to the shared
        // graphics base.
        String iconFilename = component.isGlobal() ? "globalComponent.svg" : "component.svg";
        iconElement.appendChild(doc.createTextNode(iconUriBase + iconFilename));
        componentElement.appendChild(iconElement);
      }

      if (tooManyResults)
      {
        addMoreValuesExistElement(doc, componentsElement);
      }
    }
  }

  /**
   * Builds the icon base from the application URL, adding a slash only when it is missing: "ctx"
   * and "ctx/" both give "ctx/graphics/report-builder/".
   */
  private String getIconUriBase()
  {
    String rsContextRoot = AppConfiguration.getInstance().getAppURL();
    if (!rsContextRoot.endsWith("/"))
    {
      rsContextRoot = rsContextRoot + "/";
    }

    return rsContextRoot + "graphics/report-builder/";
  }

  /**
   * Static and shared; a non-null value bypasses the configuration property, and null restores the
   * lookup.
   */
  public static void setMaximumNumberOfComponents(Integer numberOfComponents)
  {
    maximumNumberOfComponents = numberOfComponents;
  }

  /**
   * Resolution order: static override, then the configuration property if it parses to a positive
   * integer, then the general query limit. A value of "0" or "abc" logs a warning and falls back.
   */
  private int getMaximumNumberOfComponents()
  {
    if (maximumNumberOfComponents != null)
    {
      return maximumNumberOfComponents;
    }

    String filterMaximum = AppConfiguration.getInstance().getRawProperty(componentFilterMaximumNumberOfResults);
    try
    {
      if (filterMaximum != null)
      {
        int maximumNumberOfResults = Integer.parseInt(filterMaximum);
        if (maximumNumberOfResults > 0)
        {
          return maximumNumberOfResults;
        }

        logger.warn("Invalid value for " + componentFilterMaximumNumberOfResults);
      }
    }
    catch (NumberFormatException exception)
    {
      logger.warn("Invalid value for " + componentFilterMaximumNumberOfResults);
    }

    return MetaModelManager.getMaximumNumberOfQueryResults();
  }

  /**
   * Same flow as getComponents with an extra component filter. Each icon name comes from the
   * configuration's type, and non-LQE endpoints get an empty Configurations element.
   */
  private void getConfigurations(HttpServletRequest request, Map<String, String[]> paramMap, String dataSourceURL, Document doc)
      throws ModelHandleException
  {
    ServletContext servletContext = AppConfiguration.getInstance().getServletContext();
    ITDBResourceStore resourceStore = (ITDBResourceStore) servletContext.getAttribute("model2");
    EndpointBean endpoint = resourceStore.getEndpoint(Utils.urlToIndex(dataSourceURL));

    Element configurationsElement = doc.createElement("Configurations");
    doc.appendChild(configurationsElement);

    if (DataSourceTypeRegistry.isLqeDataSource(endpoint))
    {
      String projectAreaUri = HttpUtil.getParameter(paramMap, projectAreaParameter);
      String componentUri = HttpUtil.getParameter(paramMap, componentParameter);
      String searchString = HttpUtil.getParameter(paramMap, searchStringParameter);

      int maximumNumberOfResults = getMaximumNumberOfConfigurations();
      // One extra result is requested so that overflow can be detected without a separate count.
      List<IConfiguration> configurations = LQEEnumerationExtension.getInstance().getConfigurations(endpoint, projectAreaUri, componentUri,
          searchString, maximumNumberOfResults + 1, this);
      String iconUriBase = getIconUriBase();

      boolean tooManyResults = configurations.size() > maximumNumberOfResults;
      if (tooManyResults)
      {
        configurations = configurations.subList(0, maximumNumberOfResults);
      }

      for (IConfiguration configuration : configurations)
      {
        Element configurationElement = doc.createElement("Configuration");
        configurationsElement.appendChild(configurationElement);

        Element configurationUriElement = doc.createElement("URI");
        configurationUriElement.appendChild(doc.createTextNode(configuration.getUri()));
        configurationElement.appendChild(configurationUriElement);

        Element configurationNameElement = doc.createElement("name");
        configurationNameElement.appendChild(doc.createTextNode(configuration.getName()));
        configurationElement.appendChild(configurationNameElement);

        String configurationProjectAreaUri = configuration.getProjectAreaUri();
        String configurationProjectAreaName = configuration.getProjectAreaName();
        if (configurationProjectAreaUri != null && configurationProjectAreaName != null)
        {
          Element projectAreaUriElement = doc.createElement("projectAreaURI");
          projectAreaUriElement.appendChild(doc.createTextNode(configurationProjectAreaUri));
          configurationElement.appendChild(projectAreaUriElement);

          Element projectAreaNameElement = doc.createElement("projectAreaName");
          projectAreaNameElement.appendChild(doc.createTextNode(configurationProjectAreaName));
          configurationElement.appendChild(projectAreaNameElement);
        }

        Element iconElement = doc.createElement("icon");
        iconElement.appendChild(doc.createTextNode(iconUriBase + configuration.getConfigurationType().getIconFilename()));
        configurationElement.appendChild(iconElement);
      }

      if (tooManyResults)
      {
        addMoreValuesExistElement(doc, configurationsElement);
      }
    }
  }

  /**
   * Static and shared; null restores reading the configuration property.
   */
  public static void setMaximumNumberOfConfigurations(Integer numberOfConfigurations)
  {
    maximumNumberOfConfigurations = numberOfConfigurations;
  }

  /**
   * Same resolution order as getMaximumNumberOfComponents, reading the configuration picker
   * property.
   */
  private int getMaximumNumberOfConfigurations()
  {
    if (maximumNumberOfConfigurations != null)
    {
      return maximumNumberOfConfigurations;
    }

    String maximum = AppConfiguration.getInstance().getRawProperty(configurationPickerMaximumNumberOfResults);
    try
    {
      if (maximum != null)
      {
        int maximumNumberOfResults = Integer.parseInt(maximum);
        if (maximumNumberOfResults > 0)
        {
          return maximumNumberOfResults;
        }

        logger.warn("Invalid value for " + configurationPickerMaximumNumberOfResults);
      }
    }
    catch (NumberFormatException exception)
    {
      logger.warn("Invalid value for " + configurationPickerMaximumNumberOfResults);
    }

    return MetaModelManager.getMaximumNumberOfQueryResults();
  }

  /**
   * Writes the method and URI, then one "key=v1, v2" line per parameter, as a single trace entry.
   */
  private void traceRequest(HttpRequest req, Map<String, String[]> paramMap)
  {
    StringBuilder builder = new StringBuilder();
    builder.append("\n---------- ").append(req.getRequestLine().getMethod()).append(' ').append(req.getRequestLine().getUri()).append('\n');

    for (Entry<String, String[]> entry : paramMap.entrySet())
    {
      builder.append(entry.getKey()).append('=');

      String[] values = entry.getValue();
      boolean first = true;
      for (int valueIndex = 0; valueIndex < values.length; valueIndex++)
      {
        if (!first)
        {
          builder.append(", ");
        }

        builder.append(values[valueIndex]);
        first = false;
      }

      builder.append('\n');
    }

    logger.trace(builder.toString());
  }

  /**
   * Handles endpoint maintenance. A status parameter takes priority over every action; otherwise
   * the first action parameter in map order runs. With none present an IllegalArgumentException is
   * thrown, which the caller's catch turns into a 400.
   */
  private void updateEndpoints(Map<String, String[]> paramMap, String[] endpointUrls, HttpServletRequest request, HttpResponse res)
      throws IOException
  {
    try
    {
      String[] param = paramMap.get("status");
      if (param != null && param.length > 0)
      {
        // The status check returns before the action checks, so status plus delete reports status
        // only.
        MetaModelManager.getInstance().statusForEndpoint(endpointUrls, this);
        return;
      }

      String removeMetaModelEndpointUri = null;
      String[] removeUris = paramMap.get("removeMetaDataEndpointUri");
      if (removeUris != null && removeUris.length >= 1)
      {
        // Only the first removeMetaDataEndpointUri value is used; it is passed along with
        // whichever action runs.
        removeMetaModelEndpointUri = removeUris[0];
      }

      for (Entry<String, InitializeEndpointAction> entry : actionForParameterName.entrySet())
      {
        param = paramMap.get(entry.getKey())
;
        if (param != null && param.length > 0)
        {
          MetaModelManager.getInstance().initializeForEndpoint(endpointUrls, this, entry.getValue(), removeMetaModelEndpointUri);
          return;
        }
      }

      // One of the action parameter names is expected on the request
      throw new IllegalArgumentException("The request does not contain any of the parameters " + actionForParameterName.keySet());
    }
    catch (SGGeneralException e)
    {
      // Only SGGeneralException is handled here. Its localized message is URI-encoded into the
      // errMsg header and the status is not changed.
      logger.error(e.getMessage(), e);
      res.addHeader("errMsg", Utils.encodeURIComponent(e.getClientMessage(request)));
    }
  }

  /**
   * Any failure, such as no store in the servlet context or an unknown endpoint, yields false.
   */
  private boolean isSqlDwDataSource(String dataSourceURL)
  {
    boolean dwDataSource = false;
    try
    {
      ServletContext servletContext = AppConfiguration.getInstance().getServletContext();
      ITDBResourceStore resourceStore = (ITDBResourceStore) servletContext.getAttribute("model2");
      EndpointBean dataSource = resourceStore.getEndpoint(Utils.urlToIndex(dataSourceURL));
      dwDataSource = DataSourceTypeRegistry.isSqlDwDataSource(dataSource);
    }
    catch (Exception e)
    {
    }
    return dwDataSource;
  }

  /**
   * Builds one Resource element for an attribute or relationship property. It adds conflict
   * tooltips, the target types the user's projects allow, and flags for the client.
   */
  @SuppressWarnings("deprecation")
  private Element buildResourceElement(IMetaProperty property, String displayName, Map<String, IProject> userProjects,
      HttpServletRequest request, Document doc)
  {
    Element resourceElement = doc.createElement("Resource");

    Element uriElement = doc.createElement("URI");
    if (property.getURI() != null)
    {
      uriElement.appendChild(doc.createTextNode(property.getURI()));
    }
    resourceElement.appendChild(uriElement);

    Element shortIdElement = doc.createElement("ShortID");
    if (property.getShortID() != null)
    {
      shortIdElement.appendChild(doc.createTextNode(property.getShortID()));
    }
    resourceElement.appendChild(shortIdElement);

    Element displayNameElement = doc.createElement("DisplayName");
    Element nameElement = doc.createElement("Name");
    Element derivedElement = doc.createElement("Derived");
    Element conflictElement = doc.createElement("ConflictTooltip");
    Element descriptionElement = doc.createElement("Description");
    Element hiddenElement = null;
    // HiddenCondition is emitted only for properties excluded from conditions.
    if (property.isExcludedFromConditions())
    {
      hiddenElement = doc.createElement("HiddenCondition");
      hiddenElement.appendChild(doc.createTextNode("true"));
    }

    Element excludeMultiSelectElement = null;
    Element highlightElement = null;
    // All-related link types get both Highlight and ExcludeMultiSelect.
    if (property.isAllRelatedLinkType())
    {
      highlightElement = doc.createElement("Highlight");
      highlightElement.appendChild(doc.createTextNode("true"));

      // Set the ExcludeMultiSelect flag to true if the property is an "all relationship"
      excludeMultiSelectElement = doc.createElement("ExcludeMultiSelect");
      excludeMultiSelectElement.appendChild(doc.createTextNode("true"));
    }
    // These two URIs also get ExcludeMultiSelect. Only one ExcludeMultiSelect is ever appended,
    // because this assignment replaces the reference.
    if ("RIDW.VW_REQUIRE_REQUIRE_LOOKUP.Decomposition_TRG".equals(property.getURI())
        || "RIDW.VW_REQUIRE_REQUIRE_LOOKUP.Decomposition_SRC".equals(property.getURI()))
    {
        excludeMultiSelectElement = doc.createElement("ExcludeMultiSelect");
        excludeMultiSelectElement.appendChild(doc.createTextNode("true"));
    }

    // Append any conflict tooltip to property display name.
    String conflictTooltip = "";
    String appendConflictToDisplayName = "";
    IMetaProperty.PropertyConflict conflictType = property.getConflict();
    // The conflict kind picks the tooltip message. For relationship properties, short ids ending
    // in _TRG or _inv count as incoming and the rest as outgoing.
    if (conflictType != null)
    {
      switch (conflictType)
      {
        case PropertyNames:
        {
          if (property.isAttribute())
          {
            conflictTooltip = SGSMessages.getClientString("WebUI_Conflict_PropertyNames", request);
          }
          else
          {
            // Is this is an outgoing or incoming relationship
            String propertyId = property.getShortID();
            if (propertyId.endsWith("_TRG") || propertyId.endsWith("_inv"))
            {
              conflictTooltip = SGSMessages.getClientString("WebUI_Conflict_IncomingRelationshipNames", request);
            }
            else
            {
              conflictTooltip = SGSMessages.getClientString("WebUI_Conflict_OutgoingRelationshipNames", request);
            }
          }
          break;
        }
        case PropertyEnumNames:
        {
          conflictTooltip = SGSMessages.getClientString("WebUI_Conflict_PropertyEnumNames", request);
          break;
        }
        case PropertyTargets:
        {
          conflictTooltip = SGSMessages.getClientString("WebUI_Conflict_PropertyTargets", request);
          break;

        }
        case PropertyPrediates:
        {
          if (property.isAttribute())
          {
            conflictTooltip = SGSMessages.getClientString("WebUI_Conflict_PropertyPrediates", request);
          }
          else
          {
            // Is this is an outgoing or incoming relationship
            String propertyId = property.getShortID();
            if (propertyId.endsWith("_TRG") || propertyId.endsWith("_inv"))
            {
              conflictTooltip = SGSMessages.getClientString("WebUI_Conflict_IncomingRelationshipPrediates", request);
            }
            else
            {
              conflictTooltip = SGSMessages.getClientString("WebUI_Conflict_OutgoingRelationshipPrediates", request);
            }
          }
          break;

        }
      }

      // For name, target and predicate conflicts, append the project name or the property ID
      if (conflictType == IMetaProperty.PropertyConflict.PropertyNames || conflictType == IMetaProperty.PropertyConflict.PropertyTargets
          || conflictType == IMetaProperty.PropertyConflict.PropertyPrediates)
      {
        // If the property is only bound to one Project then we can append the Project name to the display name
        Collection<String> projectIds = property.getProjects();
        String projectName = null;
        // Name, target and predicate conflicts get extra detail. A property bound to one project
        // found in userProjects shows " (Name)" after its display name, e.g. "Priority (Alpha)".
        // Otherwise the property id is added to the tooltip, and enum-name conflicts get neither.
        if (projectIds != null && projectIds.size() == 1)
        {
          IProject project = userProjects.get(projectIds.iterator().next());
          if (project != null)
          {
            projectName = project.getName();
          }
        }

        if (projectName != null)
        {
          appendConflictToDisplayName = new StringBuilder(" (").append(projectName).append(")").toString();
        }
        else
        {
          // If the property is bound to more than one project or a single Project that has not been assigned to this query,
          // append the property id to the conflict tooltip.
          String propertyId = property.getShortID();
          conflictTooltip += SGSMessages.getClientString("WebUI_Conflict_AppendPropertyPredicate", request, new Object[]
          { propertyId });
        }
      }
    }
    // ConflictTooltip and Description are always emitted, with empty text when there is nothing to
    // say.
    conflictElement.appendChild(doc.createTextNode(conflictTooltip));
    resourceElement.appendChild(conflictElement);

    String descriptionTooltip = property.getDescription(getLocale(request));
    if (descriptionTooltip == null)
    {
      descriptionTooltip = "";
    }
    descriptionElement.appendChild(doc.createTextNode(descriptionTooltip));
    resourceElement.appendChild(descriptionElement);

    // Filter out the possible types for this property based on the user's access to project areas.
    // If a type is bound to more than one project, the user has to have access to at least one of those projects
    List<IMetaType> possibleTypes = new ArrayList<IMetaType>();
    // A type is kept if no project scoping exists or the type is bound to no project; otherwise at
    // least one of its projects must be among the user's. The cast assumes the concrete
    // MetaProperty class.
    for (IMetaType targetType : ((MetaProperty) property).getTypes())
    {
      if (userProjects == null || userProjects.isEmpty() || targetType.getProjectAreaUris().isEmpty())
      {
        possibleTypes.add(targetType);
      }
      else
      {
        Set<String> targetTypeProjectAreaUris = targetType.getProjectAreaUris();
        for (String projectId : targetTypeProjectAreaUris)
        {
          if (userProjects.keySet().contains(projectId))
          {
            possibleTypes.add(targetType);
            break;
          }
        }
      }
    }

    // A caller-supplied display name wins; otherwise the property's localized name is used.
    if (displayName == null)
    {
      displayName = property.getDisplayName(getLocale(request));
    }
    if (displayName != null)
    {
      displayNameElement.appendChild(doc.createTextNode(new StringBuilder(displayName).append(appendConflictToDisplayName).toString()));
    }
    if (property.getName() != null)
    {
      nameElement.appendChild(doc.createTextNode(property.getName()));
    }
    // Derived is always "false" in this element.
    derivedElement.appendChild(doc.createTextNode("false"));

    // Three mutually exclusive outputs: enumerations get an empty PossibleValues, plus
    // Hierarchical when their values are hierarchical. More than one allowed type gives
    // PossibleTypes. Anything else, including one allowed type, gives a Range built from the
    // property's own type URI.
    if (property.isEnumerationProperty())
    {
      Element possibleValuesEle = doc.createElement("PossibleValues");
      resourceElement.appendChild(possibleValuesEle);

      if (property.isHierarchicalProperty())
      {
        // Add marker to indicate this enumeration property values are hierarchical
        Element hierarchyEle = doc.createElement("Hierarchical");
        hierarchyEle.appendChild(doc.createTextNode("true"));
        resourceElement.appendChild(hierarchyEle);
      }
    }
    else if (possibleTypes != null && possibleTypes.size() > 1)
    {
      Element possibleTypesEle = doc.createElement("PossibleTypes");

      for (int m = 0; m < possibleTypes.size(); m++)
      {
        IMetaType possibleType = possibleTypes.get(m);

        Element type = doc.createElement("Type");
        type.appendChild(doc.createTextNode(possibleType.getURI()));

        // attributes should not indicate the type hierarchy
        if (!property.isAttribute())
        {
          List<IMetaType> superTypes = possibleType.getSuperTypes();
          // A type with no supertypes gets a group name. Otherwise the last supertype that hits
          // one of the three branches decides. Hidden supertypes matching neither special URI
          // leave the value unchanged, so all-hidden ordinary supertypes keep the group.
          boolean addGroupForType = superTypes.isEmpty();
          if (!addGroupForType)
          {
            // default to true in case we skip all supertypes
            addGroupForType = true;

            for (IMetaType superType : superTypes)
            {
              if (!superType.isHidden())
              {
                // a visible supertype keeps the group only for work items
                addGroupForType = possibleType.getURI().equals("http://jazz.net/xmlns/prod/jazz/rtc/cm/1.0/WorkItem");
              }
              else if (superType.getURI().equals("http://open-services.net/ns/cm#ChangeRequest"))
              {
                // special handling for hidden change request supertypes - include the group
                // for the work item type
                addGroupForType = possibleType.getURI().equals("http://jazz.net/xmlns/prod/jazz/rtc/cm/1.0/WorkItem");
              }
              else if (superType.getURI().equals("http://open-services.net/ns/am#Resource"))
              {
                // special handling for the Architecture Element type
                addGroupForType = possibleType.getURI().equals("http://jazz.net/ns/lqe/merge/gensym/am/Architecture%20Element");
              }
            }
          }

          if (addGroupForType)
          {
            appendGroup(type, doc, possibleType.getDisplayName(getLocale(request)));
          }
        }

        possibleTypesEle.appendChild(type);
      }

      resourceElement.appendChild(possibleTypesEle);
    }
    else
    {
      Element range = doc.createElement("Range");

      if (property.isOfUserType())
      {
        // User-typed properties point their Range at the person type instead of their own type
        // URI.
        range.appendChild(doc.createTextNode(personURI));
      }
      else
      {
        String typeUri = property.getTypeURI();
        if (typeUri == null)
        {
          // Thrown up to processMetamodelRequest, so one bad property turns the whole response
          // into a 400.
          throw new IllegalStateException("Property " + property + " has a null typeURI");
        }
        range.appendChild(doc.createTextNode(typeUri));

        if (!property.isAttribute())
        {
          IMetaType type = property.getType();
          if (type != null)
          {
            appendGroup(range, doc, type.getDisplayName(getLocale(request)));
          }
        }
      }

      resourceElement.appendChild(range);
    }

    // Output order is URI, ShortID, ConflictTooltip, Description, then the type block, then
    // DisplayName, Name, Derived and the optional flags.
    resourceElement.appendChild(displayNameElement);
    resourceElement.appendChild(nameElement);
    resourceElement.appendChild(derivedElement);

    if (hiddenElement != null)
    {
      resourceElement.appendChild(hiddenElement);
    }

    if (excludeMultiSelectElement != null)
    {
      resourceElement.appendChild(excludeMultiSelectElement);
    }

    if (highlightElement != null)
    {
      resourceElement.appendChild(highlightElement);
    }

    return resourceElement;
  }

  /**
   * Writes a GroupName child only for a non-null, non-empty name.
   */
  private void appendGroup(Element element, Document doc, String groupName)
  {
    if (groupName != null && !groupName.isEmpty())
    {
      Element group = doc.createElement("GroupName");
      group.appendChild(doc.createTextNode(groupName));
      element.appendChild(group);
    }
  }

  /**
   * Returns the user's projects for the endpoint, keyed by id and drawn from all metamodels bound
   * to its URL. The result is empty when the endpoint, metamodels or projects are missing;
   * buildResourceElement then applies no project filtering.
   */
  private Map<String, IProject> getUserProjects(HttpRequest req, HttpResponse response, Map<String, String[]> paramMap, String dataSourceURL)
      throws IOException, ModelHandleException, MissingParameterException
  {
    Map<String, IProject> userProjects = new HashMap<String, IProject>();

    Set<String> userProjectIds = getUserProjectsParameters(paramMap);
    boolean filterProjectsForDS = (paramMap.get(showAllProjectsParameter) == null);
    UserAccountBean user = getUserAccount(req, response);

    // Find all projects and make a map of all project ids.
    // All metamodels associated with the data source URL are used so that all
    // projects associated with the data source are included.
    if (dataSourceURL != null)
    {
      // Unlike the other lookups, this one reads the store from the current servlet's context
      // rather than from AppConfiguration.
      ITDBResourceStore model2 = (ITDBResourceStore) ServletThreadContext.getCurrent().getServlet().getServletContext()
          .getAttribute("model2");
      EndpointBean endpointBean = model2.getEndpoint(Utils.urlToIndex(dataSourceURL));
      if (endpointBean != null)
      {
        Map<String, IMetaModel> metaModels = MetaModelManager.getInstance().getMetaModelsForEndpointURL(endpointBean.getEndpointURL());
        if (metaModels != null && !metaModels.isEmpty())
        {
          List<IProject> projects = MetaModelManager.getInstance().getEndpointUserProjects(dataSourceURL, user, false,
              new HashSet<IMetaModel>(metaModels.values()), filterProjectsForDS, this);
          // Selected ids that are not among the endpoint's projects are ignored: p0=A and p1=Z
          // against projects A and B give a map holding only A.
          if (projects != null && !projects.isEmpty())
          {
            // Only include the user's selected projects if specified. Otherwise include all the
            // projects
            if (userProjectIds != null && !userProjectIds.isEmpty())
            {
              for (IProject project : projects)
              {
                if (userProjectIds.contains(project.getId()))
                {
                  userProjects.put(project.getId(), project);
                }
              }
            }
            else
            {
              for (IProject project : projects)
              {
                userProjects.put(project.getId(), project);
              }
            }
          }
        }
      }
    }

    return userProjects;
  }

  /**
   * Reads numProjects and then p0 .. p(n-1), each required. An absent or zero count returns null,
   * as does a negative one since the loop then never runs. A non-numeric count throws
   * NumberFormatException.
   */
  private Set<String> getUserProjectsParameters(Map<String, String[]> paramMap) throws MissingParameterException
  {
    String numProjectsString = HttpUtil.getParameter(paramMap, numProjectsParameter);
    int numUserProjects = 0;
    if (numProjectsString != null)
    {
      numUserProjects = Integer.valueOf(numProjectsString);
    }

    if (numUserProjects == 0)
    {
      return null;
    }

    // Duplicates collapse while the first order is kept: numProjects=3 with A, B, A gives {A, B}.
    Set<String> userProjects = new LinkedHashSet<String>();
    for (int projectIndex = 0; projectIndex < numUserProjects; projectIndex++)
    {
      String project = getRequiredParameter(paramMap, new StringBuilder("p").append(projectIndex).toString());
      userProjects.add(project);
    }

    if (userProjects.size() == 0)
    {
      return null;
    }

    return userProjects;
  }

  /**
   * The account stored on the request is used unless it is missing or a functional user. In that
   * case WhoAmIService runs on the same request and response before the account is read from it.
   */
  private UserAccountBean getUserAccount(HttpRequest req, HttpResponse response) throws IOException
  {
    UserAccountBean user = HttpUtil.getUserAccountFromRequest(req);
    if (user == null || user.isFunctionalUser())
    {
      WhoAmIService whoAmIService = new WhoAmIService();
      whoAmIService.service(null, req, response);
      user = whoAmIService.getUserAccount(req, response);
    }
    return user;
  }

  /**
   * The request argument is never read; the first locale of the current thread's servlet request
   * is returned, or null when there is none.
   */
  public static Locale getLocale(HttpServletRequest request)
  {
    Enumeration<Locale> locales = ClientMessages.getLocales(ServletThreadContext.getCurrent().getServletRequest());
    Locale locale = null;
    if (locales != null && locales.hasMoreElements())
    {
      locale = locales.nextElement();
    }
    return locale;
  }

  @Override
  public void doDelete(HttpRequest request, HttpResponse httptResponse) throws IOException
  {
    // Only logs; the response is left untouched.
    logger.trace("doDelete");
  }

  @Override
  public void doPut(HttpRequest request, HttpResponse httptResponse) throws IOException
  {
    // Only logs; the response is left untouched.
    logger.trace("doPut");
  }

  /**
   * Its message, such as "Missing shortid parameter", is sent to the client verbatim by
   * processMetamodelRequest.
   */
  private static class MissingParameterException extends Exception
  {

    private static final long serialVersionUID = 1L;

    private MissingParameterException(String parameterName)
    {
      super(new StringBuilder("Missing ").append(parameterName).append(" parameter").toString());
    }
  }

  /**
   * Checks if the property values are hierarchical
   *
   * @param values
   * @param metaProperty
   *          (optional)
   * @return true if the values are hierarchical otherwise false
   */
  private boolean isTree(List<EnumerationValue> values, IMetaProperty metaProperty)
  {
    // A null property means false whatever the values are. Otherwise it is a tree if the DW
    // extension lists the URI, or the kind is DEREF_TREE_VALUES, or any label holds both the
    // project-area delimiter and '/', or the category delimiter. Labels are read with a null
    // locale.
    if (metaProperty != null)
    {
      if (DWEnumerationExtension.isHierarchicalProperty(metaProperty.getURI()))
      {
        return true;
      }
      EnumPropertyKind enumPropertyKind = metaProperty.getEnumPropertyKind();
      if (EnumPropertyKind.DEREF_TREE_VALUES == enumPropertyKind)
      {
          return true;
      }

      for (EnumerationValue value : values)
      {
        String label = value.getLabel(null);
        if (label.indexOf(ServletConstants.PROJECT_AREA_DELIMITER) > -1 && label.indexOf("/") > -1)
        {
          return true;
        }
        else if (label.indexOf(QueryBuilderConstants.rqmCategoryDelimiter) > -1)
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Runs metamodel initialization outside a client request. It builds a GET request authenticated
   * as the functional user, with an English locale, the servlet request, an HTTP client and a 200
   * response. These are set on this instance before it is handed to MetaModelManager.initialize.
   */
  public void refreshMetamodelInBackground(List<String> endpointURLs) throws ModelHandleException
  {
    // Need to set the HTTP and servlet requests, response to enable authorization and HttpClient
    IMetamodelServletRequest request = new MetamodelServletRequest(AppConfiguration.getInstance().getServletContext(), "GET");
    UserAccountBean functionalUser = AuthenticationUtil.getFunctionalUserAccount(request);
    HttpUtil.addUserAccountToRequest(request, functionalUser);
    HttpRequest httpRequest = new BasicHttpEntityEnclosingRequest("GET", "");
    HttpParams requestParams = new BasicHttpParamsMap();
    List<Locale> locales = new LinkedList<Locale>();
    locales.add(Locale.ENGLISH);
    requestParams.setParameter("com.ibm.team.jfs.request.locale", Collections.enumeration(locales));
    requestParams.setParameter("com.ibm.team.jfs.servlet.request", request);
    requestParams.setParameter("httpClient", HTTPClientManager.getJazzHttpClient());
    httpRequest.setParams(requestParams);
    HttpResponse httpResponse = new BasicHttpResponse(HttpVersion.HTTP_1_1, HttpStatus.SC_OK, "OK");
    setHttpRequest(httpRequest);
    setHttpResponse(httpResponse);
    MetaModelManager.getInstance().initialize(this, endpointURLs);
  }

  /**
   * Returns the endpoint named by the current request's endpoint parameter, caching the result in
   * a request attribute. Boolean.FALSE marks a failed lookup so later calls return null at once;
   * any other attribute type also yields null.
   */
  protected EndpointBean getDataSource()
  {
    HttpServletRequest servletRequest = ServletThreadContext.getCurrent().getServletRequest();
    if (servletRequest == null)
    {
      return null;
    }
    EndpointBean dataSource = null;
    Object reqAttr = servletRequest.getAttribute(REQ_ATTR_DATA_SOURCE);
    if (reqAttr instanceof EndpointBean)
    {
      dataSource = (EndpointBean) reqAttr;
    }
    else if (reqAttr == null)
    {
      // Reads the servlet's own parameter map, not the map built by HttpUtil in
      // processMetamodelRequest.
      Map<String, String[]> paramMap = servletRequest.getParameterMap();
      String dataSourceURL = HttpUtil.getParameter(paramMap, endpointParameter);
      reqAttr = Boolean.FALSE;
      if (dataSourceURL != null && !dataSourceURL.isEmpty())
      {
        ITDBResourceStore model2 = (ITDBResourceStore) AppConfiguration.getInstance().getServletContext().getAttribute("model2");
        try
        {
          // Lookup errors are swallowed so the attribute stays Boolean.FALSE and the method
          // returns null.
          dataSource = model2.getEndpoint(Utils.urlToIndex(dataSourceURL));
          if (dataSource != null)
          {
            reqAttr = dataSource;
          }
        }
        catch (Exception e)
        {
        }
      }
      // If the data source cannot be found cache a dummy object so we don't search again
      // for the Data Source object
      servletRequest.setAttribute(REQ_ATTR_DATA_SOURCE, reqAttr);
    }
    return dataSource;
  }
}
