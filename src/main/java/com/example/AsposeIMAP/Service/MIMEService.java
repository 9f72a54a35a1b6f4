/*
 * Provides stateless helpers for the backup services. It turns a mail subject into a usable file
 * name, converts a backup request's date range into IMAP internal-date criteria, renders a message
 * as MHTML into memory, and picks a file name that does not collide with an existing file.
 * getUniqueFilePath is static, and the MHT and MSG backup services call it directly.
 */
package com.example.AsposeIMAP.Service;

import com.aspose.email.ImapQueryBuilder;
import com.aspose.email.MailMessage;
import com.aspose.email.MhtSaveOptions;
import com.aspose.email.SaveOptions;
import com.example.AsposeIMAP.DTO.BackupRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Date;
import java.time.LocalDate;

import org.springframework.stereotype.Service;

@Service
public class MIMEService {

    /**
     * Replaces each reserved character with "_" and caps the result at 50 code points. For
     * example, "Re: a/b?" becomes "Re_ a_b_".
     */
    public String getSafeSubject(String subject) {
        if (subject == null || subject.trim().isEmpty()) {
            return "NoSubject";
        }
        
        // Remove characters that are commonly invalid in Windows/Networks file systems
        // Pattern: \ / : * ? " < > | (standard reserved characters)
        String safeSubject = subject.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        
        // Use codePointCount for accurate character-based length limiting (Unicode safe)
        int maxCodePoints = 50;
        // Cuts by code points rather than chars, so a character stored as two chars is never
        // split. A 60-code-point subject keeps its first 50, trimmed.
        if (safeSubject.codePointCount(0, safeSubject.length()) > maxCodePoints) {
            int cutIndex = safeSubject.offsetByCodePoints(0, maxCodePoints);
            safeSubject = safeSubject.substring(0, cutIndex).trim();
        }
        
        // Edge case: if subject becomes empty after replacement/trimming
        if (safeSubject.isEmpty()) {
            return "Email_" + System.currentTimeMillis();
        }
        
        return safeSubject;
    }

    /**
     * Dates are ISO "yyyy-MM-dd" strings; a malformed one throws out of this method. When start
     * equals end, the query uses ON for that day. Otherwise it uses SINCE for the start and BEFORE
     * for end plus one day, so the end day itself is included. A blank start with an end set
     * produces only the BEFORE criterion.
     */
    public void applyImapQueryFilters(ImapQueryBuilder qb, BackupRequest request) {
        if (request.getStartDate() != null && !request.getStartDate().isEmpty()) {
            if (request.getStartDate().equals(request.getEndDate())) {
                // Specific day fetch using ON query
                qb.getInternalDate().on(Date.valueOf(request.getStartDate()));
            } else {
                // Range fetch using SINCE query
                qb.getInternalDate().since(Date.valueOf(request.getStartDate()));
            }
        }

        if (request.getEndDate() != null && !request.getEndDate().isEmpty() && !request.getEndDate().equals(request.getStartDate())) {
            // Range fetch end date using BEFORE query (If not already covered by ON)
            LocalDate end = LocalDate.parse(request.getEndDate()).plusDays(1);
            qb.getInternalDate().before(Date.valueOf(end.toString()));
        }
    }

    /**
     * Renders the whole message into a memory buffer and returns it to the caller, which then owns
     * the bytes.
     */
    public ByteArrayOutputStream mailToMhtmlStream(MailMessage mail, boolean includeAttachments) {
        ByteArrayOutputStream mhtStream = new ByteArrayOutputStream();
        MhtSaveOptions mhtOptions = SaveOptions.getDefaultMhtml();
        mhtOptions.setSaveAttachments(includeAttachments);
        mhtOptions.setMhtFormatOptions(5);
        mail.save(mhtStream, mhtOptions);
        return mhtStream;
    }

    /**
     * Tries "base.ext", then "base_1.ext", "base_2.ext" and so on. It returns the first name with
     * no existing file, without creating that file. If "Hi.mht" and "Hi_1.mht" exist, the result
     * is "Hi_2.mht".
     */
    public static File getUniqueFilePath(File dir, String baseName, String extension) {

        File file = new File(dir, baseName + extension);

        if (!file.exists()) {
            return file;
        }

        int counter = 1;

        while (true) {

            file = new File(dir, baseName + "_" + counter + extension);

            if (!file.exists()) {
                return file;
            }
            counter++;
        }
    }

}
