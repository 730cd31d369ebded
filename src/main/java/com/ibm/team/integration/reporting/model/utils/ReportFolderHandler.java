/*
 * Keeps a tree of report folders in the resource store held under the servlet context attribute
 * "model2". It creates, renames, lists, moves, copies and recursively deletes folders, and moves
 * or copies the report definitions inside them. Folders are addressed by integer index, which
 * Utils turns into folder URLs; store listings come back as "name::url" strings that are split on
 * the first "::". Public operations serialize per user by synchronizing on a lock from a static
 * map shared by every instance. setRequest must be called before any method that checks roles,
 * reads headers or builds localized messages. Failures are reported as localized text appended to
 * a caller-supplied StringBuffer, together with a false return or a rethrown exception.
 */
package com.ibm.team.integration.reporting.model.utils;

import com.ibm.team.integration.reporting.common.beans.ResourceBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;
import com.ibm.team.integration.reporting.model.beans.FolderBean;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionListBean;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionReferenceBean;
import com.ibm.team.integration.reporting.model.exceptions.InfoInsufficientException;
import com.ibm.team.integration.reporting.model.exceptions.ReportDefinitionIOException;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;
import com.ibm.team.integration.reporting.model.stores.TDBReportDefinitionResourceOperations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.DatatypeConverter;

import org.apache.log4j.Logger;

public class ReportFolderHandler{

	/**
	 * Index of the top-level folder. The system folders are created under it, and
	 * isParentBeingMovedOrCopiedToChild rejects any folder list that contains it.
	 */
	public static final int ROOT_FOLDER_ID = 0;
	/**
	 * Index the constructor probes to decide whether the Draft folder is missing. The folder it
	 * then creates gets whatever index nextFolderIndex hands out.
	 */
	public static final int DRAFT_FOLDER_ID = 1;
	public static final int IMPORTS_FOLDER_ID = 2;

	private static Logger folderHandlerLogger = Logger.getLogger(ReportFolderHandler.class.getName());

	/**
	 * Used for role checks, the Accept-Language header and message localization. It stays null
	 * until setRequest is called.
	 */
	private HttpServletRequest request;

	/**
	 * One lock object per user URL, shared across all handler instances and never removed. A null
	 * key is allowed, so the calls that pass a null user all share a single lock.
	 */
	private static Map<String,Object> userLocks = new HashMap<String,Object>(); 

	/**
	 * Runs the system-folder check on every construction, so each new handler makes store lookups
	 * before it is used.
	 */
	public ReportFolderHandler(){
		addSystemFolder();
	}

	private Object getUserLock(String userURL)
	{
		// The lookup and insert happen under the map's monitor, so two threads asking for the same
		// URL at once receive the same object. Without this they could each create their own lock
		// and fail to exclude each other.
		synchronized (userLocks) {
			Object lock = userLocks.get(userURL);
			if(lock == null)
			{
				lock = new Object();
				userLocks.put(userURL, lock);
			}
			return lock;
		}
	}

	//Create default folders
	private void addSystemFolder(){
		// Each system folder that is missing is created under the root through addFolder. An
		// SGGeneralException is only logged, so construction goes on even when the store fails.
		ITDBResourceStore model2 = ((ITDBResourceStore)AppConfiguration.getInstance().getServletContext().getAttribute("model2"));
		try {
			FolderBean fbSys = model2.getFolder(DRAFT_FOLDER_ID);
			if(fbSys == null){
				FolderBean fb = new FolderBean("Draft",
						"",
						"",
						"",
						"",
						Utils.indexToFolderUrl(ROOT_FOLDER_ID),
						null);
				addFolder(fb);
			}

			fbSys = model2.getFolder(IMPORTS_FOLDER_ID);
			if(fbSys == null){
				FolderBean fb = new FolderBean("Imported",
						"",
						"",
						"",
						"",
						Utils.indexToFolderUrl(ROOT_FOLDER_ID),
						null);
				addFolder(fb);
			}

		} catch (SGGeneralException e) {
			folderHandlerLogger.error(e.getMessage());
		}


	}

	private void addUserHomeFolder(){
		FolderBean fb;
		// Creates a "Draft" folder under the root without checking first. Because addFolder
		// renames duplicates, a second call yields "Draft (2)".
		fb = new FolderBean("Draft",
				"",
				"",
				"",
				"",
				Utils.indexToFolderUrl(ROOT_FOLDER_ID),
				null);

		try {
			addFolder(fb);
		} catch (SGGeneralException e) {
			folderHandlerLogger.error(e.getMessage());
		}
	}

	//Check if a folder exists
	private boolean checkIfFolderExists(String parentURL,String folderName) throws SGGeneralException{
		// Exact, case-sensitive comparison against the part of each sibling entry before its first
		// "::". This relies on every listed entry containing "::".
		ITDBResourceStore model2 = ((ITDBResourceStore)AppConfiguration.getInstance().getServletContext().getAttribute("model2"));
		List<String> subFolderList = model2.getContentsInFolder(parentURL,"folders",null,null);
		for (String folder : subFolderList) {
			if(folderName.equals(folder.substring(0,folder.indexOf("::")))){ 
				return true;	
			}
		}
		return false;			
	}

	/**
	 * Returns the first candidate "folderName (i)", counting i up from 2, that no sibling in
	 * parentURL already has. The sibling list is read once, before the loop. For each i, a sibling
	 * counts as a match only if the text between its first "(" and first ")" equals i and its
	 * whole name equals the candidate. Example: with siblings "Report" and "Report (2)", i=2
	 * matches and i=3 does not, so the result is "Report (3)". Callers invoke this only after
	 * finding the plain name taken.
	 */
	private String provideModifiedName(String parentURL,String folderName) throws SGGeneralException{
		String newFolderName = null;
		boolean matched = false;
		int index =2;
		ITDBResourceStore model2 = ((ITDBResourceStore)AppConfiguration.getInstance().getServletContext().
				getAttribute("model2"));
		List<String> subFolderList = model2.getContentsInFolder(parentURL,"folders",null,null);

		for(int i=2;i<Integer.MAX_VALUE;i++){
			matched = false;
			for (String folder : subFolderList) {
				String currentSubFolderName = folder.substring(0,folder.indexOf("::"));
				if(currentSubFolderName.indexOf("(")!=-1 && currentSubFolderName.indexOf(")")!=-1){
					if( (String.valueOf(i)).equals(currentSubFolderName.substring(
							currentSubFolderName.indexOf("(")+1, currentSubFolderName.indexOf(")")))){
						newFolderName = folderName + " ("+ i + ")";
						if(newFolderName.equals(folder.substring(0,folder.indexOf("::")))){ 
							matched = true;	
							index = i;
							break;
						}		
					}
				}
			}

			if(matched == false){
				return folderName + " ("+ i + ")";
			}
		}

		// Reached only if every i below Integer.MAX_VALUE matched a sibling.
		if(matched == true){
			newFolderName = folderName + " ("+ ++index + ")";
			return newFolderName;			
		}		
		else{
			return folderName;
		}
	}

	//Add a new folder
	public FolderBean addFolder(FolderBean bean) throws SGGeneralException{
		int index = 0;
		ITDBResourceStore model2 = ((ITDBResourceStore)AppConfiguration.getInstance().getServletContext().getAttribute("model2"));
		// The index is reserved and the URL is set before creation, so the bean's folder URL is
		// known in advance and can be used to read the stored folder back afterwards.
		index = model2.nextFolderIndex();
		bean.setFolderURL(Utils.indexToFolderUrl(index));

		// The passed bean is mutated. Its URL is always set, and its title gets a suffix when a
		// sibling already has that name. Example: adding "Q1" next to an existing "Q1" stores "Q1
		// (2)".
		if(checkIfFolderExists(bean.getParentFolder(),bean.getTitle()) == false){
			index = model2.createFolder(bean);
			// Returns the store's re-read copy rather than the argument, and null when the
			// read-back finds nothing.
			FolderBean b = model2.getFolderDetails(bean.getFolderURL());
			if(b!=null)
				return b;
		}
		else{
			bean.setTitle(provideModifiedName(bean.getParentFolder(),bean.getTitle()));
			index = model2.createFolder(bean);
			FolderBean b = model2.getFolderDetails(bean.getFolderURL());
			if(b!=null)
				return b;
		}

		return null;
	}

	//Add a new folder
	public FolderBean addNewFolder(String userURL, String name, String description, int parentId, StringBuffer errorKey) throws SGGeneralException{
		Object userLock = getUserLock(userURL);
		synchronized (userLock) {
			FolderBean fb = new FolderBean(name,
					description,
					userURL,
					"",
					"",
					Utils.indexToFolderUrl(parentId),
					null);
			try {
				// Store failures are both appended to errorKey and rethrown, so callers receive a
				// message and an exception.
				return addFolder(fb);
			} catch (SGGeneralException e) {
				folderHandlerLogger.error(e);
				errorKey.append(SGSMessages.getClientString("WebUI_FolderCannotBeCreated", request));
				throw e;
			}				
		}
	}

	//Delete list of folders
	public boolean deleteFolders(String userURL,List<Integer> folderIds,String locale,StringBuffer errorKey)
			throws SGGeneralException{
		// Each id is processed in turn, and a reported success is confirmed by re-reading the
		// folder. A folder that is still found counts as a failure. A thrown exception ends the
		// loop, leaving earlier deletions in place. Returns true only when every folder is gone.
		boolean someError = false;
		for(int folderID : folderIds){
			try {				
				if(deleteFolder(folderID,userURL,locale,errorKey) == true){
					FolderBean b = getFolderDetails(userURL, folderID,errorKey);
					if(b!=null){
						errorKey.append(SGSMessages.getClientString("WebUI_FolderCannotBeDeleted", request));
						someError = true;
					}
				} else {
					someError = true;
				}
			} catch (SGGeneralException e) {
				errorKey.append(SGSMessages.getClientString("WebUI_FolderCannotBeDeleted", request));
				folderHandlerLogger.error(e);
				throw e;
			}
		}	
		return !someError;
	}

	//Move reports to another folder
	public boolean moveReportsToFolder(String userURL,List<Integer> reportIds,int targetParentId,StringBuffer error) 
	{
		// An empty or null list returns true before any lock is taken or the request is touched.
		if(reportIds == null || reportIds.isEmpty())
		{
			//Nothing to move
			return true;
		}
		Object userLock = getUserLock(userURL);
		synchronized (userLock) {
			String parentURL = null;
			boolean anyError = false;
			parentURL = Utils.indexToFolderUrl(targetParentId);
			ServletContext sc = AppConfiguration.getInstance().getServletContext();
			// ReportManager or JazzAdmins may move any report. Other users may move only reports
			// they created or contribute to.
			boolean isAdmin = request.isUserInRole("ReportManager") || request.isUserInRole("JazzAdmins");
			for(int reportId : reportIds)
			{				
				ITDBResourceStore model2 = (ITDBResourceStore)sc.getAttribute("model2");
				ReportDefinitionBean repBean = null;
				try {
					repBean = model2.getReportDefinition(SR_Utils.indexToReportDefinitionUrl(reportId));
					// A missing report appends one message and stops the loop, so the ids after it
					// are not moved.
					if(repBean == null){
						error.append(SGSMessages.getClientString("WebUI_MoveFromReportDoesNotExist", request, new Object[] {":"}));
						anyError = true;
						break;
					}
					if(repBean != null && (repBean.isContributorOrCreator(userURL) || isAdmin)){
						// The new parent is set on the loaded bean and then persisted. Reports are
						// moved one at a time, so an earlier success stays even if a later report
						// fails.
						repBean.addParentURL(parentURL,repBean.getReportDefinitionModel());
						TDBReportDefinitionResourceOperations.updateParentFolder(model2, sc, repBean);
					} else {
						String ErrorString = (repBean != null) ? repBean.getTitle() : String.valueOf(reportId);
						error.append(SGSMessages.getClientString("NoPermissionsToDeleteMove", request, new Object[] {ErrorString}));
						anyError = true;
					}
				} catch (ModelHandleException | ReportDefinitionIOException | InfoInsufficientException e) {
					folderHandlerLogger.error(e);
					String ErrorString = (repBean != null) ? repBean.getTitle() : String.valueOf(reportId);
					error.append(SGSMessages.getClientString("NoPermissionsToDeleteMove", request, new Object[] {ErrorString}));
					anyError = true;					
				}
			}
			return !anyError;
		}
	}

	//Move folders from one parent folder to another
	public boolean moveFoldersToFolder(String userURL,
			List<Integer> folderIds,
			int targetParentId,
			String locale,
			StringBuffer error) throws SGGeneralException{
		Object userLock = getUserLock(userURL);
		synchronized (userLock) {
			boolean hasError = false;
			// Rejects the whole request before anything changes if the target lies under any
			// folder being moved, or if the root is in the list.
			boolean isParentBeingMovedToChild = isParentBeingMovedOrCopiedToChild(folderIds,targetParentId);

			if(isParentBeingMovedToChild){
				error.append(SGSMessages.getClientString("WebUI_FolderCannotBeMovedToSubFolders", request));
				hasError = true;
				return !hasError; 
			}

			String parentFolder = Utils.indexToFolderUrl(targetParentId);
			StringBuffer tempStrBuf = new StringBuffer();
			for(int folderId : folderIds){
				// A folder equal to the target is reported separately, because the ancestor walk
				// starts from the target's parent and never compares the target itself.
				if(folderId != targetParentId){
					// canDeleteFolder doubles as the move permission. The user must be creator,
					// contributor or admin for every report in the folder's entire subtree.
					if(canDeleteFolder(folderId,userURL,locale)==true){
						FolderBean fBean = null;					
						ITDBResourceStore model2 = ((ITDBResourceStore)AppConfiguration.getInstance().
								getServletContext().getAttribute("model2"));
						try {
							fBean = model2.getFolder(folderId);
							if(fBean!=null){
								// Only the moved folder's own record is rewritten here; nothing
								// below it is touched.
								fBean.setParentFolder(parentFolder);
								if(model2.updateFolder(fBean) == true){
									String ErrorString = (fBean != null) ? fBean.getTitle() : fBean + "";
									error.append(SGSMessages.getClientString("NoPermissionsToDeleteMoveFolder", request, new Object[] {ErrorString}));
									hasError = true;
								}
							}
							else{
								error.append(SGSMessages.getClientString("WebUI_MoveFromFolderDoesNotExist", request, new Object[] {":"}));
								hasError = true;
							}
						} catch (ModelHandleException e) {
							folderHandlerLogger.error(e);
							String ErrorString = (fBean != null) ? fBean.getTitle() : fBean + "";
							error.append(SGSMessages.getClientString("NoPermissionsToDeleteMoveFolder", request, new Object[] {ErrorString}));
							hasError = true;
						}
					} else{
						// tempStrBuf is a scratch buffer; any message getFolderDetails might add
						// to it is discarded.
						error.append(SGSMessages.getClientString("WebUI_FolderContainsNonDeletable", 
								request,new Object[]{getFolderDetails(userURL,folderId,tempStrBuf).getTitle4UI()}));
						hasError = true;
					}
				} else{      //folderId == targetParentId
					error.append(SGSMessages.getClientString("WebUI_FolderCannotBeMovedToItself",
							request,new Object[]{getFolderDetails(userURL,folderId,tempStrBuf).getTitle4UI()}));
					hasError = true;
				}
			}

			return !hasError;
		}
	}

	//Set a name for the specified folder 
	public boolean setFolderName(String userURL,int folderId,String folderName,StringBuffer errorKey)
			throws ModelHandleException 
	{
		// The name is trimmed first. Keeping the current title, or choosing one no sibling has,
		// stores it as-is; otherwise a suffix is added. Example: renaming to "Sales" beside an
		// existing "Sales" stores "Sales (2)".
		Object userLock = getUserLock(userURL);
		synchronized (userLock) {
			ITDBResourceStore model2 = ((ITDBResourceStore)AppConfiguration.getInstance().getServletContext().getAttribute("model2"));
			FolderBean fb = model2.getFolder(folderId);
			if(fb != null){
				try 
				{
					folderName = folderName.trim();
					if(fb.getTitle().equals(folderName) || checkIfFolderExists(fb.getParentFolder(),folderName) == false){
						fb.setTitle(folderName);
					} else {
						fb.setTitle(provideModifiedName(fb.getParentFolder(),folderName));
					}
				} 
				catch (SGGeneralException e) 
				{
					errorKey.append(SGSMessages.getClientString("WebUI_CannotModifyFolder", request,new Object[] 
							{String.valueOf(folderId)}));
				}
			}
			else{
				errorKey.append(SGSMessages.getClientString("WebUI_FolderNotDeleted",
						request,new Object[]{String.valueOf(folderId)}));

			}
			model2.updateFolder(fb);
		}
		// Always returns true, so callers must inspect errorKey to learn about failures.
		return true;
	}

	//Set a description for the specified folder
	public boolean setFolderDescription(String userURL, int folderId, String description, StringBuffer errorKey)
			throws ModelHandleException {
		Object userLock = getUserLock(userURL);
		synchronized (userLock) {
			ITDBResourceStore model2 = ((ITDBResourceStore)AppConfiguration.getInstance().getServletContext().getAttribute("model2"));
			FolderBean fb = model2.getFolder(folderId);
			if(fb!=null){
				// The description is stored exactly as given, with no trimming or duplicate check.
				fb.setDescription(description);
			}
			else{
				errorKey.append(SGSMessages.getClientString("WebUI_FolderNotDeleted", request , new Object[]{String.valueOf(folderId)}));
			}

			model2.updateFolder(fb);
		}

		return true;
	}


	//Get folder details for the specified folder
	public FolderBean getFolderDetails(String userURL, int folderId, StringBuffer errorKey) throws SGGeneralException {
		Object userLock = getUserLock(userURL);
		synchronized (userLock) {
			ITDBResourceStore model2 = ((ITDBResourceStore)AppConfiguration.getInstance().getServletContext().getAttribute("model2"));
			FolderBean fb = null;
			// Returns null when the store has no folder at that URL. errorKey is never written
			// here.
			fb = model2.getFolderDetails(Utils.indexToFolderUrl(folderId));
			return fb;
		}
	}

	//Get subFolders under the specified folder
	public List<FolderBean> getSubFolders(String userURL,int folderId) throws SGGeneralException {
		Object userLock = getUserLock(userURL);
		synchronized (userLock) {
			List<FolderBean> subFolders = new ArrayList<FolderBean>();
			ITDBResourceStore model2 = ((ITDBResourceStore)AppConfiguration.getInstance().getServletContext().getAttribute("model2"));
			List<String> subFoldersDetails = model2.getContentsInFolder(Utils.indexToFolderUrl(folderId),"folders",null,null);
			for (String eachFolder : subFoldersDetails) {
				// The text after the first "::" of each entry is the subfolder URL. A null detail
				// lookup is added to the list as-is.
				String folderID = eachFolder.substring(eachFolder.indexOf("::") + 2,eachFolder.length());
				FolderBean subFolder = model2.getFolderDetails(folderID);			
				subFolders.add(subFolder);
			} 
			return subFolders;
		}
	}

	//Get reports in the specified folder
	public List<ResourceBean> getFolderReports(String userURL,int folderId, String locale) throws SGGeneralException { 
		Object userLock = getUserLock(userURL);
		synchronized (userLock) {
			List<ResourceBean> reports = new ArrayList<ResourceBean>();
			ServletContext sc = AppConfiguration.getInstance().getServletContext();
			ITDBResourceStore model2 =(ITDBResourceStore)((sc.getAttribute("model2")));

			String language = null;

			String langHeader = null;
			// Any failure reading the header, including a null request, is logged. langHeader then
			// stays null and is passed on to StringUtils.getLanguage.
			try{
				langHeader = request.getHeader("Accept-Language"); 
			} catch(Exception e){
				folderHandlerLogger.error("Unable to get browsers language", e);
			}
			language = StringUtils.getLanguage(langHeader);


			ReportDefinitionListBean repList = TDBReportDefinitionResourceOperations.getReportDefinitionList(model2,sc,language,null,userURL,null,Utils.indexToFolderUrl(folderId),null);
			// Arrays.asList gives a fixed-size view backed by the member array, so callers cannot
			// add or remove entries.
			reports = Arrays.asList(repList.getMembers());
			return reports;
		}
	}

	//Get IDs of all reports in the specified folder
	public List<Integer> getFolderReportIds(String userURL, int folderId, String locale) throws SGGeneralException {
		Object userLock = getUserLock(userURL);
		synchronized (userLock) {
			List<Integer> reportIdsInFolder = new ArrayList<Integer>();
			ITDBResourceStore model2 = ((ITDBResourceStore)AppConfiguration.getInstance().getServletContext().getAttribute("model2"));
			// Unlike the subfolder listing, this passes the user and locale to the store. Each
			// entry's URL after "::" is converted back to a report index.
			List<String> subFoldersDetails = model2.getContentsInFolder(Utils.indexToFolderUrl(folderId),"reports",userURL, locale);
			for (String eachFolder : subFoldersDetails) {
				String folderID = eachFolder.substring(eachFolder.indexOf("::") + 2,eachFolder.length());
				reportIdsInFolder.add(Integer.valueOf(Utils.urlToIndex(folderID)));
			} 			
			return reportIdsInFolder;
		}
	}

	//Delete specified folder
	private boolean recursiveRemoveFolder(int folderId,String userURL,String locale, StringBuffer errorKey)
			throws SGGeneralException 
	{
		// Depth-first: first the reports in this folder are deleted, then each subfolder is
		// removed recursively, and finally the folder itself. A failing subfolder returns false at
		// once, leaving this folder, its later subfolders and any reports already deleted as they
		// are. No permission check is made here; deleteFolder performs it beforehand.
		List<ResourceBean> reports = getFolderReports(userURL,folderId, locale);

		ITDBResourceStore model2 = ((ITDBResourceStore)AppConfiguration.getInstance().getServletContext().getAttribute("model2"));

		for(ResourceBean report : reports)
		{
			ReportDefinitionReferenceBean r = ((ReportDefinitionReferenceBean)report);
			TDBReportDefinitionResourceOperations.deleteReportDefinition(model2,getRequest(),r.getIdentifier(),null,userURL);			
		}
		List<FolderBean> folders = getSubFolders(userURL,folderId);
		for (FolderBean folder : folders) {			
			if(recursiveRemoveFolder(folder.getIndex(),userURL,locale, errorKey) == false)
			{
				return false;
			}
		}
		return model2.removeFolder(folderId);
	}

	//Check if the folder can be deleted
	private boolean canDeleteFolder(int folderId,String userURL,String locale) throws SGGeneralException 
	{		
		// Reports are listed under a null user, which uses the shared null-key lock. Returns true
		// for an empty folder. It returns false as soon as any report in the folder or any
		// descendant was neither created by the user nor lists them as contributor, unless the
		// request holds an admin role.
		List<ResourceBean> reports = getFolderReports(null, folderId, locale);
		HttpServletRequest request = getRequest();
		boolean isAdmin = request.isUserInRole("ReportManager") || request.isUserInRole("JazzAdmins");
		for(ResourceBean report : reports)
		{
			ReportDefinitionReferenceBean r = ((ReportDefinitionReferenceBean)report);
			if(r.getCreator().equals(userURL) || (r.getContributors().contains(userURL)) || isAdmin){
			} else {
				return false;
			}
		}
		List<FolderBean> folders = getSubFolders(userURL,folderId);
		for (FolderBean folder : folders) {
			if(canDeleteFolder(folder.getIndex(),userURL,locale) == true){
			} else {
				return false;
			}
		}
		return true;
	}

	//Delete specified folder
	private boolean deleteFolder(int folderIndex,String userURL,String locale, StringBuffer errorKey)
			throws SGGeneralException {
		Object userLock = getUserLock(userURL);
		StringBuffer tempStrBuf = new StringBuffer();
		synchronized (userLock) {
			// The whole subtree is checked before removal starts, because the recursive removal
			// itself never checks permissions and would otherwise stop partway.
			if(canDeleteFolder(folderIndex,userURL,locale) == false){
				errorKey.append(SGSMessages.getClientString("WebUI_FolderContainsNonDeletable", request,new Object[] 
						{getFolderDetails(userURL,folderIndex,tempStrBuf).getTitle4UI()}));
				return false;
			}
			return recursiveRemoveFolder(folderIndex,userURL,locale, errorKey);
		}
	}


	//Copy reports to the specified folder
	public boolean copyReportsToFolder(String userURL,List<Integer> reportIds,int targetParentId,String locale,StringBuffer error) 
	{
		if(reportIds == null || reportIds.isEmpty())
		{
			//Nothing to copy
			return true;
		}
		ServletContext sc = AppConfiguration.getInstance().getServletContext();
		Object userLock = getUserLock(userURL);
		synchronized (userLock) {
			boolean anyError = false;
			for(int reportId : reportIds){
				try{
					copyReport(reportId,targetParentId,userURL,sc,locale,error);
					// This tests the shared buffer's length, so error must be empty on entry. Any
					// text already in it, or appended for an earlier report, marks every later
					// report as failed.
					if(error.length()!=0){
						anyError = true;
					}
				}
				catch(Exception e){
					anyError = true;
				}
			}
			return !anyError;
		}
	}

	/**
	 * Copies one report into a folder. It serializes the original as Turtle text, creates a
	 * private duplicate of the report's query owned by the user, and rewrites the text to point at
	 * that query with a fresh ETag and private visibility. It then parses the text into a new
	 * bean, creates it and files it under the target. Nothing is thrown; every failure becomes a
	 * message appended to error.
	 */
	public void copyReport(int reportId,int targetParentId,String userURL ,ServletContext sc, String locale,StringBuffer error) 
	{
		ITDBResourceStore model2 = (ITDBResourceStore)sc.getAttribute("model2");
		boolean isAdmin = request.isUserInRole("ReportManager") || request.isUserInRole("JazzAdmins");
		ReportDefinitionBean repBean = null;
		ReportDefinitionBean newRepBean = null;
		String parentURL = Utils.indexToFolderUrl(targetParentId);
		int newReportId = -1;

		try {
			repBean = model2.getReportDefinition(SR_Utils.indexToReportDefinitionUrl(reportId));
			if(repBean != null && (repBean.isContributorOrCreator(userURL) || isAdmin)){
				try{
					// Producing the copy as text lets the query URL, ETag and visibility be
					// swapped with plain string replacement.
					String copiedTurtle = repBean.getCopiedRDF("TURTLE", sc, model2, false);


					//Replacing ETAG in the copied report

					String oldETag = repBean.getETag();
					//Replacing old QueryURL with new QueryURL in the copied report

					QueryBean reportQueryBean = repBean.getReportQuery(model2);
					String oldQueryURL = reportQueryBean.getUrl();

					//create a new query for this report
					boolean nameOk = false;

					String originalTitle = reportQueryBean.getTitle();

					// The loaded query bean is changed in place and then used as the template for
					// the new query.
					reportQueryBean.setVisibility("private");

					Calendar created = Calendar.getInstance();
					String dateTimeCreated = DatatypeConverter.printDateTime(created);
					reportQueryBean.setCreator(userURL);
					reportQueryBean.setModifiedBy(userURL);
					reportQueryBean.setCreated(dateTimeCreated);
					reportQueryBean.setModified(dateTimeCreated);

					int newQueryIndex = -1;
					int titleIndex=2;
					// Each InfoInsufficientException from createQuery appends the next counter to
					// the original title with no space: "Q", then "Q2", "Q3". The loop ends only
					// on success or when the counter reaches Integer.MAX_VALUE.
					do{   
						try {
							newQueryIndex= model2.createQuery(reportQueryBean, true);
							nameOk = true;
						} catch (InfoInsufficientException e) {
							reportQueryBean.setTitle(originalTitle+(titleIndex++));
						}
					}while(nameOk == false && titleIndex < Integer.MAX_VALUE);

					QueryBean newQueryBean = model2.getQuery(newQueryIndex);

					String newQueryURL = newQueryBean.getUrl();
					// String.replace rewrites every occurrence in the text, not just the first.
					copiedTurtle = copiedTurtle.replace(oldQueryURL, newQueryURL);
					if(oldETag!=null && !oldETag.isEmpty()){
					copiedTurtle = copiedTurtle.replace(oldETag, ModelETags.newETag());
					}

					//Replace Visibility
					copiedTurtle = copiedTurtle.replace(repBean.getVisibility(),"private");

					newRepBean = new ReportDefinitionBean(copiedTurtle);

					//set creator and modified dateTime 
					newRepBean.setCreatorProperties(userURL);
					newRepBean.setModifierProperties(userURL);

					//remove tags
					List<String> tagList = newRepBean.getTags();
					// The tags carried over from the original are removed from the copy.
					newRepBean.removeAndUpdateTags(tagList, locale);

					newReportId = TDBReportDefinitionResourceOperations.createReportDefinition(model2,sc,newRepBean);

					// The copy is re-read by its new index, so the parent folder is added to the
					// stored version.
					newRepBean = model2.getReportDefinition(SR_Utils.indexToReportDefinitionUrl(newReportId));

					if(newRepBean != null){
						newRepBean.addParentURL(parentURL,newRepBean.getReportDefinitionModel());
						TDBReportDefinitionResourceOperations.updateParentFolder(model2, sc, newRepBean);
					}
				} catch(Exception  e){
					folderHandlerLogger.error(e);
					String ErrorString = (repBean != null) ? repBean.getTitle() : String.valueOf(reportId);
					error.append(SGSMessages.getClientString("WebUI_ReportCannotBeCopied", request, new Object[] {ErrorString}));
				}
			} else {
				if(repBean==null){
					error.append(SGSMessages.getClientString("WebUI_MoveFromReportDoesNotExist", request, new Object[] {":"}));
				} else {
					String ErrorString = (repBean != null) ? repBean.getTitle() : String.valueOf(reportId);
					error.append(SGSMessages.getClientString("WebUI_ReportCannotBeCopied", request,
							new Object[] {ErrorString}));
				}
			}
		} catch (ModelHandleException e) {
			folderHandlerLogger.error(e);
			String ErrorString = (repBean != null) ? repBean.getTitle() : String.valueOf(reportId);
			error.append(SGSMessages.getClientString("WebUI_ReportCannotBeCopied", request, new Object[] {ErrorString}));
		}
	}

	public boolean copyFoldersToFolder(String userURL,List<Integer> folderIds,int targetParentId,String locale,StringBuffer error) throws SGGeneralException
	{
		Object userLock = getUserLock(userURL);
		synchronized (userLock) {
			boolean hasError = false;
			boolean isParentBeingCopiedToChild = isParentBeingMovedOrCopiedToChild(folderIds,targetParentId);

			if(isParentBeingCopiedToChild){
				error.append(SGSMessages.getClientString("WebUI_FolderCannotBeCopiedToSubFolders", request));
				hasError = true;
				return !hasError; 
			}

			StringBuffer tempStrBuf = new StringBuffer();
			FolderBean fBean = null;
			ServletContext sc = AppConfiguration.getInstance().getServletContext();
			ITDBResourceStore model2 = (ITDBResourceStore)sc.getAttribute("model2");     
			for(int folderId : folderIds){
				if(folderId != targetParentId){
					// Uses the same subtree permission rule as move.
					if(canDeleteFolder(folderId,userURL,locale)==true){
						fBean = null;
						// Breadth-first copy of one top folder. childToParentMap records, for each
						// discovered subfolder, the index of its original parent.
						// originalToDuplicateMap records, for each original index, the index of
						// its copy.
						LinkedHashMap<FolderBean, Integer> childToParentMap = new LinkedHashMap<FolderBean, Integer>();
						LinkedHashMap<Integer, Integer> originalToDuplicateMap = new LinkedHashMap<Integer, Integer>();
						Queue<FolderBean> subFolders = new LinkedList<FolderBean>();
						Integer originalFolderId;
						Integer newTargetParentId= targetParentId; 
						// parent of the duplicate being created; starts at the copy target for each top folder
						int duplicateParentId = targetParentId;
						try {
							fBean = model2.getFolder(folderId);
							if(fBean!=null){
								subFolders.add(fBean);
								while(!subFolders.isEmpty()){
									fBean = subFolders.poll();
									originalFolderId = fBean.getIndex();
									if(!childToParentMap.isEmpty()){
										// Worked example: copying folder 5 with child 7 into
										// folder 3. Polling 5 uses parent 3 and creates copy 10,
										// mapping 5→10, and 7 is recorded with parent 5. Polling 7
										// looks up copy(5)=10, so 7's copy is created under 10.
										// The top folder keeps targetParentId because the child
										// map is still empty.
										duplicateParentId = (originalToDuplicateMap.get(childToParentMap.get(fBean))).intValue();
									}
									createOriginalToDuplicateMap(fBean,duplicateParentId,originalToDuplicateMap,userURL,error);
									newTargetParentId = originalToDuplicateMap.get(originalFolderId);
									// If the duplicate could not be created, this folder's reports
									// and subfolders are skipped, since nothing would exist to
									// place them under.
									if(newTargetParentId == null){
										hasError = true;
										continue;
									}
									List<ResourceBean> reports = getFolderReports(null, originalFolderId, locale);
									List<Integer>  reportIds= new ArrayList<Integer>(reports.size());
									for(ResourceBean report : reports)
									{
										reportIds.add(((ReportDefinitionReferenceBean)report).getIdentifier());
									}
									// Report copy failures show up only as messages appended to
									// error.
									copyReportsToFolder(userURL,reportIds,newTargetParentId,locale,error);
									List<FolderBean> folders = getSubFolders(userURL,originalFolderId);
									subFolders.addAll(folders);
									for (FolderBean folder : folders) {					
										childToParentMap.put(folder,originalFolderId);
									}					
								}

							}
							else{
								error.append(SGSMessages.getClientString("WebUI_MoveFromFolderDoesNotExist", request,new Object[] {fBean + ""}));
								hasError = true;
							}
						} catch (ModelHandleException e) {
							folderHandlerLogger.error(e);
							String ErrorString = (fBean != null) ? fBean.getTitle() : fBean + "";
							error.append(SGSMessages.getClientString("NoPermissionsToDeleteMoveFolder", request, new Object[] {ErrorString}));
							hasError = true;
						}
					} else{
						error.append(SGSMessages.getClientString("WebUI_FolderContainsNonDeletable", 
								request,new Object[]{getFolderDetails(userURL,folderId,tempStrBuf).getTitle4UI()}));
						hasError = true;
					}
				} else{      //folderId == targetParentId
					error.append(SGSMessages.getClientString("WebUI_FolderCannotBeCopiedToItself",
							request,new Object[]{getFolderDetails(userURL,folderId,tempStrBuf).getTitle4UI()}));
					hasError = true;
				}
			}	
			return !hasError;
		}     

	}

	public void createOriginalToDuplicateMap(FolderBean originalFolder,int targetParentId,LinkedHashMap<Integer,Integer> originalToDuplicateMap,
			String userURL,StringBuffer error)
	{
		FolderBean newFolderBean = null;
		if(originalFolder !=  null){
			try{
				// addNewFolder takes the same per-user lock the caller already holds; Java
				// monitors are reentrant, so this does not block. The copy may receive a suffixed
				// title if the name is already taken under the target.
				newFolderBean = addNewFolder(userURL, originalFolder.getTitle(), originalFolder.getDescription(),targetParentId,error);
			}
			catch(SGGeneralException e){
				folderHandlerLogger.error(e);			
			}
			finally{
				// A mapping is recorded only when creation succeeded. Otherwise the caller finds
				// no entry and treats the folder as failed.
				if(newFolderBean !=null){
					originalToDuplicateMap.put(originalFolder.getIndex(), newFolderBean.getIndex());
				}
			}
		}
		else{
			error.append(SGSMessages.getClientString("WebUI_MoveFromFolderDoesNotExist", request,new Object[] {originalFolder + ""}));	
		}
	}

	/**
	 * Walks up the tree from the target's parent and returns true as soon as an ancestor is in
	 * folderIds, or right away if the root is in the list. It returns false when the target or an
	 * ancestor's parent cannot be found. Example: in a tree 0→4→9, moving [4] into 9 reads 9's
	 * parent 4, finds it in the list, and returns true.
	 */
	boolean isParentBeingMovedOrCopiedToChild(List<Integer> folderIds,int targetParentId) throws SGGeneralException
	{
		boolean isMatchFound = false;
		ITDBResourceStore model2 = ((ITDBResourceStore)AppConfiguration.getInstance().getServletContext().getAttribute("model2"));
		if(!folderIds.contains(ROOT_FOLDER_ID)){
			try{
				FolderBean fBean = model2.getFolder(targetParentId);
				if(fBean==null){
					return isMatchFound;
				}
				String parentFolder = fBean.getParentFolder();
				FolderBean parentFolderBean = model2.getFolderDetails(parentFolder);
				if(parentFolderBean == null){
					return isMatchFound;
				}
				int parentFolderId = parentFolderBean.getIndex();
				if(!folderIds.contains(parentFolderId)){
					isMatchFound = isParentBeingMovedOrCopiedToChild (folderIds,parentFolderId);	
				}
				else{
					isMatchFound = true;
				}
			}catch(SGGeneralException e){
				// A store failure during the walk is logged and rethrown, so the calling move or
				// copy aborts before changing anything.
				folderHandlerLogger.error(e);
				throw e;
			}

		}
		else{
			isMatchFound = true;
		}
		return isMatchFound; 		
	}

	public HttpServletRequest getRequest() 
	{
		return request;
	}

	public void setRequest(HttpServletRequest request) 
	{
		this.request = request;
	}

}
