// Stand-in for the host's FieldVisibilityManager: every field is visible in the stand-in host.
package com.atlassian.jira.web;

public class FieldVisibilityManager {
}
