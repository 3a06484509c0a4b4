// Stand-in for the host's AttachmentDirectoryAccessor: attachment files lie under <home>/data/attachments/
// <PROJECT>/<bucket>/<ISSUE-KEY>/<attachment id>, the bucket being 10000 for issue numbers 1-10000 and so on.
package com.atlassian.jira.issue.attachment;

import com.atlassian.jira.issue.Issue;
import java.io.File;
import standin.Host;

public class AttachmentDirectoryAccessor {
    public File getAttachmentRootPath() {
        return new File(Host.home(), "data" + File.separator + "attachments");
    }

    public File getAttachmentDirectory(Issue issue) {
        long number = Long.parseLong(issue.getKey().substring(issue.getKey().lastIndexOf('-') + 1));
        long bucket = ((number - 1) / 10000 + 1) * 10000;
        return new File(getAttachmentRootPath(), issue.getProjectObject().getOriginalKey() + File.separator + bucket
                + File.separator + issue.getKey());
    }
}
