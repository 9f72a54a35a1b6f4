/*
 * Renders each backed-up mail message as its own PDF file. The message is converted to MHTML in
 * memory, loaded into a word-processing document, given uniform page margins and table fitting,
 * and saved under a unique name in the folder's directory. When the request asks for attachments,
 * the MHTML includes them and they are also written as separate files.
 */
package com.example.AsposeIMAP.Service;

import com.aspose.email.MailMessage;
import com.aspose.words.AutoFitBehavior;
import com.aspose.words.Document;
import com.aspose.words.FontSettings;
import com.aspose.words.LoadFormat;
import com.aspose.words.LoadOptions;
import com.aspose.words.NodeCollection;
import com.aspose.words.NodeType;
import com.aspose.words.PageSetup;
import com.aspose.words.SaveFormat;
import com.aspose.words.Section;
import com.aspose.words.Table;
import com.example.AsposeIMAP.DTO.BackupRequest;
import com.example.AsposeIMAP.Repository.AppUserRepository;
import com.example.AsposeIMAP.Utils.PathUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.springframework.stereotype.Service;

@Service
public class PdfBackupService extends BaseBackupService {

    /**
     * Writes attachment files into the Attachments subfolder, and is only used when the request's
     * include-attachments flag is set.
     */
    private final AttachmentService attachmentService;

    public PdfBackupService(
            AppUserRepository userRepository,
            BackupStatusService statusService,
            Licensing toolStatusService,
            MIMEService mimeService,
            AttachmentService attachmentService,
            IncrementalUidStore incrementalUidStore) {
        super(userRepository, statusService, toolStatusService, mimeService, incrementalUidStore);
        this.attachmentService = attachmentService;
    }

    @Override
    protected String getFormatName() {
        return "pdf";
    }

    @Override
    protected void processMessage(MailMessage mail, File folderDir, String safeSubject, String folderName, BackupRequest request) throws Exception {

        // UTF-8 is set on the message before the MHTML conversion, so the generated markup uses
        // one encoding for non-ASCII text.
        mail.setBodyEncoding(StandardCharsets.UTF_8);
        mail.setPreferredTextEncoding(StandardCharsets.UTF_8);

        // 1. Generate MHTML in memory
        ByteArrayOutputStream mhtStream = mimeService.mailToMhtmlStream(mail, request.isIncludeAttachments());

        // 2. Load Document from memory as MHTML
        LoadOptions loadOptions = new LoadOptions();
        // The format is set explicitly because the document is read from a byte stream that has no
        // file name to detect it from.
        loadOptions.setLoadFormat(LoadFormat.MHTML);

        Document doc = new Document(new ByteArrayInputStream(mhtStream.toByteArray()), loadOptions);
        FontSettings fontSettings = new FontSettings();
        // If a font named in the message is not available, text falls back to this default font.
        fontSettings.getSubstitutionSettings().getDefaultFontSubstitution().setDefaultFontName("Noto Sans Ethiopic");
        fontSettings.getSubstitutionSettings().getDefaultFontSubstitution().setEnabled(true);
        doc.setFontSettings(fontSettings);
        // 3. Set Page Setup and AutoFit
        for (Section section : doc.getSections()) {
            // This runs for every section, so an MHTML file that loads as several sections gets
            // the same paper size and margins throughout.
            PageSetup ps = section.getPageSetup();
            ps.setPaperSize(0);
            // Half-inch margins
            ps.setLeftMargin(36);
            ps.setRightMargin(36);
            ps.setTopMargin(36);
            ps.setBottomMargin(36);
        }

        NodeCollection<Table> tables = doc.getChildNodes(NodeType.TABLE, true);
        for (Table table : tables) {
            // getChildNodes with true is deep, so nested tables are fitted to the page width as
            // well.
            table.autoFit(AutoFitBehavior.AUTO_FIT_TO_WINDOW);
        }
        // The layout is rebuilt after the page and table changes so that the saved PDF reflects
        // them.
        doc.updatePageLayout();

        // 4. Save as PDF
        String fullPath = PathUtils.ensureLongPath(MIMEService.getUniqueFilePath(folderDir, safeSubject, ".pdf").getAbsolutePath());
        // getUniqueFilePath avoids overwriting when two messages share a subject, and
        // try-with-resources closes the file even if save throws.
        try (FileOutputStream fos = new FileOutputStream(fullPath)) {
            doc.save(fos, SaveFormat.PDF);
        }

        // 5. Save attachments as separate files
        if (request.isIncludeAttachments()) {
            File folderAttachmentDir = new File(folderDir, "Attachments");
            // The folder is created only if it is missing, so later messages reuse it.
            if (!folderAttachmentDir.exists()) folderAttachmentDir.mkdirs();
            attachmentService.saveAttachments(mail, folderAttachmentDir, safeSubject);
        }
    }
}
