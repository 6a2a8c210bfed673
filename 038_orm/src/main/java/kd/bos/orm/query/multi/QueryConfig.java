/*
 * Holds three ORM query settings in static fields: always add a parallel hint, add it when a
 * filter contains false, and the hint text. They start from built-in defaults and are registered
 * with ConfigurationUtil observers, whose callbacks overwrite the fields; the getters read the
 * current values.
 */
package kd.bos.orm.query.multi;

import kd.bos.util.ConfigurationUtil;

/**
 * orm查询优化配置。现有三个参数
 * 1、是否总是开启并行查询hint
 * 2、条件中包括false时是否开启并行查询hint
 * 3、并行查询hint内容
 */
public class QueryConfig {
	
	private static final String orm_opt_parallel_hint_always = "orm.opt.parallel.hint.always.enable";
	private static final String orm_opt_parallel_hint_falsefilter = "orm.opt.parallel.hint.falsefilter.enable";
	private static final String orm_opt_parallel_hint_content = "orm.opt.parallel.hint.content";
	
	private static boolean parallelAlwaysEnable = false;
	private static boolean parallelFalseFilterEnable = true;
	/**
	 * Default hint text, used until an observer callback supplies a configured value.
	 */
	private static String parallelHint = "/*+ parallel(8) */";
	
	static {
		// Each observer receives the current field value as its default; the callback is the only
		// place these fields are changed.
		ConfigurationUtil.observeBoolean(orm_opt_parallel_hint_always, parallelAlwaysEnable, 
				value->{
					parallelAlwaysEnable = value;
				}
		);
		ConfigurationUtil.observeBoolean(orm_opt_parallel_hint_falsefilter, parallelFalseFilterEnable, 
				value->{
					parallelFalseFilterEnable = value;
				}
		);
		ConfigurationUtil.observeString(orm_opt_parallel_hint_content, parallelHint, 
				value->{
					parallelHint = value;
				}
		);
	}
	
	public static boolean isParallelAlwaysEnable() {
		return parallelAlwaysEnable;
	}
	
	public static boolean isParallelFalseFilterEnable() {
		return parallelFalseFilterEnable;
	}
	
	public static String getParallelHint() {
		return parallelHint;
	}
}
