// Stand-in for the host's IssueIndexManager: a Lucene index of the IssueManager's issues, built afresh
// (one document per issue, in id order). Stored fields: issue_id, issue_key, projid, created, updated,
// resolutiondate (epoch ms), duedate (days since the epoch), and each custom field under its id
// (Date Picker: days; other dates: epoch ms; else the text).
package com.atlassian.jira.issue.index;

import com.atlassian.jira.index.ManagedIndexSearcher;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.ByteBuffersDirectory;
import standin.SystemFieldType;

public class IssueIndexManager {
    private final IssueManager issueManager;
    private final CustomFieldManager customFieldManager;

    public IssueIndexManager(IssueManager issueManager, CustomFieldManager customFieldManager) {
        this.issueManager = issueManager;
        this.customFieldManager = customFieldManager;
    }

    /**
     * Each call indexes every issue again into a new in-memory directory. Jira instead returns a
     * searcher over the index it already keeps, so here a changed issue is only seen on the next
     * call.
     */
    public ManagedIndexSearcher getIssueSearcher() {
        ByteBuffersDirectory directory = new ByteBuffersDirectory();
        List<CustomField> fields = customFieldManager.getCustomFieldObjects();
        try (IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig(new StandardAnalyzer()))) {
            for (Issue issue : issueManager.getAllIssues()) {
                Document doc = new Document();
                add(doc, "issue_id", issue.getId());
                add(doc, "issue_key", issue.getKey());
                add(doc, "projid", issue.getProjectId());
                add(doc, "created", millis(issue.getCreated()));
                add(doc, "updated", millis(issue.getUpdated()));
                add(doc, "resolutiondate", millis(issue.getResolutionDate()));
                add(doc, "duedate", days(issue.getDueDate()));
                for (CustomField field : fields) {
                    Object value = issue.getCustomFieldValue(field);
                    boolean inDays = SystemFieldType.DATE_PICKER.equals(field.getCustomFieldType().getKey());
                    for (Object one : value instanceof Collection ? (Collection<?>) value : value == null ? List.of() : List.of(value)) {
                        add(doc, field.getId(), one instanceof Date ? (inDays ? days((Date) one) : millis((Date) one)) : one);
                    }
                }
                writer.addDocument(doc);
            }
            writer.commit();
            return new ManagedIndexSearcher(DirectoryReader.open(directory));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void add(Document doc, String name, Object value) {
        if (value != null) {
            doc.add(new StringField(name, String.valueOf(value), Field.Store.YES));
        }
    }

    private static Long millis(Date date) {
        return date == null ? null : date.getTime();
    }

    private static Long days(Date date) {
        return date == null ? null : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay();
    }
}
