// Stand-in for the host's Avatar: an image held by the stand-in AvatarManager.
package com.atlassian.jira.avatar;

public class Avatar {
    public enum Type {
        PROJECT("project");

        private final String name;

        Type(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private final Long id;
    private final String fileName;
    private final byte[] data;

    public Avatar(Long id, String fileName, byte[] data) {
        this.id = id;
        this.fileName = fileName;
        this.data = data;
    }

    public Long getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    /** Stand-in: the image's bytes. */
    public byte[] getData() {
        return data;
    }
}
