/*
 * Manages mail accounts stored per machine: each operation reads the current machine id and
 * restricts lookups to AppUser rows linked to that machine. Adding and updating both open an IMAP
 * connection with the supplied credentials before writing anything, and only then store the app
 * password encrypted with the configured master key. The machine's UserLogin row is created lazily
 * when the first account is added successfully. Results come back as plain status strings or a
 * success/message map instead of exceptions.
 */
package com.example.AsposeIMAP.Service;

import com.aspose.email.ImapClient;
import com.aspose.email.SecurityOptions;
import com.example.AsposeIMAP.DTO.AccountRequest;
import com.example.AsposeIMAP.Entity.AppUser;
import com.example.AsposeIMAP.Entity.UserLogin;
import com.example.AsposeIMAP.Repository.AppUserRepository;
import com.example.AsposeIMAP.Repository.UserLoginRepository;
import com.example.AsposeIMAP.Utils.Encryption;
import com.example.AsposeIMAP.Utils.MachineIdUtils;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AccountService {
	
	private final UserLoginRepository userLoginRepository;
    private final AppUserRepository userRepository;
    private final Licensing toolStatusService;
    /**
     * Master key, read from the master_Key property, that is passed to Encryption.encrypt for
     * every stored app password.
     */
    @Value("${master_Key}")
    String key;

    
	public AccountService(UserLoginRepository userLoginRepository, AppUserRepository userRepository,
			Licensing toolStatusService) {
		super();
		this.userLoginRepository = userLoginRepository;
		this.userRepository = userRepository;
		this.toolStatusService = toolStatusService;
	}

	/**
	 * Returns this machine's UserLogin, saving a new one the first time. addAccount calls it only
	 * after verification, so a failed add never creates a login row.
	 */
	private UserLogin getOrCreateMachineUser() {
	    String machineId = MachineIdUtils.getMachineId();
	    return userLoginRepository.findByMachineId(machineId)
	        .orElseGet(() -> {
	            UserLogin newLogin = new UserLogin(machineId);
	            return userLoginRepository.save(newLogin);
	        });
	}

	/**
	 * Returns one of three strings: the duplicate message, the success message, or "Verification
	 * Failed" for anything thrown while connecting, verifying, encrypting or saving.
	 */
	public String addAccount(AccountRequest request) {
	    String email = request.getEmail();
	    String appPassword = request.getAppPassword();
	    String imapServer = request.getImapServer();
	    int imapPort = request.getImapPort();
	    String machineId = MachineIdUtils.getMachineId();

	    // The duplicate check is per machine, so the same email can be stored once for each
	    // machine id.
	    if (userRepository.existsByEmailAndLoginUser_MachineId(email, machineId)) {
	        return "User already exists!";
	    }

	    // --- 2. VERIFY ACCOUNT CREDENTIALS ---
	    long start = System.currentTimeMillis();
	    // Port 993 uses implicit SSL, otherwise automatic security
	    int securityMode = (imapPort == 993) ? SecurityOptions.SSLImplicit : SecurityOptions.Auto;
	    boolean isValid = false;

	    // Try/Catch block to ensure client always closes
	    try (ImapClient client = new ImapClient(imapServer, imapPort, email, appPassword, securityMode)) {
	        // Use a 60s timeout for login and a simple NoOp command for verification
	    	client.setTimeout(60000);

            // noop serves as the credential check. A failed connection or login throws here and
            // jumps to the catch, so reaching the next line means the account verified.
            client.noop(); 
            isValid = true;
            long end = System.currentTimeMillis();
            // Prints the verification time in milliseconds, for example 850 for a server that
            // answered in 0.85 s.
            System.out.println("Account added in :"+(end-start));

	        if (!isValid) {
	            return "Verification Failed: Invalid credentials.";
	        }

	        // --- 3. SAVE ACCOUNT AFTER SUCCESSFUL VERIFICATION ---
	        String hashedPassword = Encryption.encrypt(appPassword, key);

	        AppUser user = new AppUser();
	        user.setEmail(email);
	        user.setAppPassword(hashedPassword);
	        user.setImapServer(imapServer);
	        user.setImapPort(imapPort);
	        user.setLoginUser(getOrCreateMachineUser());

	        userRepository.save(user);

	        return "User added successfully!";
	    } catch (Throwable e) {
	        System.out.println("Error "+e.getMessage());
	        e.printStackTrace();
	        return "Verification Failed";
	    }
	}


    /**
     * The existence check and the bulk delete run in one transaction. The method returns a map
     * with success false and a message when the email is null or not stored for this machine.
     */
    @Transactional // Ensures atomicity
    public Map<String, Object> deleteAccount(String email) {
        String machineId = MachineIdUtils.getMachineId();

        // Null is rejected before any query, so the repository never receives a null email.
        if (email == null || !userRepository.existsByEmailAndLoginUser_MachineId(email, machineId)) {
            return Map.of("success", false, "message", "Account not found!");
        }

        // STEP 1: Delete the account using the combined Email/MachineId logic
        // This ensures the database removes the row containing this specific email.
        userRepository.deleteByEmailAndLoginUser_MachineId(email, machineId);

        return Map.of("success", true, "message", "Account removed successfully!");
    }
    /**
     * Lists the emails of this machine's accounts, dropping null or blank ones. An empty list
     * means no accounts are stored.
     */
    public List<String> getAllAccounts() {
        String machineId = MachineIdUtils.getMachineId();

        return userRepository.findByLoginUser_MachineId(machineId)
                .stream()
                .map(AppUser::getEmail)
                .filter(email -> email != null && !email.trim().isEmpty())
                .collect(Collectors.toList());
    }
    /**
     * Returns null instead of an Optional when no account matches, so callers must check for null.
     */
    public AppUser getAccountDetails(String email) {
        String machineId = MachineIdUtils.getMachineId();
        return userRepository.findByEmailAndLoginUser_MachineId(email, machineId)
                .orElse(null);
    }

    /**
     * Updates an existing account with new IMAP settings.
     * Crucially, it re-verifies the connection and updates the password/server details.
     */
    @Transactional
    public String updateAccount(AccountRequest request) {
        String email = request.getEmail();
        String machineId = MachineIdUtils.getMachineId();

        // Any exception outside the IMAP check, including the not-found RuntimeException, is
        // returned as "Server Error: " plus its message, e.g. "Server Error: Account not found!".
        try {
            // 1. Sanity Check: Ensure user exists in our local database
            AppUser existingUser = userRepository.findByEmailAndLoginUser_MachineId(email, machineId)
                    .orElseThrow(() -> new RuntimeException("Account not found!"));

            // 2. Connectivity Check: Verify we can reach the IMAP server with new credentials
            ImapClient client = null;
            try {
                // Unlike addAccount, this always uses automatic security, even on port 993, and
                // verifies by listing folders instead of sending NoOp.
                client = new ImapClient(request.getImapServer(), request.getImapPort(), email, request.getAppPassword(), SecurityOptions.Auto);
                client.listFolders(); // Test the actual login/fetch
            } catch (Exception e) {
                return "Verification Failed: " + e.getMessage();
            } finally {
                // dispose runs on both success and failure, so the connection is released before
                // the early return.
                if (client != null) client.dispose();
            }
            // The entity's fields change only after verification passes. A failed check returns
            // before any of them is touched.
            existingUser.setAppPassword(Encryption.encrypt(request.getAppPassword(), key));
            existingUser.setImapServer(request.getImapServer());
            existingUser.setImapPort(request.getImapPort());
            userRepository.save(existingUser);

            return "Account updated successfully!";
        } catch (Exception e) {
            return "Server Error: " + e.getMessage();
        }
    }
}
