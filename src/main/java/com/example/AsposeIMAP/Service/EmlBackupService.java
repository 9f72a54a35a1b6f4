/*
 * Saves each message with Aspose.Email's default EML options to a uniquely named .eml file in the
 * folder's directory. Unlike the other formats, it writes no separate attachment files and ignores
 * the includeAttachments flag.
 */
package com.example.AsposeIMAP.Service;

import com.aspose.email.MailMessage;
import com.aspose.email.SaveOptions;
import com.example.AsposeIMAP.DTO.BackupRequest;
import com.example.AsposeIMAP.Repository.AppUserRepository;
import com.example.AsposeIMAP.Utils.PathUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.springframework.stereotype.Service;

@Service
public class EmlBackupService extends BaseBackupService {

    public EmlBackupService(AppUserRepository userRepository, BackupStatusService statusService,
                            Licensing toolStatusService, MIMEService mimeService, IncrementalUidStore incrementalUidStore) {
        super(userRepository, statusService, toolStatusService, mimeService, incrementalUidStore);
    }

    @Override
    protected String getFormatName() {
        return "eml";
    }

    @Override
    protected void processMessage(MailMessage mail, File folderDir, String safeSubject, String folderName, BackupRequest request) throws Exception {
        // Save EML
        String fullPath = PathUtils.ensureLongPath(
                MIMEService.getUniqueFilePath(folderDir, safeSubject, ".eml").getAbsolutePath()
        );
        // The stream is closed by try-with-resources, and any save error is passed on to the
        // caller.
        try (FileOutputStream fos = new FileOutputStream(fullPath)) {
            mail.save(fos, SaveOptions.getDefaultEml());
        }
    }
}
