/*
 * Builds a tree of IMAP folders, with a message count on each selectable folder, for the user
 * found by email and the current machine id. getFolderTree opens a small pool of connections
 * through createClient and lists every folder on one of them. It then submits one task per folder
 * to a thread pool. Each task borrows a connection only to read that folder's total message count,
 * then gives the connection back. Results are merged under a lock on the root list through
 * addPathToTree, which shares a path-to-node map so parents made for one folder are reused by
 * later ones.
 */
package com.example.AsposeIMAP.Service;

import com.aspose.email.ImapClient;
import com.aspose.email.ImapFolderInfo;
import com.aspose.email.ImapFolderInfoCollection;
import com.aspose.email.SecurityOptions;
import com.example.AsposeIMAP.DTO.FolderNode;
import com.example.AsposeIMAP.Entity.AppUser;
import com.example.AsposeIMAP.Repository.AppUserRepository;
import com.example.AsposeIMAP.Utils.Encryption;
import com.example.AsposeIMAP.Utils.MachineIdUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class FolderService {

    /**
     * Master key from configuration; createClient uses it to decrypt the stored app password.
     */
    @Value("${master_Key}")
    String key;
    private final AppUserRepository userRepository;
    private final BackupStatusService backupStatusService;
    /**
     * Sizes both the connection pool and the executor, so each of the three workers can hold one
     * connection at the same time.
     */
    private static final int MAX_CONNECTIONS = 3;

    public FolderService(AppUserRepository userRepository, BackupStatusService backupStatusService) {
        this.userRepository = userRepository;
        this.backupStatusService = backupStatusService;
    }

    public List<FolderNode> getFolderTree(String email, String backupId) {
        String machineId = MachineIdUtils.getMachineId();
        // The lookup sits outside the try block, so a missing user reaches the caller as a
        // RuntimeException instead of producing an empty list.
        AppUser user = userRepository
                .findByEmailAndLoginUser_MachineId(email, machineId)
                .orElseThrow(() -> new RuntimeException("User not found"));

        List<FolderNode> rootNodes = new ArrayList<>();
        // Keyed by cumulative path such as "A" and "A/B", so every folder entry finds the nodes
        // already created for its ancestors.
        Map<String, FolderNode> folderMap = new ConcurrentHashMap<>();

        // Connection Pool for Parallel Processing
        BlockingQueue<ImapClient> connectionPool = new ArrayBlockingQueue<>(MAX_CONNECTIONS);

        // Any exception in this block is printed, and the nodes merged so far are returned, so
        // callers get a partial or empty list rather than an exception.
        try {
            System.out.println("===== FETCHING FOLDERS FOR " + email + " =====");

            // Priming the pool with a slight delay between connections
            for (int i = 0; i < MAX_CONNECTIONS; i++) {
                // Connections are opened one after another, with a 1.5 second pause before the
                // second and the third.
                if (i > 0)
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException ignored) {
                    }
                // add cannot overflow here, because the queue capacity equals the number of
                // clients created.
                connectionPool.add(createClient(user));
            }

            // Get the main list (using one connection)
            ImapClient listClient = connectionPool.take();
            // "*" lists folders at every depth; the client goes straight back into the pool so the
            // workers can use it.
            ImapFolderInfoCollection folders = listClient.listFolders("*");
            connectionPool.put(listClient);

            ExecutorService executor = Executors.newFixedThreadPool(MAX_CONNECTIONS);
            List<Future<?>> tasks = new ArrayList<>();

            // Cancellation only stops new submissions; tasks already submitted still run and make
            // their own check first.
            for (var folder : folders) {
                // Check for cancellation
                if (backupId != null && backupStatusService.isCancelled(backupId)) {
                    System.out.println("Folder fetch cancelled for backup " + backupId);
                    break;
                }

                tasks.add(executor.submit(() -> {
                    // Check for cancellation inside task
                    if (backupId != null && backupStatusService.isCancelled(backupId))
                        return;

                    // An entry with no name is skipped and adds no node to the tree.
                    String fullName = folder.getName();
                    if (fullName == null)
                        return;
                    // Non-selectable folders keep a count of 0 and are never queried, although a
                    // connection is still taken and returned.
                    boolean selectable = folder.getSelectable();
                    int count = 0;

                    ImapClient client = null;
                    try {
                        // Borrow a connection ONLY for the count fetch
                        client = connectionPool.take();
                        if (selectable) {
                            ImapFolderInfo info = client.getFolderInfo(fullName);
                            count = info.getTotalMessageCount();
                        }
                    } catch (Exception countEx) {
                        // A failed count fetch leaves the count at 0, and the folder is still
                        // added to the tree.
                        System.out.println("Count fetch failed: " + fullName);
                    } finally {
                        if (client != null) {
                            try {
                                // Returning the client in finally keeps the pool at full size; if
                                // it were lost, later take() calls would wait for a connection
                                // that never comes back.
                                connectionPool.put(client);
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }

                    // Merge into shared tree structure (synchronized for safety)
                    synchronized (rootNodes) {
                        // The lock lets only one task at a time check and fill folderMap and add
                        // to rootNodes, an ArrayList, and to the parents' child lists.
                        addPathToTree(rootNodes, folderMap, fullName, count, selectable);
                    }
                }));
            }

            // Wait for all workers
            for (Future<?> task : tasks)
                task.get();
            // Shutdown after every task has finished lets the worker threads end.
            executor.shutdown();

            System.out.println("===== FOLDER FETCH COMPLETE =====");
            return rootNodes;

        } catch (Exception e) {
            System.err.println("===== FOLDER FETCH ERROR =====");
            System.err.println("Error: " + e.getMessage());
            e.printStackTrace();
            if (e.getCause() != null) {
                System.err.println("Underlying Cause: " + e.getCause().getMessage());
            }
            System.err.println("==============================");
            return rootNodes;
        } finally {
            // Cleanup all connections in the pool
            for (ImapClient client : connectionPool) {
                // Disposes every client still held in the pool on both the success and the error
                // path.
                client.dispose();
            }
        }
    }

    /**
     * Decrypts the password with the master key, then tries an implicit-SSL client when the port
     * is 993, checking it with a capabilities request. On any failure, or for any other port, it
     * returns an Auto-mode client.
     */
    private ImapClient createClient(AppUser user) {
        int port = user.getImapPort();
        String server = user.getImapServer();
        String email = user.getEmail();
        String app_password = user.getAppPassword();
        String password = null;
        try {
            // If decryption throws, the message is printed and the password stays null for the
            // connection attempt.
            password = Encryption.decrypt(app_password, key);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

        // 1. Try SSLImplicit first on port 993
        if (port == 993) {
            System.out.println("[DEBUG] Attempting connection via SSLImplicit on port 993...");
            ImapClient client = null;
            try {
                client = new ImapClient(
                        server,
                        port,
                        email,
                        password,
                        SecurityOptions.SSLImplicit);
                // The same timeout value is set on both branches.
                client.setTimeout(300000);
                // Force a network call to verify handshake
                client.getCapabilities();
                System.out.println("[DEBUG] SSLImplicit connection successful.");
                return client;
            } catch (Exception e) {
                // The client that failed is disposed before the fallback, so it is not left open.
                if (client != null) client.dispose();
                System.err.println("[WARN] SSLImplicit failed: " + e.getMessage());
                if (e.getCause() != null) {
                    System.err.println("[DEBUG] Root Cause: " + e.getCause().getMessage());
                }
                System.out.println("Falling back to Auto mode...");
            }
        }

        // 2. Fallback to Auto detection
        System.out.println("[DEBUG] Attempting connection via SecurityOptions.Auto...");
        // Unlike the branch above, no request is made here to check the connection before the
        // client is returned.
        ImapClient client = new ImapClient(
                server,
                port,
                email,
                password,
                SecurityOptions.Auto);
        client.setTimeout(300000);
        return client;
    }

    /**
     * Walks the cumulative prefixes of the path. Example: "Work/Projects/Alpha" with count 12
     * creates root "Work" and child "Work/Projects", both with count 0 and not selectable, then
     * the leaf "Work/Projects/Alpha" with count 12 and the given selectable flag. If "Work"
     * arrives later with count 5, the existing node gets count 5.
     */
    private void addPathToTree(List<FolderNode> rootNodes, Map<String, FolderNode> folderMap, String fullPath,
            int messageCount, boolean selectable) {
        // Only "/" separates levels; a name without it becomes a single root node.
        String[] parts = fullPath.split("/");
        StringBuilder currentPath = new StringBuilder();
        FolderNode parent = null;

        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (currentPath.length() > 0) {
                currentPath.append("/");
            }
            currentPath.append(part);
            String pathStr = currentPath.toString();

            FolderNode node = folderMap.get(pathStr);
            if (node == null) {
                // A node made for a prefix gets count 0 and is not selectable until its own folder
                // entry arrives.
                boolean isLeaf = (i == parts.length - 1);
                boolean nodeSelectable = isLeaf && selectable;
                node = new FolderNode(part, pathStr, isLeaf ? messageCount : 0, nodeSelectable);
                folderMap.put(pathStr, node);

                if (parent == null) {
                    rootNodes.add(node);
                } else {
                    parent.getChildren().add(node);
                }
            } else if (i == parts.length - 1) {
                node.setMessageCount(messageCount);
                if (selectable)
                    node.setSelectable(true);
            }
            // The node just found or created becomes the parent for the next segment.
            parent = node;
        }
    }
}
