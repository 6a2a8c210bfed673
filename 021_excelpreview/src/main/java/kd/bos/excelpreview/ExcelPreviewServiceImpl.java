/*
 * Stores an Excel preview's bytes, and an optional watermark image, in Redis through
 * ExcelPreviewStorageFactory. It also builds the URL that ExcelPreviewFilter later serves from
 * them. preview must run before the URL is used. The watermark is stored under the same id with
 * "watermark" appended, and both entries expire after TIMEOUT.
 */
package kd.bos.excelpreview;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import kd.bos.excelpreview.storage.ExcelPreviewStorageFactory;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.excelpreview.ExcelPreview;
import kd.bos.url.UrlService;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

/**
 * excel在线预览接口，将预览文件的二进制流存入redis并返回预览地址。
 *
 */
public class ExcelPreviewServiceImpl implements ExcelPreview {
	private static final String STATUS = "status";
	/**
	 * 7200 seconds; after that the filter can no longer find the preview or its watermark.
	 */
	private static final int TIMEOUT = 2 * 60 * 60;// 过期时间2小时
	private static final String EXCELPREVIEWROOTPATH = "/excelpreview/";
	private static final String WATERMARK = "watermark";
	/**
	 * 将预览文件的二进制流存入redis，并生成预览地址
	 * @param id
	 * @param in
	 * @return 预览信息( status、url、id)
	 */
	@Override
	public Map<String, Object> preview(String id, InputStream in) {
		Map<String,Object> result = new HashMap<>();
		String basePath = UrlService.getDomainContextUrl();
		// A missing id or domain URL, like any storage failure below, is reported through status
		// and description in the returned map, not thrown.
		if(StringUtils.isEmpty(id) || StringUtils.isEmpty(basePath)){
			result.put(STATUS,"error");
			result.put("description", "param can not be null!"+ "+ id="+id+",basePath="+basePath);
			return result;
		}

		try{
			if(basePath.endsWith("/")){
				basePath = basePath.substring(0,basePath.length()-1);
			}
			// 将此次预览的二进制流存入redis
			ExcelPreviewStorageFactory.getRedisStorage().storage(id, in, TIMEOUT);
			String fileName = id + ".html";
			String filePath = basePath + EXCELPREVIEWROOTPATH + id + "/" + fileName;
			result.put("url", filePath);
			result.put(STATUS, "success");
			result.put("id", id);
		}catch(Exception e){
			result.put(STATUS, "error");
			result.put("description", ExceptionUtils.getExceptionStackTraceMessage(e));
		}
		return result;
	}

	/**
	 * 根据id删除存入到redis的excel预览二进制信息
	 * @param id
	 */
	@Override
	public void remove(String id) {
		// Unlike preview, an empty id here throws a KDException.
		if(StringUtils.isEmpty(id)){
			throw new KDException(BosErrorCode.previewFailed, "param(id) can not be null!"+ "+ id="+id);
		}
		ExcelPreviewStorageFactory.getRedisStorage().remove(id);
	}

	/**
	 * 将水印图片文件的二进制信息存入到缓存
	 *
	 * @param id
	 * @param iconStream
	 */
	@Override
	public void addWartermarkData(String id, InputStream iconStream) {
		// A null stream stores nothing, so the filter shows the page without a watermark.
		if(iconStream != null) {
			// 将水印图片文件流存入redis
			ExcelPreviewStorageFactory.getRedisStorage().storage(id + WATERMARK, iconStream, TIMEOUT);
		}
	}
}
