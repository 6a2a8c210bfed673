/*
 * Maps a sharding value to a shard index. Values listed in the mod.extra parameter get their
 * configured index, and every other value gets its hash modulo mod. The constructor parses mod,
 * the delimiters and the extra list once into final fields, so mapValue only reads them.
 */
package kd.bos.xdb.sharding.strategy.map.mapper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.xdb.sharding.config.FieldType;
import kd.bos.xdb.util.HashCodeUtil;

public final class HashModMapper extends AbstractValueMapper
{
	private static final String default_extra_delims = "|:;";

	/*** 手动指定某些值映射到的下标，命中时直接返回该下标，不再取模
	格式如（默认分隔符）: mod.extra=A|B:1;L|T:2;X|Y:0
	***/
	private static final String parameter_extra = "mod.extra";
	/*** mod.extra的分隔符设置，默认是 “|:;”，须为3个字符，
	 * 依次为：值之间的分隔符、值与下标之间的分隔符、各段之间的分隔符。
	 * */
	private static final String parameter_extra_delims = "mod.extra.delims";

	private final int mod;
	private final boolean hasExtra;
	private final Map<String, Integer> extraMap = new HashMap<>(0);

	public HashModMapper(Map<String, String> paramMap)
	{
		super(paramMap);
		// mod defaults to 5 when the parameter is absent, and a value of 1 or less is rejected
		// below.
		mod = Integer.parseInt(paramMap.getOrDefault("mod", "5"));
		if (mod <= 1)
		{
			throw new IllegalArgumentException("HashModMapper mod should be 2 or more.");
		}

		String delims = paramMap.get(parameter_extra_delims);
		if (delims != null)
		{
			delims = delims.trim();
			if (delims.length() != 3)
			{
				throw new IllegalArgumentException("HashModMapper " + parameter_extra_delims + " should be 3 special char.");
			}
		}
		else
		{
			delims = default_extra_delims;
		}

		String extra = paramMap.get(parameter_extra);
		if (extra != null)
		{
			// Each delimiter is prefixed with a backslash so that regex metacharacters such as '|'
			// split literally. With the default delimiters, A|B:1;L|T:2 maps A and B to 1, and L
			// and T to 2.
			String[] segs = extra.split("\\" + delims.charAt(2));
			for (String seg : segs)
			{
				// Splitting on the last separator lets values contain it, e.g. a:b:3 gives the
				// value a:b and the index 3.
				int p = seg.lastIndexOf(delims.charAt(1));
				if (p == -1)
				{
					throw new IllegalArgumentException("HashModMapper " + parameter_extra + " format error: " + extra);
				}
				String vs = seg.substring(0, p);
				String index = seg.substring(p + 1).trim();
				if (!index.matches("\\d+"))
				{
					throw new IllegalArgumentException("HashModMapper " + parameter_extra + " format error: " + extra);
				}
				int i = Integer.parseInt(index);
				for (String v : vs.split("\\" + delims.charAt(0)))
				{
					// Values are trimmed, and a value repeated in a later segment overwrites its
					// earlier index.
					extraMap.put(v.trim(), i);
				}
			}
		}
		hasExtra = !extraMap.isEmpty();
	}

	@Override
	public Object mapValue(int fieldIndex, String field, FieldType fieldType, Object value)
	{
		if (hasExtra)
		{
			Integer i = extraMap.get(String.valueOf(value));
			if (i != null)
			{
				return i;
			}
		}
		return HashCodeUtil.getHashCodeSingle(value) % mod;
	}
}
