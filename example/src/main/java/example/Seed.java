// The example's seed: fills the (freshly reset) stand-in host from seed.json: users and groups, statuses,
// issue types, resolutions, custom fields, projects, issues, a saved filter and an attachment file.
package example;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.AttachmentDirectoryAccessor;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.status.category.StatusCategory;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import standin.Host;
import standin.SystemFieldType;

/**
 * Static-only loader with a private constructor: load runs the seed sections in a fixed order, and
 * each later section looks up by name what an earlier one created, so that order must be kept.
 */
public final class Seed {
    /**
     * Matches a signed day offset with an optional time: for "-2d 14:30", group 1 is "-2", group 2
     * is "14" and group 3 is "30"; for "+10d", group 2 is null. The sign is required, so a bare
     * "3d" does not match.
     */
    private static final Pattern RELATIVE = Pattern.compile("([+-]\\d+)d(?: (\\d\\d):(\\d\\d))?");

    private Seed() {
    }

    /** Loads seed.json into the host; returns each user's password by user name. */
    public static Map<String, String> load() throws Exception {
        JSONObject seed;
        try (InputStream in = Seed.class.getResourceAsStream("/seed.json")) {
            // The try-with-resources closes the stream once the whole document is parsed.
            seed = new JSONObject(new JSONTokener(in));
        }
        UserManager userManager = Host.component(UserManager.class);
        GroupManager groupManager = Host.component(GroupManager.class);
        ConstantsManager constants = Host.component(ConstantsManager.class);
        CustomFieldManager customFieldManager = Host.component(CustomFieldManager.class);
        ProjectManager projectManager = Host.component(ProjectManager.class);
        IssueManager issueManager = Host.component(IssueManager.class);

        // Insertion order follows the seed's user list; the key is the name the user manager
        // returns for the new user.
        Map<String, String> passwords = new LinkedHashMap<>();
        for (JSONObject u : objects(seed, "users")) {
            ApplicationUser user = userManager.createUser(u.getString("name"), u.getString("displayName"), u.getString("email"));
            passwords.put(user.getUsername(), u.getString("password"));
            // createGroup is called once for each listing, so a group named by several users goes
            // through it once per user.
            for (Object group : u.getJSONArray("groups")) {
                Group g = groupManager.createGroup((String) group);
                groupManager.addUserToGroup(user, g);
            }
        }
        Map<String, StatusCategory> categories = new HashMap<>();
        for (JSONObject c : objects(seed, "statusCategories")) {
            // Ids start at 2 and follow seed order: the first category gets 2 (size 0 plus 2), the
            // second 3. The category is stored by key so statuses can refer to it.
            categories.put(c.getString("key"), new StatusCategory((long) categories.size() + 2, c.getString("key"),
                    c.getString("name"), c.getString("color")));
        }
        Map<String, Status> statuses = new HashMap<>();
        for (JSONObject s : objects(seed, "statuses")) {
            // A status's category key is resolved against the map above; a key that is not there
            // passes null as the category.
            statuses.put(s.getString("name"), constants.createStatus(s.getString("name"), categories.get(s.getString("category"))));
        }
        Map<String, IssueType> issueTypes = new HashMap<>();
        for (JSONObject t : objects(seed, "issueTypes")) {
            issueTypes.put(t.getString("name"), constants.insertIssueType(t.getString("name"), null, null, t.getString("description"), null));
        }
        Map<String, Resolution> resolutions = new HashMap<>();
        // Resolutions are listed as plain strings, not objects, so each element is cast to String.
        for (Object r : seed.getJSONArray("resolutions")) {
            resolutions.put((String) r, constants.createResolution((String) r));
        }
        Map<String, CustomField> fields = new HashMap<>();
        for (JSONObject f : objects(seed, "customFields")) {
            fields.put(f.getString("name"), customFieldManager.createCustomField(f.getString("name"), f.getString("description"),
                    customFieldManager.getCustomFieldType(SystemFieldType.PREFIX + f.getString("type")), null, null, null));
        }
        // Projects come after users because each lead is looked up by user name.
        for (JSONObject p : objects(seed, "projects")) {
            Project project = projectManager.createProject(p.getString("key"), p.getString("name"),
                    userManager.getUserByName(p.getString("lead")));
            project.setDescription(p.getString("description"));
        }
        // Issues need every earlier section: project by key, issue type, reporter, status,
        // resolution and custom fields by name.
        for (JSONObject i : objects(seed, "issues")) {
            MutableIssue issue = issueManager.createIssue(projectManager.getProjectObjByKey(i.getString("project")),
                    issueTypes.get(i.getString("type")), i.getString("summary"), userManager.getUserByName(i.getString("reporter")));
            issue.setStatus(statuses.get(i.getString("status")));
            issue.setCreated(date(i.getString("created")));
            issue.setUpdated(date(i.getString("updated")));
            // An absent "due" gives null, which date passes through, leaving the issue with no due
            // date.
            issue.setDueDate(date(i.optString("due", null)));
            // Without a "resolution" entry the lookup uses an empty key.
            issue.setResolution(resolutions.get(i.optString("resolution", "")));
            issue.setResolutionDate(date(i.optString("resolved", null)));
            JSONObject values = i.optJSONObject("fields");
            // "fields" is optional; without it the loop runs over an empty array.
            for (String name : values == null ? new String[0] : JSONObject.getNames(values)) {
                Object value = values.get(name);
                // Numbers are stored as Double (3 becomes 3.0); any other value is cast to String
                // and read as a date.
                issue.setCustomFieldValue(fields.get(name), value instanceof Number ? (Object) ((Number) value).doubleValue()
                        : date((String) value));
            }
        }
        SearchRequestManager filters = Host.component(SearchRequestManager.class);
        for (JSONObject f : objects(seed, "filters")) {
            filters.create(new SearchRequest(Host.component(JqlQueryParser.class).parseQuery(f.getString("jql")),
                    userManager.getUserByName(f.getString("owner")), f.getString("name"), f.getString("description"),
                    f.getBoolean("shared")));
        }
        // Attachment ids start at 10000 and rise by one per attachment, and the file is named by
        // its id, so the first attachment is written as file "10000", the next as "10001".
        long attachmentId = 10000;
        for (JSONObject a : objects(seed, "attachments")) {
            // The issue is found by key, so attachments must follow the issues section.
            MutableIssue issue = issueManager.getIssueObject(a.getString("issue"));
            byte[] content = a.getString("content").getBytes(StandardCharsets.UTF_8);
            File file = new File(Host.component(AttachmentDirectoryAccessor.class).getAttachmentDirectory(issue),
                    String.valueOf(attachmentId));
            // Creates the issue's attachment directory when it does not exist yet.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), content);
            // attachmentId++ gives this attachment the id its file was written under, then moves
            // on to the next.
            issue.addAttachment(new Attachment(attachmentId++, a.getString("filename"), date(a.getString("created"))));
        }
        return passwords;
    }

    /**
     * Turns a named array into a list of objects; getJSONArray throws when the section is missing,
     * so every section used by load must appear in seed.json, even if empty.
     */
    private static List<JSONObject> objects(JSONObject seed, String name) {
        JSONArray array = seed.getJSONArray(name);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    /** yyyy-MM-dd, yyyy-MM-dd HH:mm, or days relative to today (-3d, +10d, -2d 14:30). */
    private static Timestamp date(String text) {
        if (text == null) {
            return null;
        }
        LocalDateTime time;
        Matcher m = RELATIVE.matcher(text);
        if (m.matches()) {
            time = LocalDate.now().plusDays(Long.parseLong(m.group(1))).atTime(m.group(2) == null ? LocalTime.MIDNIGHT
                    : LocalTime.of(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))));
        } else {
            time = text.length() > 10 ? LocalDateTime.parse(text.replace(' ', 'T')) : LocalDate.parse(text).atStartOfDay();
        }
        // The local date-time is placed in the JVM's default zone before becoming an instant.
        return Timestamp.from(time.atZone(ZoneId.systemDefault()).toInstant());
    }
}
