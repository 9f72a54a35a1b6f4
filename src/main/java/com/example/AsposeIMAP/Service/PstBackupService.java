/*
 * Writes backed-up mail into PST files, with per-backup state held in a map keyed by backup id so
 * that separate backups do not share files. The callbacks must run in order: onBackupStart, then
 * onFolderStart before each folder's messages, then processMessage for each message, and finally
 * onBackupEnd or onCleanup to close the open files. In single-PST mode, one file for the whole
 * mailbox is created at start. In individual mode, a file is created for each top-level folder
 * when that folder first appears, and it is closed when the top-level folder changes. Folder paths
 * are mapped to canonical names and rebuilt as a folder tree inside the PST. With splitting
 * enabled, a full file is replaced by a new numbered part that repeats the current folder path.
 */
package com.example.AsposeIMAP.Service;

import com.aspose.email.FolderInfo;
import com.aspose.email.MailMessage;
import com.aspose.email.MapiConversionOptions;
import com.aspose.email.MapiMessage;
import com.aspose.email.PersonalStorage;
import com.example.AsposeIMAP.DTO.BackupRequest;
import com.example.AsposeIMAP.Repository.AppUserRepository;
import com.example.AsposeIMAP.Utils.PathUtils;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class PstBackupService extends BaseBackupService {

    private static final Logger log = LoggerFactory.getLogger(PstBackupService.class);

    /**
     * Holds the state of one backup. activePstState is the PST that processMessage writes to, and
     * each onFolderStart sets it. psts holds the PSTs that are still open, keyed by "SINGLE_PST"
     * or by the top-level folder name.
     */
    private static class BackupSession {
        String baseDir;
        PstState activePstState;
        String currentTopLevelFolder;  // Persists across onFolderStart/onFolderEnd callbacks
        Map<String, PstState> psts = new ConcurrentHashMap<>();
    }

    /**
     * An entry is added in onBackupStart and removed by onBackupEnd or onCleanup, whichever runs
     * first.
     */
    private final Map<String, BackupSession> sessionMap = new ConcurrentHashMap<>();

    public PstBackupService(
            AppUserRepository userRepository,
            BackupStatusService statusService,
            Licensing toolStatusService,
            MIMEService mimeService,
            IncrementalUidStore incrementalUidStore) {
        super(userRepository, statusService, toolStatusService, mimeService, incrementalUidStore);
    }

    /**
     * Holds one open PST file and the folder that messages currently go to. baseName and
     * partNumber build the names of later parts, and a chunkSizeBytes of 0 turns splitting off.
     */
    private static class PstState {
        PersonalStorage pst;
        FolderInfo currentPstFolder;
        String pstPath;
        String currentFolderName;
        
        // Chunking fields
        String baseDir;
        String baseName;
        int partNumber = 1;
        long chunkSizeBytes = 0;
    }

    @Override
    protected String getFormatName() {
        return "pst";
    }

    @Override
    protected boolean shouldCreatePhysicalFolder(BackupRequest request) {
        // Messages go into the PST, so processMessage here never uses folderDir.
        return false;
    }

    @Override
    protected void onBackupStart(BackupRequest request, String backupBaseDir) throws Exception {
        BackupSession session = new BackupSession();
        session.baseDir = backupBaseDir;
        // The session is registered before any PST is created, so later callbacks for this backup
        // id can find it.
        sessionMap.put(request.getBackupId(), session);

        // Individual mode creates nothing here, because onFolderStart creates each PST lazily.
        if (!request.isIndividualPstPerFolder()) {
            // Option 2: Single PST
            String emailSafe = request.getEmail().replaceAll("[@.]", "_");
            PstState singleState = new PstState();
            singleState.baseDir = backupBaseDir;
            singleState.baseName = emailSafe;
            
            // Splitting needs both the flag and a positive size. A null or zero size leaves
            // chunkSizeBytes at 0, which skips the size check in processMessage.
            boolean isSplit = request.isSplitPst() && request.getSplitPstSize() != null && request.getSplitPstSize() > 0;
            
            if (isSplit) {
                // The size is cast to long before the multiplication, so 2 becomes 2 * 1024^3 =
                // 2147483648 bytes without int overflow.
                singleState.chunkSizeBytes = (long) request.getSplitPstSize() * 1024 * 1024 * 1024;
                singleState.partNumber = 1;
                // Always start with _part1
                String baseName = emailSafe;
                String partSuffix = "_part1";
                String pstPath = PathUtils.ensureLongPath(new File(backupBaseDir, baseName + partSuffix + ".pst").getAbsolutePath());
                
                // Check for collision (e.g. email_1_part1.pst)
                int i = 1;
                // If user_example_com_part1.pst exists, user_example_com_1_part1.pst is tried
                // next, then _2 and so on. The winning baseName is used for every later part.
                while (new File(pstPath).exists()) {
                    baseName = emailSafe + "_" + i;
                    pstPath = PathUtils.ensureLongPath(new File(backupBaseDir, baseName + partSuffix + ".pst").getAbsolutePath());
                    i++;
                }
                singleState.baseName = baseName;
                singleState.pstPath = pstPath;
                log.info("Split PST enabled: " + request.getSplitPstSize() + " GB per part.");
            } else {
                String baseName = emailSafe;
                String pstPath = PathUtils.ensureLongPath(new File(backupBaseDir, baseName + ".pst").getAbsolutePath());
                
                // Check for collision
                int i = 1;
                // This is the same search without a part suffix: user_example_com.pst, then
                // user_example_com_1.pst, and so on.
                while (new File(pstPath).exists()) {
                    baseName = emailSafe + "_" + i;
                    pstPath = PathUtils.ensureLongPath(new File(backupBaseDir, baseName + ".pst").getAbsolutePath());
                    i++;
                }
                singleState.baseName = baseName;
                singleState.pstPath = pstPath;
            }

            // The store's display name becomes the file name, such as user_example_com_part1.pst.
            singleState.pst = PersonalStorage.create(singleState.pstPath, 0);
            singleState.pst.getStore().changeDisplayName(new File(singleState.pstPath).getName());
            session.psts.put("SINGLE_PST", singleState);
        }
    }

    /**
     * Map well-known Outlook/IMAP folder names to canonical names used in the
     * PST root hierarchy.
     *
     * @param isSinglePst when true, strip the [Gmail]/[Google Mail] root prefix
     *                    that Gmail wraps around every folder; for individual-PST
     *                    mode the prefix is kept so the top-level folder shows as
     *                    "[Gmail]" in Outlook.
     */
    private String mapFolderName(String folderPath, boolean isSinglePst) {
        if (folderPath == null) return null;

        String path = folderPath.trim();
        String lowerPath = path.toLowerCase();

        // Strip [Gmail] / [Google Mail] prefix only in single-PST mode.
        // In individual-PST mode we keep the prefix so the tree shows [Gmail] at root.
        if (isSinglePst) {
            if (lowerPath.startsWith("[gmail]/") || lowerPath.startsWith("[gmail]\\") ||
                lowerPath.startsWith("[google mail]/") || lowerPath.startsWith("[google mail]\\")) {
                // The first '/' is used, and '\' is used only when the path contains no '/'.
                int firstSlash = path.indexOf('/');
                if (firstSlash == -1) {
                    firstSlash = path.indexOf('\\');
                }
                // The prefix is removed only if something follows the separator, so "[Gmail]/Spam"
                // becomes "Spam" while "[Gmail]/" stays as it is.
                if (firstSlash != -1 && firstSlash < path.length() - 1) {
                    path = path.substring(firstSlash + 1).trim();
                }
            }
        }

        // Each segment is mapped on its own and rejoined with '/', so "INBOX\Trash" becomes
        // "Inbox/Deleted Items". An empty segment, as in "a//b", is kept and later skipped by
        // createHierarchy.
        String[] parts = path.split("[/\\\\]");
        StringBuilder mappedPath = new StringBuilder();
        for (String part : parts) {
            if (part == null) continue;
            String cleanPart = part.trim();

            String mapped = cleanPart;
            // The match is case-insensitive and covers the whole segment, so "Sent" maps but "Sent
            // Old" stays unchanged.
            if (cleanPart.equalsIgnoreCase("trash") || cleanPart.equalsIgnoreCase("bin")) {
                mapped = "Deleted Items";
            } else if (cleanPart.equalsIgnoreCase("spam")) {
                mapped = "Junk";
            } else if (cleanPart.equalsIgnoreCase("inbox")) {
                mapped = "Inbox";
            } else if (cleanPart.equalsIgnoreCase("sent mail") || cleanPart.equalsIgnoreCase("sent")) {
                mapped = "Sent Items";
            } else if (cleanPart.equalsIgnoreCase("drafts") || cleanPart.equalsIgnoreCase("draft")) {
                mapped = "Drafts";
            }

            if (mappedPath.length() > 0) mappedPath.append("/");
            mappedPath.append(mapped);
        }
        return mappedPath.toString();
    }

    @Override
    protected void onFolderStart(BackupRequest request, String folderName, String folderPath) throws Exception {
        // Single-PST: strip [Gmail] prefix.  Individual-PST: keep it.
        boolean isSinglePst = !request.isIndividualPstPerFolder();
        // For "[Gmail]/Sent Mail", this gives "Sent Items" in single mode and "[Gmail]/Sent Items"
        // in individual mode.
        String mappedFolderName = mapFolderName(folderName, isSinglePst);
        BackupSession session = sessionMap.get(request.getBackupId());
        // Without a session from onBackupStart, nothing is set up, and processMessage later drops
        // the messages for this backup.
        if (session == null) return;

        if (request.isIndividualPstPerFolder()) {
            // Option 1: Individual PST
            // Split path by / or \ to detect a potentially nested sub-path (e.g. "Projects/Archive")
            String[] pathParts = mappedFolderName.split("[/\\\\]");
            // Only the first segment chooses the PST, so every folder under "[Gmail]" shares one
            // file. Characters matched by the pattern, such as ':', become '_' in the file name.
            String topLevelFolderName = pathParts[0];
            String safeName = topLevelFolderName.replaceAll("[\\\\/:*?\"<>|]", "_");

            // When the top-level root of the folder hierarchy changes (e.g. Projects → Clients),
            // close the outgoing PST before we open the new one.
            if (session.currentTopLevelFolder != null
                    && !session.currentTopLevelFolder.equals(topLevelFolderName)) {
                // The previous PST is removed from the map as well as closed. If that top-level
                // folder appears again, a new file is created, and the collision search gives it a
                // name such as Inbox_1.pst.
                PstState old = session.psts.remove(session.currentTopLevelFolder);
                if (old != null) {
                    closePst(old,
                            "Root folder changed from " + session.currentTopLevelFolder
                                    + " to " + topLevelFolderName,
                            request);
                }
            }
            session.currentTopLevelFolder = topLevelFolderName;

            PstState state = session.psts.get(topLevelFolderName);
            if (state == null) {
                state = new PstState();
                state.baseDir = session.baseDir;
                state.baseName = safeName;

                // The split settings and the collision search work as in onBackupStart, using the
                // sanitized top-level name as the base.
                boolean isSplit = request.isSplitPst() && request.getSplitPstSize() != null && request.getSplitPstSize() > 0;
                if (isSplit) {
                    state.chunkSizeBytes = (long) request.getSplitPstSize() * 1024 * 1024 * 1024;
                    state.partNumber = 1;
                    String baseName = safeName;
                    String partSuffix = "_part1";
                    String pstPath = PathUtils.ensureLongPath(new File(session.baseDir, baseName + partSuffix + ".pst").getAbsolutePath());
                    
                    int i = 1;
                    while (new File(pstPath).exists()) {
                        baseName = safeName + "_" + i;
                        pstPath = PathUtils.ensureLongPath(new File(session.baseDir, baseName + partSuffix + ".pst").getAbsolutePath());
                        i++;
                    }
                    state.baseName = baseName;
                    state.pstPath = pstPath;
                } else {
                    String baseName = safeName;
                    String pstPath = PathUtils.ensureLongPath(new File(session.baseDir, baseName + ".pst").getAbsolutePath());
                    
                    int i = 1;
                    while (new File(pstPath).exists()) {
                        baseName = safeName + "_" + i;
                        pstPath = PathUtils.ensureLongPath(new File(session.baseDir, baseName + ".pst").getAbsolutePath());
                        i++;
                    }
                    state.baseName = baseName;
                    state.pstPath = pstPath;
                }

                state.pst = PersonalStorage.create(state.pstPath, 0);
                state.pst.getStore().changeDisplayName(new File(state.pstPath).getName());
                session.psts.put(topLevelFolderName, state);
            }

            // Locking on the PST object puts folder creation and processMessage writes to the same
            // file in order, and activePstState changes only once the target folder exists.
            synchronized (state.pst) {
                state.currentFolderName = mappedFolderName;
                // Create the full hierarchy under this PST if not exists. 
                // Pass the mapped folder name so it starts from the root level.
                state.currentPstFolder = createHierarchy(state.pst, state.pst.getRootFolder(), mappedFolderName);
                session.activePstState = state;
            }
        } else {
            // Option 2: Single PST
            PstState state = session.psts.get("SINGLE_PST");
            // If no single PST exists, this folder is skipped and activePstState keeps its
            // previous value.
            if (state != null) {
                synchronized (state.pst) {
                    state.currentFolderName = mappedFolderName;
                    state.currentPstFolder = createHierarchy(state.pst, state.pst.getRootFolder(), mappedFolderName);
                    session.activePstState = state;
                }
            }
        }
    }

    /**
     * Walks the path from root one segment at a time, reusing a subfolder of that name or adding
     * one, and returns the deepest folder. An empty path returns root itself.
     */
    private FolderInfo createHierarchy(PersonalStorage pst, FolderInfo root, String path) {

        String[] parts = path.split("[/\\\\]");
        FolderInfo current = root;

        for (String part : parts) {
            if (part == null || part.trim().isEmpty()) continue;

            // Characters matched by the pattern become '_' before the lookup, so "a:b" and "a_b"
            // end up in the same folder.
            String cleanPart = part.replaceAll("[\\\\/:*?\"<>|]", "_").trim();

            FolderInfo next = null;

            // At root level, well-known names map to the PST's predefined folders.
            if (current == root) {
                int predefinedType = -1;
                String sub = cleanPart;

                // Each recognized name is normalized and paired with the type code that is passed
                // to the PST's predefined-folder calls.
                if (sub.equalsIgnoreCase("inbox")) {
                    predefinedType = 0;
                    sub = "Inbox";
                }
                else if (sub.equalsIgnoreCase("Deleted Items")
                        || sub.equalsIgnoreCase("trash")
                        || sub.equalsIgnoreCase("delete")) {
                    predefinedType = 1;
                    sub = "Deleted Items";
                }
                else if (sub.equalsIgnoreCase("Junk")
                        || sub.equalsIgnoreCase("spam")) {
                    predefinedType = 11;
                    sub = "Junk";
                }
                else if (sub.equalsIgnoreCase("Sent Items")
                        || sub.equalsIgnoreCase("sent")) {
                    predefinedType = 3;
                    sub = "Sent Items";
                }
                else if (sub.equalsIgnoreCase("Drafts")
                        || sub.equalsIgnoreCase("draft")) {
                    predefinedType = 6;
                    sub = "Drafts";
                }

                if (predefinedType != -1) {
                    // Exceptions are swallowed here. If both getting and creating the predefined
                    // folder fail or return null, the code falls through to an ordinary subfolder
                    // of the same name.
                    try {
                        next = pst.getPredefinedFolder(predefinedType);
                    } catch (Exception ignored) {}

                    if (next == null) {
                        try {
                            next = pst.createPredefinedFolder(sub, predefinedType);
                        } catch (Exception ignored) {}
                    }
                }
            }

            if (next == null) {
                // Use getSubFolder for robust retrieval
                next = current.getSubFolder(cleanPart);
                if (next == null) {
                    next = current.addSubFolder(cleanPart);
                }
            }

            current = next;
        }

        return current;
    }
    @Override
    protected void onFolderEnd(BackupRequest request, String folderName, String folderPath) throws Exception {

    }

    @Override
    protected void processMessage(MailMessage mail,
                                  File folderDir,
                                  String safeSubject,
                                  String originalFolderName,
                                  BackupRequest request)
            throws Exception {

        BackupSession session = sessionMap.get(request.getBackupId());
        // Messages are dropped without error when there is no session or active PST, for example
        // if onFolderStart has not run for this backup.
        if (session == null || session.activePstState == null) {
            return;
        }

        PstState state = session.activePstState;
        if (state.currentPstFolder == null) {
            return;
        }

        MapiMessage mapi = null;
        try {
            // Convert to a Unicode MAPI message
            mapi = MapiMessage.fromMailMessage(mail, MapiConversionOptions.getUnicodeFormat());

            synchronized (state.pst) {
                // Add directly to target folder
                state.currentPstFolder.addMessage(mapi);

                // Check chunk limit after adding message
                if (state.chunkSizeBytes > 0) {
                    File f = new File(state.pstPath);
                    if (f.exists() && f.length() >= state.chunkSizeBytes) {
                        rotatePst(state, request);
                    }
                }
            }

        } catch (Exception ex) {
            // The exception is logged and rethrown so that the caller sees the failure.
            log.info(ex.toString());
            throw ex;
        } finally {
            // Both the MAPI copy and the incoming MailMessage are disposed on every path, so the
            // caller must not use mail after this returns.
            if (mapi != null) mapi.dispose();
            if (mail != null) mail.dispose();
        }
    }

    /**
     * Every part after the first is named baseName + "_part" + n. Because baseName was fixed when
     * part 1 was created, part 2 of "user_example_com_1" becomes "user_example_com_1_part2.pst".
     * The current part is closed only once the next one exists, so if creation fails here
     * messages keep going to the current part.
     */
    private void rotatePst(PstState state, BackupRequest request) {
        try {
            // 1. Determine new filename
            state.partNumber++;
            String partSuffix = "_part";
            String pstPath = PathUtils.ensureLongPath(new File(state.baseDir, state.baseName + partSuffix + state.partNumber + ".pst").getAbsolutePath());
            
            // Safety check for part number
            while (new File(pstPath).exists()) {
                state.partNumber++;
                pstPath = PathUtils.ensureLongPath(new File(state.baseDir, state.baseName + partSuffix + state.partNumber + ".pst").getAbsolutePath());
            }
            
            // 2. Create new PST file, then close the current one
            PersonalStorage next = PersonalStorage.create(pstPath, 0);
            state.pst.dispose();
            state.pst = next;
            state.pstPath = pstPath;
            state.pst.getStore().changeDisplayName(new File(pstPath).getName());
            
            // 3. Re-create hierarchy for current folder in the new PST file
            if (state.currentFolderName != null) {
                // The new part starts empty, so the current folder path is rebuilt there and later
                // messages land in the same folder as before.
                state.currentPstFolder = createHierarchy(state.pst, state.pst.getRootFolder(), state.currentFolderName);
            }
            
            log.info("PST size limit reached — started part " + state.partNumber + ": " + new File(pstPath).getName());
        } catch (Exception e) {
            log.info("Error rotating PST part: " + e.getMessage());
            System.err.println("[ERROR] PST rotation failed: " + e.getMessage());
        }
    }

    @Override
    protected void onBackupEnd(BackupRequest request, String backupBaseDir) throws Exception {
        // Removing the session first means a later onCleanup for the same backup id finds nothing
        // and does not close the files again.
        BackupSession session = sessionMap.remove(request.getBackupId());
        if (session != null) {
            for (Map.Entry<String, PstState> entry : session.psts.entrySet()) {
                closePst(entry.getValue(), "Backup ended (" + entry.getKey() + ")", request);
            }
        }
    }

    @Override
    protected void onCleanup(BackupRequest request) {
        // This closes the same set as onBackupEnd. In individual mode, that means only top-level
        // PSTs still in the map, because earlier ones were closed when the root folder changed.
        BackupSession session = sessionMap.remove(request.getBackupId());
        if (session != null) {
            for (Map.Entry<String, PstState> entry : session.psts.entrySet()) {
                closePst(entry.getValue(), "Cleanup triggered (" + entry.getKey() + ")", request);
            }
        }
    }

    /**
     * pst is set to null after dispose, so closing the same state a second time does nothing.
     * Failures are printed and not thrown, so the callers' loops go on to close the remaining
     * files.
     */
    private void closePst(PstState state, String reason, BackupRequest request) {
        try {
            if (state.pst != null) {
                System.out.println("[DEBUG] Closing PST: " + reason);
                state.pst.dispose();
                state.pst = null;
            }
        } catch (Exception e) {
            System.err.println("[ERROR] Failed to close PST (" + reason + "): " + e.getMessage());
        }
    }
}
