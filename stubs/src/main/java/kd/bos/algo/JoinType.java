// Stand-in for the host platform's join kinds of data sets.
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, RIGHT, FULL, CROSS
}
