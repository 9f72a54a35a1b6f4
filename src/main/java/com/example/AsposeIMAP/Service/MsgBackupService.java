/*
 * Saves each message as a Unicode MSG file in the folder's directory, at a name that does not
 * overwrite an existing file. A null message is rejected with an exception before any path is
 * chosen.
 */
package com.example.AsposeIMAP.Service;

import com.aspose.email.MailMessage;
import com.aspose.email.SaveOptions;
import com.example.AsposeIMAP.DTO.BackupRequest;
import com.example.AsposeIMAP.Repository.AppUserRepository;
import com.example.AsposeIMAP.Utils.PathUtils;

import java.io.File;

import org.springframework.stereotype.Service;

@Service
public class MsgBackupService extends BaseBackupService {

    public MsgBackupService(AppUserRepository userRepository,
                            BackupStatusService statusService,
                            Licensing toolStatusService,
                            MIMEService mimeService,
                            IncrementalUidStore incrementalUidStore) {
        super(userRepository, statusService, toolStatusService, mimeService, incrementalUidStore);
    }

    @Override
    protected String getFormatName() { return "msg"; }

    @Override
    protected void processMessage(MailMessage mail, File folderDir, String safeSubject,
                                  String folderName, BackupRequest request) throws Exception {
        if (mail == null) throw new Exception("MailMessage is null");
        // "Subject.msg" is used when free, otherwise "Subject_1.msg" and so on; the long-path form
        // is passed to the save call.
        String fullPath = PathUtils.ensureLongPath(
                MIMEService.getUniqueFilePath(folderDir, safeSubject, ".msg").getAbsolutePath());
        mail.save(fullPath, SaveOptions.getDefaultMsgUnicode());
    }
}
