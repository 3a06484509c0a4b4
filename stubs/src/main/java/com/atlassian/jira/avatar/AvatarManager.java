// Stand-in for the host's AvatarManager: avatar images held in memory, with one default project avatar.
package com.atlassian.jira.avatar;

import com.atlassian.jira.project.Project;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

public class AvatarManager {
    private final Map<Long, Avatar> avatars = new TreeMap<>();
    private final Long defaultProjectAvatarId;
    private long nextId = 10000;

    public AvatarManager() {
        defaultProjectAvatarId = store("default-project.png", new byte[0]).getId();
    }

    public Avatar create(String fileName, String type, Project owner, InputStream image, Object selection)
            throws IOException {
        return store(fileName, image.readAllBytes());
    }

    public synchronized void delete(Long avatarId, boolean alsoDeleteAvatarFile) {
        avatars.remove(avatarId);
    }

    public Long getDefaultAvatarId(Avatar.Type type) {
        // Every type gets the project default; Jira keeps a separate default for each type, such
        // as users or issue types.
        return defaultProjectAvatarId;
    }

    public synchronized Avatar getById(Long avatarId) {
        return avatars.get(avatarId);
    }

    private synchronized Avatar store(String fileName, byte[] data) {
        Avatar avatar = new Avatar(nextId++, fileName, data);
        avatars.put(avatar.getId(), avatar);
        return avatar;
    }
}
