/*
 * Stand-in for the mail library this project imports, which no registry here serves: only the
 * members that the project calls, doing the work through Angus Mail (Jakarta Mail).
 */
package com.aspose.email;

import java.util.ArrayList;

public class ImapFolderInfoCollection extends ArrayList<ImapFolderInfo> {
}
