// Stand-in for the host's SearchService: reads JQL, prints queries as JQL and runs them over the
// IssueManager's issues the user may browse, sorted by the query's ORDER BY, one PagerFilter page.
package com.atlassian.jira.bc.issue.search;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.FieldIndexer;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.NotClause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operator.Operator;
import com.atlassian.query.order.SearchSort;
import com.atlassian.query.order.SortOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.lucene.document.Document;

public class SearchService {
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm", "yyyy/MM/dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd"};
    private static final Pattern RELATIVE = Pattern.compile("([+-]?\\d+)([wdhmWDHM])");
    private static final Pattern CF_CLAUSE = Pattern.compile("(?i)cf\\[(\\d+)\\]|customfield_(\\d+)");

    private final IssueManager issueManager;
    private final CustomFieldManager customFieldManager;
    private final PermissionManager permissionManager;
    private final JqlQueryParser jqlQueryParser;
    private final ProjectManager projectManager;

    public SearchService(IssueManager issueManager, CustomFieldManager customFieldManager,
                         PermissionManager permissionManager, JqlQueryParser jqlQueryParser,
                         ProjectManager projectManager) {
        this.issueManager = issueManager;
        this.customFieldManager = customFieldManager;
        this.permissionManager = permissionManager;
        this.jqlQueryParser = jqlQueryParser;
        this.projectManager = projectManager;
    }

    public static class ParseResult {
        private final Query query;
        private final List<String> errors;

        public ParseResult(Query query, List<String> errors) {
            this.query = query;
            this.errors = errors;
        }

        public Query getQuery() {
            return query;
        }

        public List<String> getErrors() {
            return errors;
        }

        public boolean isValid() {
            return errors.isEmpty();
        }
    }

    /** Reads the JQL; unknown fields are errors too. */
    public ParseResult parseQuery(ApplicationUser user, String jql) {
        try {
            Query query = jqlQueryParser.parseQuery(jql);
            // Jira's parseQuery checks only syntax and leaves unknown fields to validateQuery;
            // this stub rejects them here.
            checkFields(query.getWhereClause());
            return new ParseResult(query, List.of());
        } catch (JqlParseException | SearchException e) {
            return new ParseResult(null, List.of(e.getMessage()));
        }
    }

    public String getJqlString(Query query) {
        return query.toString();
    }

    /** A null query finds all issues the user may browse. */
    public SearchResults search(ApplicationUser user, Query query, PagerFilter pager) throws SearchException {
        Clause where = query == null ? null : query.getWhereClause();
        checkFields(where);
        List<Issue> found = new ArrayList<>();
        for (Issue issue : issueManager.getAllIssues()) {
            if (permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue.getProjectObject(), user)
                    && (where == null || matches(where, issue))) {
                found.add(issue);
            }
        }
        if (query != null) {
            sort(found, query.getOrderByClause().getSearchSorts());
        }
        int from = Math.min(pager.getStart(), found.size());
        int to = (int) Math.min((long) from + pager.getMax(), found.size());
        return new SearchResults(new ArrayList<>(found.subList(from, to)), from, found.size());
    }

    private void checkFields(Clause clause) throws SearchException {
        if (clause instanceof TerminalClause) {
            values(clause.getName(), null);
        } else if (clause != null) {
            for (Clause sub : clause.getClauses()) {
                checkFields(sub);
            }
        }
    }

    private boolean matches(Clause clause, Issue issue) throws SearchException {
        if (clause instanceof NotClause) {
            return !matches(((NotClause) clause).getSubClause(), issue);
        }
        if (clause instanceof TerminalClause) {
            return matchesTerminal((TerminalClause) clause, issue);
        }
        boolean and = clause instanceof AndClause;
        for (Clause sub : clause.getClauses()) {
            if (matches(sub, issue) != and) {
                return !and;
            }
        }
        return and;
    }

    private boolean matchesTerminal(TerminalClause clause, Issue issue) throws SearchException {
        List<Object> actual = values(clause.getName(), issue);
        Operator operator = clause.getOperator();
        List<Object> operands = clause.getValues();
        if (operands.isEmpty() && (operator == Operator.IN || operator == Operator.NOT_IN)) {
            return operator == Operator.NOT_IN; // IN an empty list holds for no issue
        }
        if (operator == Operator.IS || operator == Operator.IS_NOT || operands.isEmpty()) {
            return actual.isEmpty() == (operator == Operator.IS || operator == Operator.EQUALS);
        }
        boolean negated = operator == Operator.NOT_EQUALS || operator == Operator.NOT_IN || operator == Operator.NOT_LIKE;
        if (negated && actual.isEmpty()) {
            return false;
        }
        CustomField field = customField(clause.getName());
        boolean indexed = field != null && field.getCustomFieldSearcher() != null;
        boolean any = false;
        for (Object operand : operands) {
            if (indexed && operator != Operator.LIKE && operator != Operator.NOT_LIKE) {
                any |= matchesIndexed(field, issue, operand);
                continue;
            }
            for (Object value : actual) {
                any |= switch (operator) {
                    // Jira's ~ is a full-text word search with stemming and wildcards; here it is
                    // a case-insensitive substring test, so 'bug' matches 'debugging'.
                    case LIKE, NOT_LIKE -> String.valueOf(value).toLowerCase().contains(String.valueOf(operand).toLowerCase());
                    case GREATER_THAN -> compare(value, operand) > 0;
                    case GREATER_THAN_EQUALS -> compare(value, operand) >= 0;
                    case LESS_THAN -> compare(value, operand) < 0;
                    case LESS_THAN_EQUALS -> compare(value, operand) <= 0;
                    default -> same(value, operand);
                };
            }
        }
        return any != negated;
    }

    /** The issue's values of the field (none when empty); with no issue, only checks that the field exists. */
    private List<Object> values(String name, Issue issue) throws SearchException {
        String field = name.toLowerCase();
        Object value;
        switch (field) {
            case "project", "issuetype", "type", "status", "resolution", "issuekey", "key", "issue", "id", "summary",
                    "description", "reporter", "created", "createddate", "updated", "updateddate", "duedate", "due",
                    "resolutiondate", "resolved" -> {
                if (issue == null) {
                    return List.of();
                }
                value = switch (field) {
                    case "project" -> issue.getProjectObject();
                    case "issuetype", "type" -> issue.getIssueType();
                    case "status" -> issue.getStatus();
                    case "resolution" -> issue.getResolution();
                    case "summary" -> issue.getSummary();
                    case "description" -> issue.getDescription();
                    case "reporter" -> issue.getReporter();
                    case "created", "createddate" -> issue.getCreated();
                    case "updated", "updateddate" -> issue.getUpdated();
                    case "duedate", "due" -> issue.getDueDate();
                    case "resolutiondate", "resolved" -> issue.getResolutionDate();
                    default -> issue;
                };
            }
            // Other system fields, such as assignee, priority, labels or components, land here and
            // fail as missing unless a custom field has that name, though Jira searches them.
            default -> {
                CustomField customField = customField(name);
                if (customField == null) {
                    throw new SearchException("Field '" + name + "' does not exist or you do not have permission to view it.");
                }
                value = issue == null ? null : issue.getCustomFieldValue(customField);
            }
        }
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        return value == null ? List.of() : List.of(value);
    }

    /** A field with a searcher: the values its indexers write into the issue's document (a project key stands for its id). */
    private boolean matchesIndexed(CustomField field, Issue issue, Object operand) {
        Document doc = new Document();
        for (FieldIndexer indexer : field.getCustomFieldSearcher().getRelatedIndexers(field)) {
            indexer.addIndex(doc, issue);
        }
        Project project = projectManager.getProjectObjByKey(String.valueOf(operand));
        String text = project == null ? String.valueOf(operand) : String.valueOf(project.getId());
        for (String value : doc.getValues(field.getId())) {
            if (value.equalsIgnoreCase(text)) {
                return true;
            }
        }
        return false;
    }

    /** By cf[id], customfield_id or name. */
    private CustomField customField(String name) {
        Matcher m = CF_CLAUSE.matcher(name);
        if (m.matches()) {
            return customFieldManager.getCustomFieldObject(Long.valueOf(m.group(1) != null ? m.group(1) : m.group(2)));
        }
        List<CustomField> byName = customFieldManager.getCustomFieldObjectsByName(name);
        // With several custom fields of one name only the first is searched; Jira's JQL covers
        // every field with that name.
        return byName.isEmpty() ? null : byName.get(0);
    }

    private static boolean same(Object value, Object operand) throws SearchException {
        String text = String.valueOf(operand);
        if (value instanceof Project p) {
            return text.equals(String.valueOf(p.getId())) || text.equalsIgnoreCase(p.getKey()) || text.equalsIgnoreCase(p.getName());
        } else if (value instanceof IssueType t) {
            return text.equals(t.getId()) || text.equalsIgnoreCase(t.getName());
        } else if (value instanceof Status s) {
            return text.equals(s.getId()) || text.equalsIgnoreCase(s.getName());
        } else if (value instanceof Resolution r) {
            return text.equals(r.getId()) || text.equalsIgnoreCase(r.getName());
        } else if (value instanceof Issue i) {
            return text.equalsIgnoreCase(i.getKey()) || text.equals(String.valueOf(i.getId()));
        } else if (value instanceof ApplicationUser u) {
            return text.equalsIgnoreCase(u.getUsername());
        }
        return compare(value, operand) == 0;
    }

    private static int compare(Object value, Object operand) throws SearchException {
        if (value instanceof Date) {
            return Long.compare(((Date) value).getTime(), toDate(operand).getTime());
        }
        if (value instanceof Number) {
            try {
                return Double.compare(((Number) value).doubleValue(), Double.parseDouble(String.valueOf(operand)));
            } catch (NumberFormatException e) {
                throw new SearchException("'" + operand + "' is not a number.");
            }
        }
        return String.valueOf(sortKey(value)).compareToIgnoreCase(String.valueOf(operand));
    }

    private static Date toDate(Object operand) throws SearchException {
        if (operand instanceof Date) {
            return (Date) operand;
        }
        Matcher relative = RELATIVE.matcher(String.valueOf(operand));
        // Only a single number and unit is read, so a combined period such as '4w 2d', which Jira
        // accepts, is rejected here.
        if (relative.matches()) {
            long unit = switch (relative.group(2).toLowerCase()) {
                case "w" -> 7 * 86400000L;
                case "d" -> 86400000L;
                case "h" -> 3600000L;
                default -> 60000L;
            };
            return new Date(System.currentTimeMillis() + Long.parseLong(relative.group(1)) * unit);
        }
        for (String format : DATE_FORMATS) {
            // Dates are read in the JVM's default time zone, while Jira reads them in the
            // searching user's zone.
            SimpleDateFormat parser = new SimpleDateFormat(format);
            parser.setLenient(false);
            try {
                return parser.parse(String.valueOf(operand));
            } catch (ParseException e) {
                // try the next format
            }
        }
        throw new SearchException("Date value '" + operand + "' is invalid: use 'yyyy-MM-dd', 'yyyy-MM-dd HH:mm' or a period such as '-5d'.");
    }

    private static Comparable<?> sortKey(Object value) {
        if (value instanceof Project p) {
            return p.getKey();
        } else if (value instanceof IssueType t) {
            return t.getName();
        } else if (value instanceof Status s) {
            return s.getName();
        } else if (value instanceof Resolution r) {
            return r.getName();
        } else if (value instanceof Issue i) {
            return i.getId();
        } else if (value instanceof Date d) {
            return d.getTime();
        } else if (value instanceof Number n) {
            return n.doubleValue();
        }
        return String.valueOf(value).toLowerCase();
    }

    /** Empty values sort last either way. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void sort(List<Issue> issues, List<SearchSort> sorts) throws SearchException {
        Map<Issue, List<Comparable>> keys = new HashMap<>();
        for (Issue issue : issues) {
            List<Comparable> key = new ArrayList<>();
            for (SearchSort sort : sorts) {
                List<Object> values = values(sort.getField(), issue);
                key.add(values.isEmpty() ? null : sortKey(values.get(0)));
            }
            keys.put(issue, key);
        }
        issues.sort((a, b) -> {
            for (int i = 0; i < sorts.size(); i++) {
                Comparable x = keys.get(a).get(i);
                Comparable y = keys.get(b).get(i);
                int c = x == null || y == null ? Boolean.compare(x == null, y == null) : x.compareTo(y);
                if (c != 0) {
                    return sorts.get(i).getSortOrder() == SortOrder.DESC && x != null && y != null ? -c : c;
                }
            }
            return 0;
        });
    }
}
