/*
 * Keeps one process-wide record of a server rename: a numeric state and status, the rename phase,
 * and the feed and status URL read from a mapping event file. getInstance creates the single
 * object on first use. readMappingEventFile moves the state to in progress and loads the two lines
 * of the file. Callers then poll isInProgress or getProgress, or block in waitForRenameToComplete
 * while the phase is CONFIG_RENAME. The phase and the numeric state are set independently, so
 * getProgress reads them together.
 */
package com.ibm.team.integration.reporting.common.serverrename;

import com.ibm.team.integration.reporting.common.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServerRenameStatus {
	
	public static enum RENAME_PROGESS_STATE{
		NOT_RUNNING,
		CONFIG_RENAME,
		DATA_RENAME
	}
	/**
	 * Created lazily by getInstance; null until the first call.
	 */
	private static ServerRenameStatus instance = null;
	/**
	 * The lock object itself is used as a plain monitor in synchronized blocks; its read and write
	 * locks are not taken anywhere here.
	 */
	private static ReadWriteLock _lock = new ReentrantReadWriteLock(true);
	/**
	 * Holds one of the STATE_ codes below; starts as STATE_NOT_STARTED.
	 */
	private int state;
	/**
	 * Holds one of the STATUS_ codes; starts as STATUS_INFO and becomes STATUS_ERROR when reading
	 * the mapping file fails.
	 */
	private int status;
	private String mappingEventID;
	private String mappingEventfeed;
	private String jts_serverRenameStatusURL;
	
	 public static int STATE_NOT_STARTED = 0;
	 public static int STATE_IN_PROGRESS = 1;
	 public static int STATE_COMPLETED   = 2;
	
	private RENAME_PROGESS_STATE currRenameProgressState = RENAME_PROGESS_STATE.NOT_RUNNING;
	
	
	public RENAME_PROGESS_STATE getCurrRenmeProgress() {
		return currRenameProgressState;
	}

	public void setCurrRenameprogress(RENAME_PROGESS_STATE cURR_RENAME_PROGRESS) {
		currRenameProgressState = cURR_RENAME_PROGRESS;
	}

	public static int STATUS_OK = 0;
	public static int STATUS_INFO = 1;
	public static int STATUS_WARNING = 2;
	public static int STATUS_ERROR = 3;
	
	private static final Log _logger = LogFactory
			.getLog(ServerRenameStatus.class.getName());
	
	
	/**
	 * Private, so getInstance is the only way to obtain an instance.
	 */
	private ServerRenameStatus(){
		state = STATE_NOT_STARTED;
		status = STATUS_INFO;
		_logger.info(SGSMessages.getString("ServerRenameStatus_init"));
		_logger.info(SGSMessages.getString("ServerRenameStatus_setStateSetStatus",
				state + "", +status + ""));
	}
	
	public static ServerRenameStatus getInstance(){
		
		synchronized (_lock) {
			if (instance == null){
				instance = new ServerRenameStatus();
			}
		}

		return instance;
	}
	
	/**
	 * Returns as soon as the phase leaves CONFIG_RENAME, or after 600 one-second sleeps, about ten
	 * minutes. The counter drops before each sleep, so an interrupted sleep still uses up one
	 * interval.
	 */
	public void waitForRenameToComplete(){
		int waitIntervals = 600; //600 * 1 sec.
		while(getCurrRenmeProgress()==RENAME_PROGESS_STATE.CONFIG_RENAME){
			try {
				if(waitIntervals <= 0)
					break;
				-- waitIntervals;
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				//do nothing
			}
		}
	}
	/**
	 * Read the mapping event file
	 */
	public void readMappingEventFile(final File mappingEventFile){
		BufferedReader br = null;
		// A missing file changes neither state nor status; only a log line is written.
		if(mappingEventFile.exists()){
			_logger.info(SGSMessages.getString("ServerRenameStatus_readMappingEvent", mappingEventFile.getAbsolutePath()));
			// State and status are set before the file is read, so a read failure leaves the state
			// at STATE_IN_PROGRESS with STATUS_ERROR.
			synchronized (_lock) {
				state = STATE_IN_PROGRESS;
				status = STATUS_INFO;
				_logger.info(SGSMessages.getString("ServerRenameStatus_setStateSetStatus",
						state + "", +status + ""));
			}
			final String serverRenamemappingEventFileName = mappingEventFile.getAbsolutePath();
			try {
				br = new BufferedReader(new FileReader(serverRenamemappingEventFileName));
				//line1 is the mapping event feed
				mappingEventfeed = br.readLine();
				_logger.info(SGSMessages.getString("ServerRenameStatus_obtainMappingEventFeed", mappingEventfeed));
				//line2 is status URL
				jts_serverRenameStatusURL = br.readLine();
				_logger.info(SGSMessages.getString("ServerRenameStatus_obtainServerRenameStatusURL", jts_serverRenameStatusURL));
				
			} catch (IOException e) {
				// Only the status changes here; the state stays STATE_IN_PROGRESS.
				status = STATUS_ERROR;
				_logger.error(ErrorMsgWithCode.getExceptionMsg("ServerRenameStatus_mappingEventFileIOErr", serverRenamemappingEventFileName),e);
				_logger.info(SGSMessages.getString("ServerRenameStatus_setStateSetStatus",
						"", +status + ""));
			}finally{
				try {
					if (br != null) br.close();
				} catch (IOException ex) {
					_logger.error(ErrorMsgWithCode.getExceptionMsg("ServerRenameStatus_mappingEventFileIOErr", serverRenamemappingEventFileName),ex);
					status = STATUS_ERROR;
					_logger.info(SGSMessages.getString("ServerRenameStatus_setStateSetStatus",
							"", +status + ""));
				}
			}
		}else{
			_logger.info(SGSMessages.getString("ServerRenameStatus_MappingEventNotExist"));
		}
		
		
	}
	
	public boolean isInProgress() {
		if (STATE_IN_PROGRESS == state) {
			return true;
		}

		return false;
	}
	
	
	public String getMappingEventfeed() {
		return mappingEventfeed;
	}

	public String getJts_serverRebaneStstusURL() {
		return jts_serverRenameStatusURL;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMappingEventID() {
		return mappingEventID;
	}

	public void setMappingEventID(String mappingEventID) {
		this.mappingEventID = mappingEventID;
	}
	
	/**
	 * Maps state and phase to a percentage string. In progress gives "30" for CONFIG_RENAME, "50"
	 * for DATA_RENAME and "70" for NOT_RUNNING. Otherwise STATE_NOT_STARTED gives "0" and every
	 * other state gives "100". For example, state 1 with phase DATA_RENAME yields "50".
	 */
	public String getProgress(){
		String progressInput = null;
		if(isInProgress()){
			if(currRenameProgressState == RENAME_PROGESS_STATE.CONFIG_RENAME){
				progressInput = "30";
			}else
			if(currRenameProgressState == RENAME_PROGESS_STATE.DATA_RENAME){
				progressInput = "50";
			}else{
				progressInput = "70";
			}
		}else{
			if(ServerRenameStatus.STATE_NOT_STARTED == state){
				progressInput = "0";
			}else
				progressInput = "100";
		}
		return progressInput;
		
	}

	
}
