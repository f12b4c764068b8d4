// Stand-in for the host platform's designer metadata categories.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form,
    Entity
}
