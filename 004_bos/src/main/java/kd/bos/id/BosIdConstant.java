/*
 * Project name passed to Resources.getString for bos-id text.
 */
package kd.bos.id;

public interface BosIdConstant {
    String PROJECT_NAME = "bos-id";
}
