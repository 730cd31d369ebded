/*
 * Builds a report-generation template for one query through the RPE template builder API. The
 * constructor generates an XSD for the query's results, writes it to a temporary export folder,
 * and creates or loads a template with that schema and a data source registered on it.
 * buildTemplate then lays out a titled container and, by the format chosen through setFormat, book
 * paragraphs, a table or an image, with one header/value pair per result element ordered by the
 * query's variables. Every element is made by createElement, which uses processQuery,
 * processContent with buildDataExpression, and addProperty. The constructor needs a current
 * servlet request, and setFormat must be called before buildTemplate, which saves the template and
 * returns its path.
 */
package com.ibm.team.integration.reporting.ui.rrdg.template;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.icu.util.ULocale;
import com.ibm.rational.rpe.common.auth.AuthenticationException;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.data.expression.ConstantExpression;
import com.ibm.rational.rpe.common.data.expression.DataExpression;
import com.ibm.rational.rpe.common.data.expression.IExpression;
import com.ibm.rational.rpe.common.dataset.DataSource;
import com.ibm.rational.rpe.common.dataset.ModelSchema;
import com.ibm.rational.rpe.common.resources.Messages;
import com.ibm.rational.rpe.common.template.api.DefaultElementNotFoundException;
import com.ibm.rational.rpe.common.template.api.TemplateDocumentBuilder;
import com.ibm.rational.rpe.common.template.api.TemplateException;
import com.ibm.rational.rpe.common.template.model.DataLink;
import com.ibm.rational.rpe.common.template.model.Element;
import com.ibm.rational.rpe.common.template.model.MasterPage;
import com.ibm.rational.rpe.common.template.model.Template;
import com.ibm.rational.rpe.common.utils.AppUtils;
import com.ibm.rational.rpe.common.utils.CommonUtils;
import com.ibm.rational.rpe.common.utils.Credential;
import com.ibm.rational.rpe.common.utils.FileUtils;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.common.utils.RPEException;
import com.ibm.rational.rpe.common.utils.StreamUtils;
import com.ibm.rational.rpe.common.utils.ThreadLocales;
import com.ibm.rational.rpe.common.utils.TranslationUtils;
import com.ibm.rational.rpe.common.utils.XSDSchemaAccessImpl;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;
import com.ibm.team.integration.reporting.data.cache.ExportDataCache;
import com.ibm.team.integration.reporting.data.utils.DataServiceUtil;
import com.ibm.team.integration.reporting.data.utils.ExportUtil;
import com.ibm.team.integration.reporting.data.utils.XSDGenerateUtil;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.beans.VariableBean;
import com.ibm.team.integration.reporting.model.vocabulary.SparqlReporting;
import com.ibm.team.jfs.app.ServletThreadContext;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.emf.common.util.EList;
import org.eclipse.xsd.XSDAttributeDeclaration;
import org.eclipse.xsd.XSDElementDeclaration;

/**
 * Builder, template, schema, data source and query are shared instance state set up once by the
 * constructor; each buildTemplate call adds its elements to that same template.
 */
public class BuildRPETemplate
{
	/**
	 * Created in init with a temp workspace name; buildTemplate derives its default save folder
	 * from the parent of that workspace.
	 */
	private TemplateDocumentBuilder	tBuilder	= null;
	private Template				template	= null;
    /**
     * Stays null until setFormat; when it matches none of the three FORMAT constants,
     * buildTemplate emits only the title and a blank spacer paragraph.
     */
    private String                  format      = null;
    /**
     * Appended as a user-override parameter to the graph image URL when not null or empty.
     */
    private String                  userOverride = null;
    private ModelSchema             modelSchema = null;
    private DataSource              dataSource = null;
    private String                  localSchemaPath = null;
    /**
     * Created by createLocalSchemaFile and deleted at the end of buildTemplate once the template
     * is saved.
     */
    private File                    localSchemaFolder = null;
    /**
     * Read by init for XSD generation and by updateColumnSequence for column order.
     */
    private QueryBean query = null;
    //
    public static final String EXPRESSION_TEXT = "text";
    public static final String EXPRESSION_QUERY = "query";

    //
    public static final String  FORMAT_BOOK        = "book";
    public static final String  FORMAT_TABLE       = "table";
    public static final String  FORMAT_GRAPH       = "graph";

	/**
	 * Any failure in init, checked or not, reaches the caller as one RPEException.
	 */
	public BuildRPETemplate(QueryBean query,String userOverride) throws RPEException
	{
	    this.query = query;
	    this.userOverride = userOverride;
		try
		{
			init();
		}
		catch (Exception ex)
		{
			throw new RPEException(ex);
		}
	}

	/**
	 * Order matters: the XSD file must be written before addSchema reads localSchemaPath, and the
	 * template must exist before the schema and data source are added to it.
	 */
	private void init() throws TemplateException, IOException, RPEException
	{
        String charset = "UTF-8";
        
	    // English request locales keep UTF-8 for the XSD; any other language, such as fr, switches
	    // to ISO-8859-1, and en or EN both match because the comparison ignores case.
	    Locale locale = ServletThreadContext.getCurrent().getServletRequest().getLocale();
	    if (! locale.getLanguage().equalsIgnoreCase(Locale.ENGLISH.getLanguage()))
	    {
	        charset = "ISO-8859-1";
	    }

	    ULocale uLocale = ULocale.forLocale(locale);
	    // The request locale also becomes the thread locale used by the template libraries.
	    ThreadLocales.setThreadLocale(uLocale);
	    
        // The namespace comes from the data service of the query's index, so the schema matches
        // the data that service returns.
        String xsdString = XSDGenerateUtil.generateXSDRPE(query,charset, DataServiceUtil.getDataServiceNameSpace(query.getIndex()));
        localSchemaPath = createLocalSchemaFile(xsdString);
		tBuilder = new TemplateDocumentBuilder(FileUtils.getTempFileName("API_"));

		// Version 2 is passed unchanged to either loadFromFile or create.
		setTemplate(2);

		// The schema is registered as Generic XML under the query title, and the data source then
		// binds to it by schema id.
		modelSchema = tBuilder.addSchema(template, query.getTitle(), "Generic XML", localSchemaPath);
		dataSource = tBuilder.addDataSource(template, query.getTitle(), modelSchema.getId());
	}
	
	/**
	 * Writes the XSD text as UTF-8 into a fresh rpe_template export folder under a file name
	 * computed from the query, and returns the full path that init hands to addSchema.
	 */
	private String createLocalSchemaFile(String xsdString)
	{
	  	String fileName = ExportUtil.computeQueryFilename(query,".xsd");
	  	localSchemaFolder = ExportDataCache.INSTANCE.createExportFolder("rpe_template");
    	String schemaFilePath = new StringBuilder(localSchemaFolder.getAbsolutePath()).append(File.separator).append(fileName).toString();

    	BufferedWriter bw = null;
    	Writer fw = null;
  	
    	try {
    	fw = new OutputStreamWriter(new FileOutputStream(schemaFilePath), "UTF-8");
			bw = new BufferedWriter(fw);
			bw.write(xsdString);

		} catch (IOException e) {
				e.printStackTrace();

		} finally {
		
				// The buffered writer is closed first so its buffer is flushed into the underlying
				// writer before that one is closed.
				StreamUtils.closeStream(bw);
				StreamUtils.closeStream(fw);
		}

		return schemaFilePath;
	}
	
	/**
	 * Loads the product's template.dta if present, otherwise creates an empty template.
	 *
	 * @param version
	 * @throws TemplateException
	 */
	private void setTemplate(int version) throws TemplateException, AuthenticationException
	{
		String productHome = null, pathToTemplate = null;
	    final String NORMAL_TEMPLATE_DTA = "utils/template.dta";
	    
		// If the product home lookup fails, productHome stays null and new File(null, child)
		// resolves utils/template.dta against the working directory instead.
		try
		{
			productHome = AppUtils.getProductHome();
		}
		catch (RPEException ioe)
		{
		}

		pathToTemplate = new File(productHome, NORMAL_TEMPLATE_DTA).getAbsolutePath();
		
		if(FileUtils.fileExists(pathToTemplate))
		{
			template = tBuilder.loadFromFile(pathToTemplate, new Credential("", ""), new TranslationUtils(), version);
		}
		else
		{
			template = tBuilder.create(version);
		}
	}

	/**
	 * A Helper method to add new master page to the template
	 * @param mpName
	 * @param isPortrait
	 * @param paperSizeStr
	 * @return
	 */
	public MasterPage addMasterPage(String mpName, Boolean isPortrait, String paperSizeStr)
	{
	    MasterPage mp = tBuilder.createMasterPage(mpName);
	    // Only landscape is written explicitly; a portrait request leaves the orientation property
	    // as the builder created it.
	    if (! isPortrait) {
	    	Property orientation = PropertyUtils.findPropertyDeep(mp.getLayout(), "page orientation");
	    	if (orientation != null) {
	    	    orientation.setValue(new Value("", "landscape"));
	    	}
	    }

	    // The paper size is set from whatever string is passed; buildTemplate validates it only
	    // for portrait pages, so a landscape call passes the raw value.
	    Property paperSize = PropertyUtils.findPropertyDeep(mp.getLayout(), "paper size");
	    if (paperSize != null) {
	        paperSize.setValue(new Value("", paperSizeStr));
	    }

	    // Registering the page on the template lets elements refer to it by name through their
	    // masterpage property.
	    template.getMasterPages().add(mp);
        return mp;
	}

	/**
	 * Assigns a master page by name through the element's masterpage format property; does nothing
	 * for a null or empty name or when the property is absent.
	 */
	private void handleMasterpage(Element element, String mpName)
	{

		if (!CommonUtils.isNullOrEmpty(mpName))
		{
			Property prop = PropertyUtils.findPropertyDeep(
				element.getFormatInfo(), "masterpage");

			if (prop != null)
			{
				prop.setValue(new Value("", mpName));
			}
		}
	}
	
    /**
     * Build the RPE template for a query report set on an RRDG.
     * 
     * @param query
     * @param repDefBean
     * @param schemaURI
     * @param reportTitle
     * @param tempFolder
     * @param fSize
     * @return
     * @throws RPEException
     * @throws IOException
     */
	public String buildTemplate(QueryBean query, ReportDefinitionBean repDefBean, String schemaURI,
	        String reportTitle, File tempFolder,String fSize,Boolean isPortrait, String paperSizeStr)
	        throws RPEException, IOException
	{
		// Root of the report, named JRS Report and shown in the outline; every other element is
		// nested beneath it.
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("name", "JRS Report");
		properties.put("showinoutline", "true");
        Element topContainer = createElement("container", null, null, null, null, null, properties);

        final String masterPageName = "MP_1";
        boolean isMasterPageRequired = true;

        // Portrait with A4 becomes a4 and gets a master page; portrait with an unknown size such
        // as legal gives null, so no master page is made and the container keeps the template
        // default; landscape always gets a master page with the unvalidated paper size.
        if (isPortrait) 
        {
           paperSizeStr = validatePaperSize(paperSizeStr);
           if (paperSizeStr == null) 
           {
               isMasterPageRequired = false;
           }
        }
        
        if (isMasterPageRequired)
        {
            addMasterPage(masterPageName, isPortrait, paperSizeStr);
        }

        template.getContent().addElement(topContainer);
        if (isMasterPageRequired)
        {
            handleMasterpage(topContainer, masterPageName);
        }
        
        // Reads the schema written in init to learn which elements a result holds.
        XSDSchemaAccessImpl schemaUtil = new XSDSchemaAccessImpl( modelSchema.getSchema());
        Locale locale = ServletThreadContext.getCurrent().getServletRequest().getLocale();
        
        // Maps each result element name to its header text, in schema order.
        Map<String, String> queryAttributes = getElements(schemaUtil, "results/result",repDefBean,locale);

        //Order the query attributes as the query's variables
        queryAttributes = updateColumnSequence(queryAttributes);
		// After reordering, only elements whose names match a query variable remain, in variable
		// order.
		properties = new HashMap<String, String>();
		properties.put("name", "Title");
		properties.put("showinoutline", "true");
		properties.put("style name", "Title");
		
		Element titleParagraph = createElement("paragraph", null, null, null, null, null, properties);
        topContainer.addElement(titleParagraph);
        
        properties = new HashMap<String, String>();
        // Content with no context becomes a constant text expression holding the report definition
        // title.
        Element titleText = createElement("text", null, null, repDefBean.getTitle(), null, null, properties);
        titleParagraph.addElement(titleText);
        
        Element emptyParagraph = createElement("paragraph", null, null, null, null, null, properties);
        topContainer.addElement(emptyParagraph);
        
        // A single space is kept as content because createElement skips only null or empty text,
        // so this paragraph acts as a blank spacer.
        Element emptyText = createElement("text", null, null, " ", null, null, properties);
        emptyParagraph.addElement(emptyText);

        if (queryAttributes != null)
        {
                Element text = null;
                Element image = null;
                Element paragraph = null;
                Element table = null;
                Element headerRow = null;
                Element dataRow = null;
                Element paragraphContainer = null;

                DataLink dataLink = null;

                properties = new HashMap<String, String>();

                if (FORMAT_BOOK.equals(format))
                {
                        properties = new HashMap<String, String>();
                        properties.put("name", "Report Details");
                        properties.put("showinoutline", "true");

                        paragraphContainer = createElement("container", null, null, null, null, null, properties);
                        // Binding the container to results/result makes it the context for every
                        // value element; the returned dataLink is handed to getTextHyperlink for
                        // each attribute.
                        dataLink = tBuilder.setQuery(template, paragraphContainer, "results/result", dataSource.getDataSourceID(), 0, null);

                        topContainer.addElement(paragraphContainer);
                }
                else if (FORMAT_TABLE.equals(format))
                {
                        properties = new HashMap<String, String>();
                        properties.put("name", "Report Details");
                        properties.put("showinoutline", "true");                        
                        // large maps to 16, medium and small to 12 and 8; null or any other value
                        // leaves the default of 12.
                        String fontSize = "12";
                        
                        if (fSize != null)
                        {
                            switch (fSize)
                            {
                                case "large":
                                    fontSize = "16";
                                    break;
                                case "medium":
                                    fontSize = "12";
                                    break;
                                case "small":
                                    fontSize = "8";
                                    break;
                            }
                        }
                        
                        properties.put("font size", fontSize);
                        properties.put("table auto fit", "autofit to window");
                
                        
                        table = createElement("table", null, null, null, null, null, properties);
                        topContainer.addElement(table);

                        properties = new HashMap<String, String>();
                        properties.put("bold", "true");

                        // The bold header row sits directly under the table, while the data row is
                        // nested in the container bound to results/result.
                        headerRow = createElement("row", null, null, null, null, null, properties);
                        table.addElement(headerRow);

                        properties = new HashMap<String, String>();
                        Element container = createElement("container", null, null, null, null, null, properties);
                        dataLink = tBuilder.setQuery(template, container, "results/result", dataSource.getDataSourceID(), 0, null);
                        
                        table.addElement(container);

                        dataRow = createElement("row", null, null, null, null, null, properties);
                        container.addElement(dataRow);

                }
                else if (FORMAT_GRAPH.equals(format))
                {

                        // A URI containing /dataservice?x=1 becomes one containing
                        // /view?x=1&imgType=png, followed by the user-override parameter when one
                        // is set.
                        String imageURL = schemaURI.replace("/dataservice?", "/view?") ;
                        imageURL = imageURL + "&imgType=png" + (CommonUtils.isNullOrEmpty(userOverride) ? "" : "&user-override="+ userOverride);

                        properties = new HashMap<String, String>();

                        // The image takes its data configuration from the schema id; in graph
                        // format the attribute loop below adds nothing.
                        properties.put("inherited data configuration", modelSchema.getId());
                        
                        image = createElement("image", null, null, imageURL, null, null, properties);
                        topContainer.addElement(image);
                        
                }

                properties = new HashMap<String, String>();

	        // Holds names already rendered as half of a link/title pair, so the partner entry is
	        // skipped when the loop reaches it.
	        List<String> doneAttributes = new ArrayList<String>();

                for (Iterator<Map.Entry<String, String>> iterator = queryAttributes.entrySet().iterator(); iterator.hasNext();)
                { // For every query attribute

                	Map.Entry<String, String> entry = iterator.next();

                	if (doneAttributes.contains(entry.getKey()))
                	{
                		continue;
                	}

                	properties = new HashMap<String, String>();

                        String key = entry.getKey();
                	String hyperlinkKey = entry.getKey();

                        String URL = null;
                        String display = null;

                        String headerText = null;

                        // With keys owner and owner_title, reaching owner_title first makes owner
                        // the link target and owner_title the display; an x_title with no x resets
                        // URL and is shown as plain text.
                        if (key.endsWith("_title"))
                        {
                    			URL = key.substring(0, key.lastIndexOf("_title"));

                    			if (queryAttributes.containsKey(URL))
                    			{ //There is no hyperlink without a value
                    				display = key;
                    				hyperlinkKey = URL;
                    			}
                    			else
                    			{
                    				URL = null;
                    			}
                        }

                        // Reaching owner first finds owner_title, so the link targets owner,
                        // displays owner_title, and takes its header from owner_title's label; in
                        // both orders the header is the title column's label.
                        if (queryAttributes.containsKey(key + "_title"))
                        {
                    			URL = key;

                    			display = key + "_title";
                    			headerText = queryAttributes.get(display);
                        }

                        // Without a paired title column the header is the entry's own label.
                        if (headerText == null)
                        {
                            headerText = entry.getValue();
                        }

                        if (FORMAT_BOOK.equals(format))
                        {
                      			// Each attribute gets its own paragraph inside the repeating
                      			// container: bold header text plus a space, then the value
                      			// element.
                      			paragraph = createElement("paragraph", null, null, null, null, null, properties);
                      			paragraphContainer.addElement(paragraph);

                        		// Create the header

                        		properties = new HashMap<String, String>();
                              properties.put("bold", "true");

                              text = createElement("text", null, null, headerText + " ", null, null, properties);
                            	paragraph.addElement(text);

                            	// Now for the content

                           properties = new HashMap<String, String>();

                           text = getTextHyperlink(doneAttributes, display, hyperlinkKey, URL, dataLink);

                        	paragraph.addElement(text);
                        }
                        else if (FORMAT_TABLE.equals(format))
                        {

                        	// The header cell and data cell are added in the same loop step, so
                        	// header and value columns stay aligned.
                        	Element cell = createElement("cell", null, null, null, null, null, properties);

                        	headerRow.addElement(cell);
                        	text = createElement("text", null, null, headerText, null, null, properties);
                        
                        	cell.addElement(text);

                        	cell = createElement("cell", null, null, null, null, null, properties);

                        	dataRow.addElement(cell);

                            text = getTextHyperlink(doneAttributes, display, hyperlinkKey, URL, dataLink);

                        	cell.addElement(text);
                        }
                }

                properties = new HashMap<String, String>();

                // A trailing blank paragraph inside the repeating container separates consecutive
                // results in book format.
                if (FORMAT_BOOK.equals(format))
                {
                	paragraph = createElement("paragraph", null, null, null, null, null, properties);
                	paragraphContainer.addElement(paragraph);
                	text = createElement("text", null, null, " ", null, null, properties);
                	paragraph.addElement(text);

                }
            }
            else
            {
                throw new RPEException(Messages.getInstance().getMessage("webResource.jrs.report.no_attributes"));
            }

		// Save the template
		String snippetPath = null;

		// Without a temp folder the file goes next to the builder workspace; either way its name
		// is template_ plus the query file name with .dta, passed through getTempFileName.
		if (tempFolder == null)
		{
			snippetPath = FileUtils.getTempFileName(new File(tBuilder.getWorkSpace()).getParent(), "template_" + ExportUtil.computeQueryFilename(query, ".dta"), "");
		}
		else
		{
			snippetPath = FileUtils.getTempFileName(tempFolder.getAbsolutePath(),
					"template_" + ExportUtil.computeQueryFilename(query, ".dta"), "");
		}
		
		tBuilder.saveToFile(template, snippetPath);

		// The schema folder from init is removed only after the template has been saved.
		if (localSchemaFolder != null)
		{
			ExportDataCache.INSTANCE.deleteExportFolder(localSchemaFolder);
		}

		return snippetPath;
	}

    /**
     * Validates the paperSizeStr; returns "letter" or "a4" for a matching value,
     * otherwise (including null or empty) returns null.
     * @param paperSizeStr
     * @return
     */
    private String validatePaperSize(String paperSizeStr)
    {
        String result = null;
        if (paperSizeStr == null || paperSizeStr.trim().length() == 0) {
            result = null;
        } 
        else if (paperSizeStr.equalsIgnoreCase("letter")) 
        {
            result = "letter";
        } 
        else if (paperSizeStr.equalsIgnoreCase("a4"))
        {
            result = "a4";
        }

        return result;
    }
	
	/**
	 * Rebuilds the map in the order of query.getDataTypes(), dropping attributes without a
	 * matching variable; variables b,a with attributes a,b,c give b,a, and null variables give an
	 * empty map.
	 */
	private Map<String, String> updateColumnSequence(Map<String, String> queryAttributes) 
	{
	    Map<String, String> seqQueryAttribute = new LinkedHashMap<String, String>();
	    List<VariableBean> variables = query.getDataTypes();
        if (variables != null) 
        {
            for (VariableBean variableBean : variables) 
            {
                if (queryAttributes.containsKey(variableBean.getName()))
                {
                    seqQueryAttribute.put(variableBean.getName(), queryAttributes.get(variableBean.getName()));
                }
            }
            return seqQueryAttribute;
        }
	    
        return seqQueryAttribute;
    }

    /**
     * With a display column, builds a hyperlink whose content is the link column and whose display
     * property is a data expression for the display column, and marks both names done; otherwise
     * builds a plain data-bound text element. The context handle is non-empty in both branches, so
     * createElement makes query expressions, and dataLink must be set, which holds only in book
     * and table formats.
     */
    private Element getTextHyperlink(List<String> doneAttributes, String display, String key, String URL, DataLink dataLink)
            throws DefaultElementNotFoundException, RPEException, IOException
	  {
		  	Element element = null;
		  	Map<String, String>  properties = new HashMap<String, String>();
		  	
		  	if (!CommonUtils.isNullOrEmpty(display))
		  	{
		  		doneAttributes.add(URL);
		  		doneAttributes.add(display);
		  		properties.put("style name", "InternalHyperlink");
		  			
		  		element = createElement("hyperlink", null, null, key, dataLink.getHandle(),
		  			dataLink, properties);
		  				
		  		Property prop = PropertyUtils.findPropertyDeep(element.getFormatInfo(), "display");
		  					
		  		if (prop != null)
		  		{				  	 
		  			prop.setValue(new Value("expression", buildDataExpression(EXPRESSION_QUERY, display, dataLink.getHandle(), dataLink)));
		  		}
		  	}
		  	else
		  	{
		  		element = createElement("text", null, null, key, dataLink.getHandle(), dataLink, properties);
		  			
		  	}
		  		
		  	return element;
	  }
	
	/**
	 ** Returns the result element names mapped to their column titles, localized where available.
	 ** @param schemaUtil
	 ** @param path
	 ** @param repDefBean
	 ** @param locale
	 ** @return
	 **/
	private Map<String, String> getElements(XSDSchemaAccessImpl schemaUtil, String path, ReportDefinitionBean repDefBean, Locale locale)
	{
		
		Map<String, String> columnTitleLocaleMap = new HashMap<String, String>();
		// The request language is set on the bean before its report definition model is read.
		repDefBean.setLocale(locale.getLanguage());
		Model repDefModel = repDefBean.getReportDefinitionModel();
		
		// For each report data item with a display value variable, a title tagged with exactly the
		// request language wins and stops the scan; otherwise the last untagged title is used,
		// possibly null. Titles Owner and Proprietaire@fr give Proprietaire for fr and Owner for
		// de, while a fr-CA tag would not match fr.
		ResIterator columns = repDefModel.listResourcesWithProperty(RDF.type, SparqlReporting.ReportQueryDataItem);
		while (columns.hasNext())
		{
			Resource column = columns.next();
			String columnTitle = null;
			String defaultTitle = null;
			Statement variableProperty = column.getProperty(SparqlReporting.reportQueryDisplayValueVariable);
			if(variableProperty != null)
			{
				String displayValue = variableProperty.getString();
				StmtIterator titleIter = column.listProperties(DCTerms.title);
				while(titleIter.hasNext()) 
				{
					Statement stmt = titleIter.next();
					String lang = stmt.getLanguage();
					String title = stmt.getString();
					if(lang == null || lang.length() == 0) 
					{
						defaultTitle = title;
					}
					else if(lang.equals(locale.getLanguage())) 
					{
						columnTitle = title;
						break;
					}
				}
				if(columnTitle == null) 
				{
					columnTitle = defaultTitle;
				}
				columnTitleLocaleMap.put(displayValue, columnTitle);
			}
		}
		
	  // Lists the child elements of results/result from the schema generated in init.
	  XSDElementDeclaration decl = schemaUtil.getElementDecl(path);

	  Iterator<XSDElementDeclaration> iterator = XSDSchemaAccessImpl.getElements(decl).iterator();

	  Map<String, String> attributes = new LinkedHashMap<String, String>();
	  
	  String attrName = null; //to store attribute names

	  while (iterator.hasNext())
	  {
		  XSDElementDeclaration element = iterator.next();
		  

		  	// The label starts as the element name; the first appinfo with a label child replaces
		  	// it.
		  	attrName = element.getName();
		  	
		  	//This is to take care of the attribute titles
		  	EList<org.w3c.dom.Element> informations = element.getAnnotation().getApplicationInformation();
		  	for (org.w3c.dom.Element el : informations)
		  	{
		  		String name = el.getLocalName();
		  		//if not appinfo, continue to next information
		  		if(!"appinfo".equals(name.toLowerCase())) 
		  		{
		  			continue;
		  		}
		  		try 
		  		{
		  			// When an appinfo has no label, item(0) is null, the resulting exception is
		  			// caught and the next appinfo is tried.
		  			attrName = el.getElementsByTagName("label").item(0).getTextContent();
		  			break;
		  		}
		  		catch(Exception ex) 
		  		{
		  			continue;
		  		}
		  	}
		  
		  	// A non-blank report definition title overrides both, so precedence is localized
		  	// title, then appinfo label, then element name.
		  	if(columnTitleLocaleMap.get(element.getName()) !=null && !columnTitleLocaleMap.get(element.getName()).trim().isEmpty())
	  		{
		  		attrName = columnTitleLocaleMap.get(element.getName());
	  		}
			  		
			// Keyed by element name, so a repeated name overwrites its label while the map keeps
			// schema order.
			attributes.put(element.getName(), attrName);
	  }
	  
	  return attributes;
	
	}

	/**
	 * Makes an element of the given type, then in order sets its name metadata, binds an optional
	 * query, sets content (a query expression when a context is given, otherwise constant text),
	 * and applies properties; keys the element lacks are ignored.
	 */
	private Element createElement(String elementType, String query, String name, String content, String context,
		DataLink dataLink, Map<String, String> properties) throws DefaultElementNotFoundException, RPEException,
		IOException
	{
		Element newElement = tBuilder.makeElement(elementType);

		if (!CommonUtils.isNullOrEmpty(name))
		{
			Property prop = PropertyUtils.findPropertyDeep(newElement.getMetadata(), "name");

			if (prop != null)
			{
				prop.setValue(new Value("", name));
			}
		}

		if (!CommonUtils.isNullOrEmpty(query))
		{
			processQuery(newElement, dataLink, query, context);
		}

		if ((content != null) && !"".equals(content))
		{
			String type = EXPRESSION_TEXT;

			if (!CommonUtils.isNullOrEmpty(context))
			{
				type = EXPRESSION_QUERY;
			}

			processContent(newElement, content, type, context, dataLink);
		}
		
		if(properties != null)
		{
			for (Map.Entry<String, String> entry : properties.entrySet())
			{
				addProperty(newElement, entry.getKey(), entry.getValue());
			}
		}

		return newElement;
	}

	private void processQuery(Element element, DataLink dl, String query, String context) throws RPEException
	{
		DataLink ctxLink = null;

		if (!CommonUtils.isNullOrEmpty(context))
		{
			ctxLink = dl;
			// Makes the query relative to the context link: with context QName results/result, the
			// query results/result/title drops 14 characters plus the separator, leaving title.
			query = query.substring(ctxLink.getAbsoluteQName().length() + 1);
		}

		tBuilder.setQuery(template, element, query, dataSource.getDataSourceID(), 0, ctxLink);
	}

	private void processContent(Element element, String content, String type, String contextId, DataLink dl)
	throws RPEException
	{

		IExpression expression = buildDataExpression(type, content, contextId, dl);
		element.setContent(expression);
	}

	/**
	 * Searches format info first and metadata second, so a key found in format info is never
	 * written to metadata.
	 */
	private void addProperty(Element element, String key, String value)
	throws IOException, RPEException
	{

		Property prop = PropertyUtils.findPropertyDeep(element.getFormatInfo(), key);

		if (prop != null)
		{
			prop.setValue(new Value("", value));
		}
		else
		{
			prop = PropertyUtils.findPropertyDeep(element.getMetadata(), key);

			if (prop != null)
			{
				prop.setValue(new Value("", value));
			}
		}
	}

	/**
	 * Text type gives a ConstantExpression; query type gives a DataExpression bound to the link's
	 * context; any other type throws with the type appended to the message.
	 */
	private IExpression buildDataExpression(String type, String queryText, String contextId, DataLink dl)
	throws RPEException
	{

		IExpression expression = null;

		if (EXPRESSION_TEXT.equals(type))
		{
			expression = new ConstantExpression();
		}
		else if (EXPRESSION_QUERY.equals(type))
		{
			expression = new DataExpression();
			// Keeps only the last path segment, so results/result/owner_title becomes owner_title.
			if (queryText.lastIndexOf("/") != -1)
				queryText = queryText.substring(queryText.lastIndexOf("/") + 1);

			expression.setComponent("context", dl.getHandle());

			XSDSchemaAccessImpl xsdAccess = new XSDSchemaAccessImpl(dl.getDeclaration().getSchema());

			String absQName = dl.createAbsoluteExpressQName(queryText);

			// A qualified name ending in a bracket is treated as an attribute and resolved by
			// matching the expression's QName against the link declaration's attributes; anything
			// else is resolved as an element declaration.
			if (absQName.endsWith("]")) {

				//attribute expression

				XSDAttributeDeclaration attrDecl = null;

				for (XSDAttributeDeclaration aDecl : xsdAccess.getAttributes(dl.getDeclaration())) {
					if (((DataExpression) expression).getQName().equals(aDecl.getName())) {
						attrDecl = aDecl;
						break;
					}
				}				
				
				((DataExpression) expression).setAttribute(attrDecl);
				((DataExpression) expression).setDataExpressionType(DataExpression.DataExpressionType.ATTRIBUTE);

			} else {

				//element expression
				
				((DataExpression) expression).setElement(xsdAccess.getElementDecl(absQName));
				((DataExpression) expression).setDataExpressionType(DataExpression.DataExpressionType.ELEMENT);
			}

			((DataExpression) expression).setLink(dl);
		}
		else
		{
			throw new RPEException(SGSMessages.getString("RPE_RRDG_LOG_INVALID_EXPRESSION_TYPE") + type);
		}

		// Both branches store the possibly shortened text as the expression's content component.
		expression.setComponent("content", queryText);
		return expression;
	}

    /**
     * @return the format
     */
    public String getFormat()
    {
        return format;
    }

    /**
     * @param format the format to set
     */
    public void setFormat(String format)
    {
        // Should be one of the FORMAT constants before buildTemplate runs; any other value
        // produces only the title part.
        this.format = format;
    }
}
