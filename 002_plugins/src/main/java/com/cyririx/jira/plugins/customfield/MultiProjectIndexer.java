/*
 * Adds an issue's multi-project values to its Lucene document under this field's document id. The
 * searchable and not-searchable entry points share one routine and differ only in the Lucene field
 * type. As a result, values are either indexed as exact terms and stored, or only stored.
 */
package com.cyririx.jira.plugins.customfield;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.impl.AbstractCustomFieldIndexer;
import com.atlassian.jira.web.FieldVisibilityManager;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;

public class MultiProjectIndexer extends AbstractCustomFieldIndexer {

    private static final Logger logger = Logger.getLogger(MultiProjectIndexer.class);

    private final CustomField customField;

    public MultiProjectIndexer(FieldVisibilityManager fieldVisibilityManager, final CustomField customField) {
        super(fieldVisibilityManager, customField);
        this.customField = customField;
    }

    @Override
    public void addDocumentFieldsSearchable(Document doc, Issue issue) {
        // StringField.TYPE_STORED indexes each id as one untokenized term and also stores it, so
        // searches match whole ids only.
        addDocumentFields(doc, issue, StringField.TYPE_STORED );
    }

    @Override
    public void addDocumentFieldsNotSearchable(Document doc, Issue issue) {
        // StoredField.TYPE keeps the value in the document without indexing it, so the value
        // cannot be searched.
        addDocumentFields(doc, issue, StoredField.TYPE);
    }

    private void addDocumentFields(final Document doc, final Issue issue, FieldType fieldType) {
        //The value is either a Collection or a String.
        final Object value = customField.getValue(issue);
        logger.debug("addDocumentFields with value = " +  value);

        // A null value adds nothing, leaving the field out of the document.
        if (value == null) {
            return;
        }

        // Each non-null element becomes a separate field under the same name, so an issue with ids
        // 10 and 20 matches a search for either one.
        if (value instanceof Collection) {
            logger.debug("value is collection type");
            //field is stored as Collection<String>
            Collection<String> col = (Collection<String>) value;
            for (String o : col) {
                if (o != null) {
                    doc.add(new Field(this.getDocumentFieldId(), o, fieldType));
                }
            }
        } else if (value instanceof String) {
            logger.debug("value is string type");
            // field is stored as String
            doc.add(new Field(this.getDocumentFieldId(), (String) value, fieldType));
        }
        logger.debug(doc);
    }

}
