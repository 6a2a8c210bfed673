package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.cache.PromptWordCacheNew;
import kd.bos.lang.Lang;

/**
 * 此类是辅助处理多语言环境问题的工具类。
 * 
 */
public final class ResManager {

	private static String subSystemType;    // 子系统编码
	private static String mClientPath;                         //客户端路径
	private static String mImageClientPath;                    //图片客户端路径

	/**
	 * 客户端路径，可以不用设置由系统自动计算 Linux/UNIX 使用相对路径，比如：/kingscomwebres
	 * Window使用绝对路径，如：http://localhost/kingscomwebres
	 */
	public static String getClientPath() {
		return mClientPath;
	}

	/**
	 * 当前会话的语言类型，仅次于请求区域性文化页面会使用此属性：zh_CN
	 */
	public static String getLanguage() {
		return Lang.get().getLocale().toString();
	}

	/**
	 * 获取子系统编码
	 *
	 * @return
	 */
	public static String getSubSystemType() {
		// Reads the per-thread value written by setSubSystemTpe. It is null on any thread that
		// never set it.
		return userData.get();
	}

	//region SubSystemType

	private static ThreadLocal<String> userData = new ThreadLocal<>();

	/**
	 * 设置子系统编码
	 *
	 * @param value
	 */
	public static void setSubSystemTpe(String value) {
		userData.set(value);
	}

	//endregion

	/**
	 * 也用图片URL的路径，同<seealso cref="ClientPath" />
	 */
	public static String getImageClientPath() {
		return mImageClientPath;
	}



	/**
	 * 图片来源
	 */
	private static ImageDirectory enuImageSource = ImageDirectory.Gui;
	/**
	 * 图片来源
	 */
	public static ImageDirectory getImageSource() {
		return enuImageSource;
	}
	/**
	 * 图片来源
	 */
	public static void setImageSource(ImageDirectory value) {
		enuImageSource = value;
	}


	/**
	 * 加载字符串资源， 根据语言和字符串资源ID重新取回本地化语言
	 *
	 * @param description 语义描述内容
	 * @param resourceID  本地化语言Key
	 * @return 本地化语言
	 */
	public static String LoadKDString(String description, String resourceID) {
		// If the current thread has no subsystem code, the call below returns the description
		// untranslated.
		return loadKDString(description, resourceID, getSubSystemType());
	}

	/**
	 * 加载语言资源，并根据提供的参数格式化字符串资源
	 *
	 * @param description 语义描述内容
	 * @param resourceID  字符串本地化语言资源ID
	 * @param systemType  子系统编码
	 * @param args        格式化参数
	 * @return 本地化字符串
	 */
	public static String loadKDString(String description, String resourceID, SubSystemType systemType,
			Object... args) {
		return loadKDString(description, resourceID, systemType != null ? systemType.toString() : getSubSystemType(), args);
	}

	/**
	 * 加载语言资源，并根据提供的参数格式化字符串资源
	 *
	 * @param description 语义描述内容
	 * @param resourceID  字符串本地化语言资源ID
	 * @param systemType  子系统编码
	 * @param args        格式化参数
	 * @return 本地化字符串
	 */
	public static String loadKDString(String description, String resourceID, String systemType, Object... args) {
		Lang lang = Lang.get();
		// A null subsystem code skips the lookup and returns the description as is, with args not
		// applied.
		if (systemType == null) {
			return description;
		}
		return PromptWordCacheNew.getPromptWord(description, resourceID, lang, systemType, args);
	}

	/**
	 * 根据语义描述和资源id返回某一项目下多语言字符串
	 * 
	 * @param description
	 * @param resourceID
	 * @param systemType
	 * @return
	 */
	public static LocaleString getLocaleString(String description, String resourceID, String systemType) {
		LocaleString localeString = new LocaleString();

		// Builds one entry per Lang value, keyed by lang.toString(), so every language is looked
		// up even when no translation exists.
		for (Lang lang : Lang.values()) {
			localeString.setItem(lang.toString(), PromptWordCacheNew.getPromptWord(description, resourceID, lang, systemType));
		}

		return localeString;
	}

	/**
	 * 加载语言资源，并根据提供的参数格式化字符串资源
	 *
	 * @param description 语义描述内容
	 * @param resourceID  字符串本地化语言资源ID
	 * @param args        格式化参数
	 * @return 本地化字符串
	 */
	public static String loadResFormat(String description, String resourceID, Object... args) {
		return loadResFormat(description, resourceID, getSubSystemType(), args);
	}

	/**
	 * 加载语言资源，并根据提供的参数格式化字符串资源
	 *
	 * @param description 语义描述内容
	 * @param resourceID  字符串本地化语言资源ID
	 * @param systemType  子系统编码
	 * @param args        格式化参数
	 * @return 本地化字符串
	 */
	public static String loadResFormat(String description, String resourceID, SubSystemType systemType,
			Object... args) {
		// systemType must not be null, since toString() is called on it.
		return loadResFormat(description, resourceID, systemType.toString(), args);
	}

	/**
	 * 加载语言资源，并根据提供的参数格式化字符串资源
	 *
	 * @param description 语义描述内容
	 * @param resourceID  字符串本地化语言资源ID
	 * @param systemType  子系统编码
	 * @param args        格式化参数
	 * @return 本地化字符串
	 */
	public static String loadResFormat(String description, String resourceID, String systemType,
			Object... args) {
		String sResult = loadKDString(description, resourceID, systemType, args);
		// Here args must not be null. Placeholders are 1-based: "%1 of %2" with ("a", "b") gives
		// "a of b".
		int iCount = args.length;
		for (int i = 1; i <= iCount; i++) {
			sResult = sResult.replace("%" + i, String.valueOf(args[i - 1]));// 这里序号从1开始
		}
		return sResult;
	}

	/**
	 * 加载语言资源，并根据提供的参数格式化字符串资源
	 *
	 * @param description 语义描述内容
	 * @param resourceID  字符串本地化语言资源ID
	 * @param sLanguage   语言
	 * @param systemType  子系统编码
	 * @param args        格式化参数
	 * @return 本地化字符串
	 */
	public static String LoadResFormat(String description, String resourceID, String sLanguage,
			SubSystemType systemType, Object... args) {
		// Unlike the overloads above, this one accepts null args and skips the placeholder pass.
		String sResult = PromptWordCacheNew.getPromptWord(description, resourceID, Lang.from(sLanguage),
				systemType.toString(), args);
		if (args != null) {
			int iCount = args.length;
			for (int i = 1; i <= iCount; i++) {
				sResult = sResult.replace("%" + i, String.valueOf(args[i - 1]));// 这里序号从1开始
			}
		}
		return sResult;
	}

}
