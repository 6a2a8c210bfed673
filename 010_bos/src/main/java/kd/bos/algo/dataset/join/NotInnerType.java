package kd.bos.algo.dataset.join;

/**
 * Which unmatched rows an outer join keeps: those of the outer side (Outter), of the inner side
 * (Inner), or of both.
 */
public enum NotInnerType {
	Outter, Inner, Both
}
