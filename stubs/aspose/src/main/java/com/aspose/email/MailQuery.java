/*
 * Stand-in for the mail library this project imports, which no registry here serves: only the
 * members that the project calls, doing the work through Angus Mail (Jakarta Mail).
 */
package com.aspose.email;

import jakarta.mail.search.SearchTerm;

/**
 * A built search, sent to the server as IMAP SEARCH.
 */
public class MailQuery {

    final SearchTerm term;

    MailQuery(SearchTerm term) {
        this.term = term;
    }
}
