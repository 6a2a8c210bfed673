package kd.bos.bundle;

/**
 * The localized text of an enum constant: its project, resource key and default text, looked up
 * when asked (loadKDString).
 */
public class MultiLangEnumBridge {

    private final String projectName;
    private final String resourceID;
    private final String description;
    private final Object[] args;

    /** A fixed text, not translated. */
    public MultiLangEnumBridge(String description) {
        this(null, null, description, null);
    }

    public MultiLangEnumBridge(String projectName, String resourceID, String description) {
        this(projectName, resourceID, description, null);
    }

    public MultiLangEnumBridge(String projectName, String resourceID, String description, Object[] args) {
        this.projectName = projectName;
        this.resourceID = resourceID;
        this.description = description;
        this.args = args;
    }

    public String loadKDString() {
        if (resourceID == null) {
            return description;
        }
        return args == null ? BosRes.get(projectName, resourceID, description)
                : BosRes.get(projectName, resourceID, description, args);
    }
}
