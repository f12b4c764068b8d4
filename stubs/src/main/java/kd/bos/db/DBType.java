// Stand-in for the host platform's database kinds: the stand-in runs one in-memory H2 database.
package kd.bos.db;

public enum DBType {
    H2(0);

    private final int value;

    DBType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
