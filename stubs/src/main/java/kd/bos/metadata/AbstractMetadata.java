// Stand-in for the host platform's designer metadata of a form or entity.
package kd.bos.metadata;

public abstract class AbstractMetadata {
    protected String id;
    protected String key;

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }
}
