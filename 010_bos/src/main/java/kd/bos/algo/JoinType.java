package kd.bos.algo;

/**
 * Which rows a join keeps besides the matched pairs.
 */
public enum JoinType {
	INNER, LEFT, RIGHT, FULL
}
