/*
 * Stand-in for the mail library this project imports, which no registry here serves: only the
 * members that the project calls, doing the work through Angus Mail (Jakarta Mail).
 */
package com.aspose.email;

import jakarta.mail.search.AndTerm;
import jakarta.mail.search.ComparisonTerm;
import jakarta.mail.search.ReceivedDateTerm;
import jakarta.mail.search.SearchTerm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Collects conditions on the internal (received) date; getQuery joins them with AND.
 */
public class ImapQueryBuilder {

    private final List<SearchTerm> terms = new ArrayList<>();

    public DateComparisonField getInternalDate() {
        return new DateComparisonField();
    }

    public MailQuery getQuery() {
        if (terms.isEmpty()) throw new IllegalStateException("The query has no condition.");
        return new MailQuery(terms.size() == 1 ? terms.get(0) : new AndTerm(terms.toArray(new SearchTerm[0])));
    }

    public class DateComparisonField {

        /** SEARCH ON: the same day. */
        public void on(Date date) {
            terms.add(new ReceivedDateTerm(ComparisonTerm.EQ, date));
        }

        /** SEARCH SINCE: that day or later. */
        public void since(Date date) {
            terms.add(new ReceivedDateTerm(ComparisonTerm.GE, date));
        }

        /** SEARCH BEFORE: days before that one. */
        public void before(Date date) {
            terms.add(new ReceivedDateTerm(ComparisonTerm.LT, date));
        }
    }
}
