/*
 * Holds the seven text attributes of a game entry as a serializable value object. Each field is
 * public and also reachable through a matching getter and setter, which only read or assign it
 * with no checks, so a null is stored as given.
 */
package cyou.alrira.alrira.models;

import java.io.Serializable;

/**
 * Implementing Serializable lets instances go through Java serialization, and since every field is
 * a non-transient String, all state is included.
 */
public final class Game implements Serializable {
    
    public String execFile;
    
    public String folder;
    
    public String icon;
    
    public String id;
    
    public String title;
    
    public String type;
    
    public String version;
    
    /**
     * Arguments come in a different order from the field declarations (title first, then id,
     * folder, execFile, icon, version and type), so callers must pass them in this order.
     */
    public Game(String title, String id, String folder, String execFile, String icon, String version, String type) {
        this.title = title;
        this.id = id;
        this.folder = folder;
        this.execFile = execFile;
        this.icon = icon;
        this.version = version;
        this.type = type;
    }
    
    public final String getExecFile() {
        return this.execFile;
    }
    
    public final String getFolder() {
        return this.folder;
    }
    
    public final String getIcon() {
        return this.icon;
    }
    
    public final String getId() {
        return this.id;
    }
    
    public final String getTitle() {
        return this.title;
    }
    
    public final String getType() {
        return this.type;
    }
    
    public final String getVersion() {
        return this.version;
    }
    
    public final void setExecFile(String execFile) {
        this.execFile = execFile;
    }
    
    public final void setFolder(String folder) {
        this.folder = folder;
    }
    
    public final void setIcon(String icon) {
        this.icon = icon;
    }
    
    public final void setId(String id) {
        this.id = id;
    }
    
    public final void setTitle(String title) {
        this.title = title;
    }
    
    public final void setType(String type) {
        this.type = type;
    }
    
    public final void setVersion(String version) {
        this.version = version;
    }
    
}
