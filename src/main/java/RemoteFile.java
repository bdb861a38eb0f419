/**
 * A file on a remote file system: its parent, name, type (0 file, 1 directory, 2 link), length,
 * modified time and link target. toString gives the full path; the root has no parent and its
 * path as its name.
 */
public class RemoteFile {
    /**
     * Null only for the root; it is final, so a file keeps its parent, though setName can rename
     * it.
     */
    private final RemoteFile parent;
    private String name;
    private int type;
    private long length;
    private long modified;
    private boolean infoLoaded;
    private boolean isNew;
    private RemoteFile linkTarget;

    RemoteFile(RemoteFile parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    /**
     * Shallow copy: the new file shares the same parent and link target objects, so changes made
     * to those show through both files.
     */
    public RemoteFile copy() {
        RemoteFile c = new RemoteFile(parent, name);
        c.type = type;
        c.length = length;
        c.modified = modified;
        c.infoLoaded = infoLoaded;
        c.isNew = isNew;
        c.linkTarget = linkTarget;
        return c;
    }

    public RemoteFile getParent() {
        return parent;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Type codes are 0 file, 1 directory and 2 link; any other value makes all three tests false.
     */
    public boolean isFile() {
        return type == 0;
    }

    public boolean isDirectory() {
        return type == 1;
    }

    public boolean isLink() {
        return type == 2;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getModified() {
        return modified;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    public boolean isInfoLoaded() {
        return infoLoaded;
    }

    public void setInfoLoaded(boolean infoLoaded) {
        this.infoLoaded = infoLoaded;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public RemoteFile getLinkTarget() {
        return linkTarget;
    }

    public void setLinkTarget(RemoteFile linkTarget) {
        this.linkTarget = linkTarget;
    }

    /**
     * Builds the path recursively up to the root, adding a slash only when the parent's path
     * doesn't already end in one: a root named "/" with child "a" gives "/a", and "b" under that
     * gives "/a/b".
     */
    public String toString() {
        if (parent == null) {
            return name;
        }
        String path = parent.toString();
        return path.endsWith("/") ? path + name : path + "/" + name;
    }
}
