/*
 * Runs one IMAP mailbox backup per request as an asynchronous job. It checks the license state,
 * removes duplicate folder names, fills a pool of client handlers and creates the base directory.
 * It then walks the folders in order, listing each folder's UIDs and passing them to a
 * reader/writer pipeline. Reader threads borrow handlers from the shared pool, fetch messages and
 * put them on a bounded queue. The calling thread drains that queue until a sentinel arrives,
 * saving each message through the subclass's processMessage and recording its UID for incremental
 * runs. Progress, logs and the final state go to the status service, keyed by backup id.
 */
package com.example.AsposeIMAP.Service;

import com.aspose.email.ImapClient;
import com.aspose.email.ImapMessageInfoCollection;
import com.aspose.email.ImapQueryBuilder;
import com.aspose.email.MailMessage;
import com.aspose.email.SaveOptions;
import com.aspose.email.SecurityOptions;
import com.example.AsposeIMAP.DTO.BackupRequest;
import com.example.AsposeIMAP.Entity.AppUser;
import com.example.AsposeIMAP.Model.CountLimitStatus;
import com.example.AsposeIMAP.Model.LicenseStatus;
import com.example.AsposeIMAP.Model.ModuleStatus;
import com.example.AsposeIMAP.Repository.AppUserRepository;
import com.example.AsposeIMAP.Utils.ImapClientHandler;
import com.example.AsposeIMAP.Utils.MachineIdUtils;
import com.example.AsposeIMAP.Utils.PathUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.annotation.Async;

/**
 * Subclasses pass the five collaborators to the constructor. applicationContext and internetLost
 * are filled by field injection, so they are set only when the subclass instance is created by
 * Spring.
 */
public abstract class BaseBackupService {

	private static final Logger log = LoggerFactory.getLogger(BaseBackupService.class);
	protected final AppUserRepository userRepository;
	protected final BackupStatusService statusService;
	protected final Licensing licenseStatus;
	protected final MIMEService mimeService;
	protected final IncrementalUidStore incrementalUidStore;
	/**
	 * Looked up once per pool slot in InitializeAllClients to obtain an ImapClientHandler bean.
	 */
	@Autowired
	private ApplicationContext applicationContext;
	/**
	 * Consulted after each failed connect or fetch. Callers block in waitForInternet until
	 * connectivity returns, and most of them recheck cancellation afterwards.
	 */
	@Autowired
	InternetLost internetLost;
	
	/**
	 * Used as the status-service label and, upper-cased, as the last directory level under the
	 * destination path.
	 */
	protected abstract String getFormatName();

	/**
	 * Called on the thread running runBackup for each downloaded message. A normal return counts
	 * the message as saved and records its UID. An exception counts it as failed and sends the
	 * message to saveFailedMessage.
	 */
	protected abstract void processMessage(MailMessage message, File folderDir, String safeSubject, String folderName, BackupRequest request) throws Exception;

	/**
	 * Empty hooks. runBackup calls onBackupStart once after the base directory exists, and
	 * onFolderStart/onFolderEnd around each folder that has UIDs. onBackupEnd runs only on the
	 * completing path, and onCleanup runs in the finally block, where its exceptions are
	 * swallowed.
	 */
	protected void onBackupStart(BackupRequest request, String backupBaseDir) throws Exception {}
	protected void onBackupEnd(BackupRequest request, String backupBaseDir) throws Exception {}
	protected void onFolderStart(BackupRequest request, String folderName, String folderPath) throws Exception {}
	protected void onFolderEnd(BackupRequest request, String folderName, String folderPath) throws Exception {}
	protected void onCleanup(BackupRequest request) {}  

	/* Default Number Of Reader Threads
	 * Default Number Of Writer Threads
	 * */
	protected int getReaderThreads() {
		return READER_THREADS;
	}

	protected int getWriterThreads() {
		return 1;
	}

	/**
	 * When this returns false, doProcessFolder still receives the folder File and its path, but no
	 * directory is created for it.
	 */
	protected boolean shouldCreatePhysicalFolder(BackupRequest request) {
		return true;
	}

	/**
	 * Runs on the backupExecutor pool, so the caller returns at once and follows progress through
	 * the status service. If no user matches the email and this machine's id, the exception
	 * propagates before startBackup is called. A failed license check marks the job FAILED and
	 * finished itself. Every exit after RUNNING passes through the finally block.
	 */
	@Async("backupExecutor")
	public void runBackup(BackupRequest request) {
		// Pool shared by UID listing and all reader threads for the whole run. Each taker puts its
		// handler back in a finally block.
		BlockingQueue<ImapClientHandler> clientHandlerQueue = new LinkedBlockingQueue<ImapClientHandler>();
		LicenseResponse response = this.licenseStatus.tool_status();
        LicenseStatus toolStatus = response.getStatus();
        ModuleStatus moduleStatus = ModuleStatus.NOT_SUBSCRIBED;
        log.info("[DEBUG] Machine ID: {}", MachineIdUtils.getMachineId());
        log.info("[DEBUG] Tool Status: {}", toolStatus);
		String email = request.getEmail();
		/*
		 * Checking for user and license
		 * */
		AppUser user = userRepository.findByEmailAndLoginUser_MachineId(email, MachineIdUtils.getMachineId())
				.orElseThrow(() -> new RuntimeException("User account not found"));
		
		statusService.startBackup(request.getBackupId(), email, getFormatName());
		/* Only DEMO_EXPIRED is blocked here.
		 * Non-professional accounts are limited per folder when fetching UIDs. */
		if (toolStatus == LicenseStatus.DEMO_EXPIRED) {
			statusService.setErrorMessage(request.getBackupId(), "License not active or expired");
			statusService.updateStatus(request.getBackupId(), "FAILED");
			statusService.setFinished(request.getBackupId(), true);
			return;
		}

		/* Module and count-limit checks only apply to PROFESSIONAL accounts */
		if (toolStatus == LicenseStatus.PROFESSIONAL) {
			moduleStatus = licenseStatus.module_status();
            if (moduleStatus != ModuleStatus.ACTIVE) {
            	statusService.setErrorMessage(request.getBackupId(), "Module license not active");
    			statusService.updateStatus(request.getBackupId(), "FAILED");
    			statusService.setFinished(request.getBackupId(), true);
                return;
            }
            // The count limit is checked per account email. A FAILED result stops the job before
            // any folder work.
            CountLimitStatus limitStatus = licenseStatus.countLimit(email);
            if (limitStatus == CountLimitStatus.FAILED) {
            	statusService.setErrorMessage(request.getBackupId(), "Account Limit Exceeded");
    			statusService.updateStatus(request.getBackupId(), "FAILED");
    			statusService.setFinished(request.getBackupId(), true);
                return;
            }
		}
		statusService.updateStatus(request.getBackupId(), "RUNNING");

		String backupBaseDir = null;
		try {

			// A cancel that arrives while the license checks run stops the job before any handler
			// or directory is set up.
			if (statusService.isCancelled(request.getBackupId())) {
				statusService.updateStatus(request.getBackupId(), "CANCELLED");
				return;
			}

			// Get folders to process
			List<String> foldersToProcess = prepareFolders(request);
			/*
			 * Initializing all clients here 
			 * */
			InitializeAllClients(clientHandlerQueue);  // Initialize All clients

			//Setting up the base backup directory
			backupBaseDir = setupBaseDir(request, email);

			if (statusService.isCancelled(request.getBackupId())) {
				statusService.updateStatus(request.getBackupId(), "CANCELLED");
				return;
			}

			onBackupStart(request, backupBaseDir);
			// Now Start the Main Backup Process

            /*
             * Flag to Check if there are any new Emails in Folder
             */
            boolean hasNewEmails=false;
            /*
             * This for loop is used to loop on each folder one by one
             */
			int trueTotalMessages=0;
			// Folders run strictly one after another, with the handler pool carried over. A cancel
			// breaks out before the next folder starts.
			for (String selectedFolder : foldersToProcess) {
				if (statusService.isCancelled(request.getBackupId())) {
		            break;
		        }
				statusService.updateCurrentFolder(request.getBackupId(), selectedFolder);
				
				// Fetch and filter UIDs
				AtomicInteger skippedCount = new AtomicInteger(0);
				// Returns an empty list on cancellation or when listing fails after all attempts,
				// so such folders are skipped like empty ones.
				List<String> uids = fetchFolderUids(request, selectedFolder, user, toolStatus, clientHandlerQueue, skippedCount);

				/*
				 * Update total messages here
				 * */
				trueTotalMessages = trueTotalMessages + uids.size();
				// The running total plus one is published while folders remain to be processed.
				// For example, 40 UIDs and then 10 more show 41 and then 51, and the value after
				// the loop settles at 50.
				statusService.setTotalMessages(request.getBackupId(), trueTotalMessages + 1);
                
				if(uids.isEmpty()==false) {
					hasNewEmails=true;
				}
				
				
				//Showing Folder Summary if total items is 0 but skipped items mode
				if(uids.isEmpty()) {
					//Print Folder Summary here also
					if (request.isIncrementalMode() && skippedCount.get() > 0) {
						// Reached only by incremental runs in which every listed UID was already
						// backed up. The summary then reports zero items plus the skip count.
						String summary = String.format("Folder [%s] summary: Total Items=0, Success=0, Failed=0, Skipped=%d", 
								selectedFolder, skippedCount.get());
						statusService.addLog(request.getBackupId(), summary);
					}
					continue;
				}

				//Creating path for each folder
				String sanitizedFolder = selectedFolder.replaceAll("[\\\\/:*?\"<>|]", "_");
				File folderDir = new File(backupBaseDir, sanitizedFolder);
				if (shouldCreatePhysicalFolder(request) && !folderDir.exists()) PathUtils.createDirectories(folderDir);

				onFolderStart(request, selectedFolder, folderDir.getAbsolutePath());
				/*
				 * Now Start the backup of folder
				 * */
				int limit = getReaderThreads();
		        // A fresh fair semaphore is created per folder, with one permit per reader thread.
		        // DownloadAllMails acquires a permit for each chunk thread, and
		        // DownloadSubMailList releases it when that chunk ends.
		        Semaphore semaphore= new Semaphore(limit,true);

				// Blocks until every message of the folder has been saved or has failed, or until
				// the job is cancelled.
				doProcessFolder(request, selectedFolder, folderDir, uids, user,semaphore,clientHandlerQueue, skippedCount.get());

				onFolderEnd(request, selectedFolder, folderDir.getAbsolutePath());
			}
			// The exact total replaces the in-progress one on every path below
			statusService.setTotalMessages(request.getBackupId(), trueTotalMessages);
			//if no new data for incremental mode
			if (!(hasNewEmails) && request.isIncrementalMode()) {
			    log.info("No new emails found for incremental backup.");
			    statusService.updateStatus(request.getBackupId(), "COMPLETED");
			    statusService.setFinished(request.getBackupId(), true);
			         return;
			}

			// A cancel during the last folder ends the job here as CANCELLED and skips
			// onBackupEnd.
			if (statusService.isCancelled(request.getBackupId())) {
				statusService.updateStatus(request.getBackupId(), "CANCELLED");
				return;
			}
			statusService.updateStatus(request.getBackupId(), "COMPLETED");

			onBackupEnd(request, backupBaseDir);

			// Re-checks cancellation after onBackupEnd, so a cancel that arrives during that hook
			// turns COMPLETED into CANCELLED.
			finalizeBackup(request, backupBaseDir);
		} 
		catch (Throwable e) {

		    // Errors that are not Exceptions are caught as well, so the job is marked FAILED
		    // rather than left RUNNING. handleError is used only for Exceptions.
		    if (e instanceof Exception) {
		        handleError(request, (Exception) e);
		    } else {
		        log.info("Critical Error: " + e.getMessage());

		        statusService.updateStatus(request.getBackupId(), "FAILED");
		        statusService.setErrorMessage(request.getBackupId(), e.getMessage());

		        e.printStackTrace();
		    }

		}
		 finally {

			    // Exceptions from onCleanup are ignored, so the job is still marked finished and
			    // its log file finalized.
			    try {
			        onCleanup(request);
			        clientHandlerQueue.clear();
			    } catch (Exception ignored) {

			    }

			    // Runs on every path that entered the try, including the cancellation returns
			    // inside it.
			    statusService.setFinished(request.getBackupId(), true);
			    statusService.finalizeLogFile(request.getBackupId());
			}
	}

	/**
	 * Trims each name, drops null and blank entries, and removes duplicates in first-seen order.
	 * For example, [" INBOX", "INBOX", "", "Sent"] gives [INBOX, Sent]. Throws if nothing is left,
	 * which runBackup's catch turns into FAILED.
	 */
	private List<String> prepareFolders(BackupRequest request) {
		List<String> rawFolders = request.getFolderNames();
		log.info("[DEBUG] Received folderNames from frontend: {}", rawFolders);
		if (rawFolders == null || rawFolders.isEmpty()) {
			throw new RuntimeException(
					"No folders selected. Please select at least one folder before starting the backup.");
		}

		Set<String> uniqueFolders = new LinkedHashSet<>();
		for (String f : rawFolders) {
			if (f == null) continue;
			String s = f.trim();
			if (s.isEmpty()) continue;
			uniqueFolders.add(s);
		}
		if (uniqueFolders.isEmpty()) {
			throw new RuntimeException("No valid folders selected.");
		}
		log.info("[DEBUG] Folders to backup: {}", uniqueFolders);
		return new ArrayList<String>(uniqueFolders);
	}

	/**
	 * Borrows one handler, lists the folder (with a date query when a start or end date is set),
	 * and keeps at most 50 UIDs unless the license is PROFESSIONAL. In incremental mode it then
	 * removes UIDs already stored for this email and folder, reporting how many through
	 * skippedCount. Exceptions are logged, not thrown, and the list built so far is returned.
	 */
	private List<String> fetchFolderUids(BackupRequest request, String folderName, AppUser user, LicenseStatus status, BlockingQueue<ImapClientHandler> clientHandlerQueue, AtomicInteger skippedCount) {
		
		if (statusService.isCancelled(request.getBackupId())) {
			return new ArrayList<String>();
		}

		ImapClient client = null;
		int retry = 0;
		ImapClientHandler objClientHandler=null;
		List<String> uids = new ArrayList<String>();
		boolean isSuccess = false;

		try {

			// Take client from queue
			objClientHandler=clientHandlerQueue.take();

			// Initialize client
			client = objClientHandler.GetClient(user, folderName, "", statusService, request);
            /*
             * Retry for 3 times if any error occur
             */
			while(retry<3) {
				try {
					// Reconnect if needed
					if (client == null) {
						client = objClientHandler.GetClient(user, folderName, "", statusService, request);
					}

					// A null client uses up one of the three attempts, whether or not the internet
					// was lost. After an outage, cancellation is checked first.
					if (client == null) {
						if (!internetLost.isInternetAvailable()) {
							log.info("Internet lost, waiting to initialize client for: " + folderName);
							internetLost.waitForInternet(request);

							if (statusService.isCancelled(request.getBackupId())) {
								return uids;
							}

							retry++;
							continue;
						} else {
							log.info("Failed to create client for: " + folderName);
							retry++;
							continue;
						}
					}

					ImapMessageInfoCollection messages;

					// Fetch UIDs
					if (hasDateFilters(request)) {
						ImapQueryBuilder builder = new ImapQueryBuilder();
						mimeService.applyImapQueryFilters(builder, request);
						messages = client.listMessages(builder.getQuery(), 0);
					} else {
						messages = client.listMessages(0);
					}
					// Set as soon as listing returns. A cancel noticed right after it still leaves
					// with the empty list built so far.
					isSuccess = true;
					if (statusService.isCancelled(request.getBackupId())) {
						break;
					}
					log.info("Msg Received for Folder :"+folderName+" count :"+messages.size());
					/*
					 * Limiting messages per folder for non-professional licenses
					 * */
					int folderMax = (status == LicenseStatus.PROFESSIONAL) ? Integer.MAX_VALUE : 50;
					for (int i = 0; i < Math.min(messages.size(), folderMax); i++) {
						uids.add(messages.get_Item(i).getUniqueId());
					}

					if (status != LicenseStatus.PROFESSIONAL) {
						log.info("Total msg added for Folder for demo:"+folderName+" count :"+uids.size());
					}else {
						log.info("Total msg added for Folder for Professional:"+folderName+" count :"+uids.size());
					}

					//Checking for skipped messages
					if(request.isIncrementalMode()) {
						// The cap is applied before this filter, so a capped list can shrink
						// further. For example, 50 kept with 30 already saved leaves 20 and sets
						// skippedCount to 30.
						Set<String> alreadyDone = incrementalUidStore.getBackedUpUids(request.getEmail(), folderName);
						int before = uids.size();
						uids.removeAll(alreadyDone);
						int skipped = before - uids.size();
						if (skipped > 0) {
							skippedCount.set(skipped);
							log.info("Skipped (Incremental): " + skipped + " in [" + folderName + "]");
						}
					}
					// Leaves after the first successful listing, so later attempts run only after
					// exceptions or null clients.
					break;

				} catch (Exception e) {

					log.info("Error fetching UIDs for " + folderName + ": " + e.getMessage());

					if (!internetLost.isInternetAvailable()) {
						log.info("Internet lost while fetching folder: " + folderName);
						internetLost.waitForInternet(request);

						if (statusService.isCancelled(request.getBackupId())) {
							log.info("Cancelled by user");
							return uids;
						}

						log.info("Internet back. Retrying folder: " + folderName);
					}

					// Disposes the failed client before asking the handler for a renewed one. A
					// renewal failure is only logged and still costs an attempt.
					try {
						if (client != null) {
							client.dispose();
						}
						client = objClientHandler.ForceRenewClient(user, folderName, "", statusService, request);
						log.info("Client recreated for folder: " + folderName);

					} catch (Exception ex) {
						log.info("Reconnect failed for folder: " + folderName);
					}

					retry++;
				}
			}
			if(!isSuccess) {
				log.info("Failed fetching UIDs after retries for folder: " + folderName);
			}
		}
		catch(Exception fetchError) {
			log.info("Error In Fetch_Uid: "+fetchError.getMessage());
			System.out.println(fetchError.getMessage());
		}
		finally {
			// The handler taken is put back whatever became of the client, so the pool size
			// stays constant.
			try {
				if (objClientHandler != null) {
					clientHandlerQueue.put(objClientHandler);
				}
			}
			catch(Exception exception) {
				System.out.println(exception.getMessage());
			}
		}
		return uids;
	}

	private String setupBaseDir(BackupRequest request, String email) throws Exception {
		String destinationPath = request.getDestinationPath();

		if (destinationPath != null && !destinationPath.isEmpty()
				&& !"Browser Download".equals(destinationPath)) {
			String sanitizedEmail = email.replaceAll("[@.]", "_");
			String format = getFormatName().toUpperCase();
			File customDir = new File(destinationPath, sanitizedEmail);
			File formatDir = new File(customDir, format);

			if (!formatDir.exists()) PathUtils.createDirectories(formatDir);
			String baseDir = PathUtils.getLongPath(formatDir);
			statusService.setTempPath(request.getBackupId(), baseDir);
			return baseDir;
		}

		throw new RuntimeException(
				"Local destination path is required. Please select a folder before starting the backup.");
	}

	/**
	 * Fetches one message by UID with the handler's client, making up to three attempts. Before
	 * the second and third it sleeps 5000 ms times the attempt number, that is 5 s and then 10 s.
	 * Returns null when every attempt fails or the job is cancelled.
	 */
	MailMessage DownloadSingleMail(String uid,ImapClientHandler clientHandler,BackupRequest request,AppUser user,String folderName) throws Exception {
		int retry=0;
		String error = "";
		MailMessage objMail=null;
		boolean isSuccess=false;
		ImapClient client =clientHandler.GetClient(user,folderName,error,statusService,request);
		while(retry<3) {
			try {
				// Apply delay before retry using retry count
				if(retry > 0) {
					int delay = 5000 * retry;
					Thread.sleep(delay);
				}

				if(client==null) {
					log.info("Client null for UID: " + uid);
					// Try once more to get client
					client = clientHandler.GetClient(user,folderName,error,statusService,request);

					if(client==null) {
						retry++;
						continue;
					}
				}

				// Checked before every fetch attempt, so a cancel takes effect at the next message
				// or retry.
				if(statusService.isCancelled(request.getBackupId())) {
					return objMail;
				}

				objMail = client.fetchMessage(uid);	
				// Set even when the fetch returns null; a null result still uses up an attempt and
				// is retried.
				isSuccess=true;

				if(objMail==null) {
					retry++;
					continue;
				}

				if(retry>0) {
					log.info("Retry success UID: " + uid);
				}

				break;
			}
			catch(Exception e) {

				log.info("Error UID " + uid + ": " + e.getMessage());

				// If internet lost → wait
				if (!internetLost.isInternetAvailable()) {

					log.info("Internet lost at UID: " + uid + ", waiting...");
					internetLost.waitForInternet(request);
					log.info("Internet back, retrying UID: " + uid);

					if(statusService.isCancelled(request.getBackupId())) {
						log.info("Cancelled by user");
						return null;
					}
				}

				// Renews the client after every failed attempt, whether or not the internet was
				// lost.
				log.info("Error UID " + uid + ":  Recreating New Client");
				try {
					client = clientHandler.ForceRenewClient(user, folderName, error, statusService, request);
				}
				catch(Exception ex) {
					log.info("Failed to Recreate Client"+ex.getMessage());
				}
				retry++;
			}
		}
		// Logged only when no fetch call returned at all, because a null result already set
		// isSuccess.
		if(!isSuccess) {
			log.info("Failed after retries UID: " + uid);
		}
		return objMail;
	}

	/*Below function downloads a sublist of UIDs with one client handler and queues the messages */
	void DownloadSubMailList(List<String> subUidList,BackupRequest request,BlockingQueue<MailMessage> msgQueue,AppUser user,String folderName,Semaphore semaphore,BlockingQueue<ImapClientHandler> clientHandlerQueue,AtomicInteger downloadFailedCount){
		ImapClientHandler handler=null;
		try {
			log.info("Waiting for the client");
			handler = clientHandlerQueue.take();
			log.info("Total Items Received in List :"+subUidList.size());
			System.out.println("Entered SubList");
	     	for(int i=0;i<subUidList.size();i++) {
	    		try {
	    			// UIDs left after a cancel are neither queued nor counted as failed.
	    			if(statusService.isCancelled(request.getBackupId())) {
	    				break;
	    			}
	    			MailMessage objMail = DownloadSingleMail(subUidList.get(i), handler, request, user, folderName);	
	    			if(objMail!=null) {
	    				log.info("Putting Msg in Queue");
	    				// Blocks while all 50 queue slots are full, which holds readers back until
	    				// the consumer catches up.
	    				msgQueue.put(objMail);
	    			}else {
	    				downloadFailedCount.incrementAndGet();
	    			}
	    		}catch(Exception ex) {
	            	downloadFailedCount.incrementAndGet();
	            	if(!internetLost.isInternetAvailable()) {
	            		internetLost.waitForInternet(request);
	            	}
	            	log.info("Error UID: "+subUidList.get(i)+" "+ex.getMessage());
	            }
	    		
	    	}
		}
		catch(Exception ex) {
			log.info("DownloadSubMailList error: "+ex.getMessage());
		}
		finally {
			try {
				if(handler!=null) {
					clientHandlerQueue.put(handler);
				}
			}catch(Exception ex) {
				log.info("Error Putting client Back :"+ex.getMessage());
			}
			try {
				log.info("Releasing semaphore");
				semaphore.release();
				log.info("Released semaphore");
			}
			catch(Exception ex) {
				log.info("error in releasing semaphore :"+ex.getMessage());
			}
		}
	}

	/**
	 * Fills the pool with READER_THREADS handlers taken from the Spring context. An exception
	 * stops the filling and is only printed, so later take() calls wait on whatever handlers were
	 * put.
	 */
	void InitializeAllClients(BlockingQueue<ImapClientHandler> clientHandlerQueue) {
		try {
			for(int i =0;i<READER_THREADS;i++) {
				ImapClientHandler objClientHandler = applicationContext.getBean(ImapClientHandler.class);
				clientHandlerQueue.put(objClientHandler);
			}

		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/*Below function is used to reader thread for each folder*/
	void DownloadAllMails(List<String> uidList,AppUser user,BackupRequest request,BlockingQueue<MailMessage> msgQueue,String folderName,Semaphore semaphore,BlockingQueue<ImapClientHandler> clientHandlerQueue,AtomicInteger downloadFailedCount){
		try {

			List<Thread> allThreads = new ArrayList<Thread>();

			if(uidList.size() > getReaderThreads()) {
				int totalThreads = getReaderThreads();
				int totalSize = uidList.size();
				// Chunks are ceil(n/threads) long. For example, 10 UIDs and 3 threads give chunks
				// of 4, 4 and 2, and 4 UIDs give chunks of 2 and 2.
				int chunkSize  = (int) Math.ceil((double) totalSize / totalThreads);

				int startOffset = 0;

				while(startOffset < uidList.size()) {

					int endOffset = Math.min(startOffset + chunkSize, totalSize);

					try {

						// Copied, so each thread works on its own list rather than a view of
						// uidList.
						List<String> subUidList = new ArrayList<String>(uidList.subList(startOffset, endOffset));

						startOffset = endOffset;
						/*Thread Of Range of Array Items*/
						log.info("waiting for Semaphore for range");
						// The number of chunks never exceeds the thread count, so on a fresh
						// per-folder semaphore each acquire gets a permit immediately.
						semaphore.acquire();
						log.info("Semaphore Acquired");
						Thread objThread = new Thread(()->{
							try{
								DownloadSubMailList(subUidList,request,msgQueue,user,folderName,semaphore,clientHandlerQueue,downloadFailedCount);
							}
							catch(Exception ex) {
								log.info("recreating new client");
								System.out.println(ex.toString());
							}

						});

						objThread.start();
						allThreads.add(objThread);

					}
					catch(Exception ex) {
						log.info("Error creating thread: "+ex.getMessage());
					}
				}

			}else {
				Thread objThread = new Thread(()->{
					try {
						semaphore.acquire();
						DownloadSubMailList(uidList,request,msgQueue,user,folderName,semaphore,clientHandlerQueue,downloadFailedCount);
					}
					catch(Exception ex) {
						System.out.println(ex.toString());
					}

				});

				objThread.start();
				Thread.sleep(5000);
				allThreads.add(objThread);
			}

			for(Thread t : allThreads) {
				t.join();
			}

		}
		catch(Exception ex) {
			log.info("DownloadAllMails error: "+ex.getMessage());
		}
		finally {
			try {
				// Put only after every chunk thread has been joined, so the marker follows every
				// message the chunks queued.
				msgQueue.put(POISON_PILL);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Size of the handler pool and the default number of reader threads.
	 */
	private static final int READER_THREADS = 3;

	/**
	 * Sentinel compared by reference in doProcessFolder. Only DownloadAllMails enqueues it, once
	 * per folder, and it is never saved.
	 */
	private static final MailMessage POISON_PILL = new MailMessage();

	/**
	 * Starts the reader thread, then consumes the 50-slot queue on the calling thread until
	 * POISON_PILL or a cancel. Failed adds save failures to download failures. For example, 20
	 * UIDs with 2 download failures and 1 save failure report Total Items=20, Success=17,
	 * Failed=3.
	 */
	private void doProcessFolder(BackupRequest request, String folderName, File folderDir,
			List<String> uids, AppUser user, Semaphore semaphore,
			BlockingQueue<ImapClientHandler> clientHandlerQueue,
			int skippedCount) throws Exception {

		if (uids.isEmpty()) return;

		BlockingQueue<MailMessage> msgQueue = new LinkedBlockingQueue<MailMessage>(50);

		//Writer pool
		int writers = getWriterThreads();
		java.util.concurrent.ExecutorService writerPool =
				java.util.concurrent.Executors.newFixedThreadPool(writers);

		//Reader thread + failed count
		AtomicInteger downloadFailedCount = new AtomicInteger(0);

		Thread readerThread =  new Thread(() -> {
			System.out.println("Reader thread started ");
			try {
				DownloadAllMails(
						uids,
						user,
						request,
						msgQueue,
						folderName,
						semaphore,
						clientHandlerQueue,
						downloadFailedCount
						);
			}
			catch(Exception ex) {
				System.out.println(ex.getMessage());
			}
		});
		
		readerThread.start();
		Thread.sleep(5000);

		// Blocks until the reader queues a message or POISON_PILL, so a folder where every
		// download failed still ends.
		MailMessage mail = msgQueue.take();
		int successCount = 0;
		int failedCount = 0;
		int totalItems = uids.size();
		while(mail != POISON_PILL) {
			try {
				// Step 1: Stop check (before doing anything)
				if(statusService.isCancelled(request.getBackupId())) {
					log.info("Writer thread has left");
					// Emptied before leaving so reader threads blocked on put() into the 50-slot
					// queue, and the final POISON_PILL, can still get in and end.
					msgQueue.clear();
					break;
				}


				// Step 2: Extract UID + subject
				String uid = mail.getItemId().getUniqueId();
				String safeSubject = mimeService.getSafeSubject(mail.getSubject());


				// Step 3: Blank attachments 
				if (!request.isIncludeAttachments()) {
					// Clears attachments on the in-memory message, so neither processMessage nor
					// the failed-message copy includes them.
					mail.getAttachments().clear();
				}


				// Step 4: Save mail (MAIN STEP)
				try {
					processMessage(mail, folderDir, safeSubject, folderName, request);

					statusService.incrementTotalSaved(request.getBackupId());

					log.info("Saved: " + safeSubject + " [" + folderName + "]");


					// Step 5: Save UID (ONLY if saved successfully)
					incrementalUidStore.saveUid(request.getEmail(), folderName, uid);
					successCount++;

				} catch (Exception e) {

					// Step 6: Handle failed save
					log.info("Failed to save '" + safeSubject + "' in [" + folderName + "]: " + e.getMessage());
					saveFailedMessage(mail, request, safeSubject);
					failedCount++;
				}
				
				
				// Step 7: Get next mail
				log.info("Taking out new Msg From Queue");
				mail = msgQueue.take();
			}
			catch(Exception e) {
				// A message that cannot be read counts as failed, and the next one is taken so the
				// loop does not stay on it.
				failedCount++;
				mail = msgQueue.take();
			}
		}
		log.info("Total Queue size before leaving "+Integer.toString(msgQueue.size()));
		writerPool.shutdown();
		writerPool.awaitTermination(1, java.util.concurrent.TimeUnit.HOURS);

		// Messages that were never downloaded never reach the queue, so their count comes from the
		// readers' counter.
		int totalFailed = failedCount + downloadFailedCount.get();

		StringBuilder summary = new StringBuilder();
		summary.append(String.format(
				"Folder [%s] summary: Total Items=%d, Success=%d, Failed=%d", 
				folderName, totalItems, successCount, totalFailed
				));

		if (request.isIncrementalMode()) {
			summary.append(String.format(", Skipped=%d", skippedCount));
		}

		statusService.addLog(request.getBackupId(), summary.toString());
	}

	/**
	 * Writes the message as EML into failed_emails under the job's temp path. The file is named
	 * after the subject plus System.nanoTime(), so repeated subjects get distinct files. Does
	 * nothing when no temp path is set, and only logs its own failures so the consumer loop
	 * carries on.
	 */
	private void saveFailedMessage(MailMessage mail, BackupRequest request, String safeSubject) {

		try {
			String backupBaseDir = statusService.getStatus(request.getBackupId()).getTempPath();

			if (backupBaseDir == null) return;

			File failedDir = new File(backupBaseDir, "failed_emails");

			// Directory creation is locked on the service instance so that concurrent callers do
			// not race to create it.
			synchronized (this) {
				if (!failedDir.exists()) {
					PathUtils.createDirectories(failedDir);
				}
			}

			String fileName = safeSubject + "_" + System.nanoTime() + ".eml";

			String fullFilePath = PathUtils.ensureLongPath(
					new File(failedDir, fileName).getAbsolutePath()
					);

			try (FileOutputStream fos = new FileOutputStream(fullFilePath)) {
				mail.save(fos, SaveOptions.getDefaultEml());
			}

		} catch (Exception e) {
			log.info("Failed to save failed message: " + e.getMessage());
		}
	}

	private void finalizeBackup(BackupRequest request, String backupBaseDir) throws Exception {

		if (statusService.isCancelled(request.getBackupId())) {
			statusService.updateStatus(request.getBackupId(), "CANCELLED");
		} else {
			statusService.updateStatus(request.getBackupId(), "COMPLETED");
		}

	}

	/**
	 * Builds a client from the user's stored server, port, email and app password with
	 * SecurityOptions.Auto, and sets a 120000 ms (two-minute) timeout.
	 */
	private ImapClient createImapClient(AppUser user) {
		ImapClient client = new ImapClient(user.getImapServer(), user.getImapPort(), user.getEmail(), user.getAppPassword(), SecurityOptions.Auto);
		client.setTimeout(120000);
		return client;
	}

	private boolean hasDateFilters(BackupRequest request) {
		return (request.getStartDate() != null && !request.getStartDate().isEmpty()) || (request.getEndDate() != null && !request.getEndDate().isEmpty());
	}

	/**
	 * The exception message, which may be null, becomes the job's error text.
	 */
	private void handleError(BackupRequest request, Exception e) {
		log.info("Critical Error: " + e.getMessage());
		statusService.updateStatus(request.getBackupId(), "FAILED");
		statusService.setErrorMessage(request.getBackupId(), e.getMessage());
	}

	public BaseBackupService(final AppUserRepository userRepository, final BackupStatusService statusService, final Licensing licenseStatus, final MIMEService mimeService, final IncrementalUidStore incrementalUidStore) {
		super();
		this.userRepository = userRepository;
		this.statusService = statusService;
		this.licenseStatus = licenseStatus;
		this.mimeService = mimeService;
		this.incrementalUidStore = incrementalUidStore;
	}
}
