/*
 * Serves Excel online preview pages from Redis. For URLs containing /excelpreview/, doFilter
 * splits off an id and a file name and picks a content type by extension. It reads the bytes
 * stored under the id and gets that file's stream from them through ZipOptUtils. HTML pages are
 * also watermarked when an image is stored under the id plus "watermark". writeResponse sends the
 * result, and any failure is answered with a JSON error body.
 */
package kd.bos.excelpreview;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.excelpreview.storage.ExcelPreviewStorageFactory;
import kd.bos.excelpreview.utils.ZipOptUtils;
import kd.bos.exception.KDException;
import kd.bos.fileservice.utils.WatermarkUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class ExcelPreviewFilter implements Filter {
	/**
	 * Must match the path segment that ExcelPreviewServiceImpl puts into the preview URLs it
	 * returns.
	 */
	private static final String EXCELPREVIEWROOTPATH = "/excelpreview/";
	private static final String WATERMARK = "watermark";
	private static final Log log = LogFactory.getLog(ExcelPreviewFilter.class);
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse rep = (HttpServletResponse) response;
		String url = req.getRequestURL().toString();
		if(StringUtils.isNotEmpty( url) && url.contains(EXCELPREVIEWROOTPATH)){
			// 此处只需要处理excel在线预览html相关路径的访问
			InputStream html;
			ByteArrayOutputStream watered;
			InputStream waterIcon;
			String contentTypeStr ="";
			try {
				String[] urlParts = url.split(EXCELPREVIEWROOTPATH);
				if(urlParts.length > 1 ){
					String previewPath = urlParts[1];
					// If previewPath has no slash, firstIndex is -1 and fileName is the whole
					// segment. substring(0, -1) for id then throws, so the request ends in the
					// JSON error.
					int firstIndex = previewPath.indexOf('/');
					String fileName = previewPath.substring(firstIndex+1,previewPath.length());
					if(fileName.contains("&")){
						fileName = fileName.substring(0,fileName.indexOf('&'));
					}
					String id = previewPath.substring(0,firstIndex);
					// Extensions other than these leave the content type empty.
					if(fileName.endsWith(".js")){
						contentTypeStr = "text/javascript";
					}else if(fileName.endsWith(".css")){
						contentTypeStr = "text/css";
					}else if(fileName.endsWith(".html")){
						// html页面按gb2312编码输出
						contentTypeStr = "text/html; charset=gb2312";
					} else if(fileName.endsWith(".htm")){
						// html页面按gb2312编码输出
						contentTypeStr = "text/html; charset=gb2312";
					}

					html = ExcelPreviewStorageFactory.getRedisStorage().getInputStream(id);
					html = ZipOptUtils.getInputStreamByFilePath(html, Charset.forName("utf-8"), fileName);

					// html文件加水印
					if(fileName.endsWith(".html") || fileName.endsWith(".htm")) {
						waterIcon = null;
						// A missing watermark key makes getInputStream throw, which is logged and
						// only skips the watermark. An empty stored value returns null and is
						// skipped the same way.
						try {
							waterIcon = ExcelPreviewStorageFactory.getRedisStorage().getInputStream(id + WATERMARK);
						}catch(KDException e){
							// 此处忽略异常，获取不到水印不影响在线预览页面的正常访问
							log.warn("this time do not print watermark", e);
						}
						if(waterIcon != null) {
							watered = new ByteArrayOutputStream();
							WatermarkUtil.htmlWatermark(watered, html, "gb2312", waterIcon);
							// If the watermarking wrote no bytes, the unwatermarked stream is
							// kept.
							if (watered.size() > 0) {
								html = new ByteArrayInputStream(watered.toByteArray());
							}
						}
					}
					writeResponse(rep, contentTypeStr, html);
				}
			}catch (Exception e) {
				log.error(e);
				contentTypeStr = "application/json; charset=utf-8";
				Map<String,Object> result = new HashMap<>();
				result.put("status", "error");
				result.put("description", "excel preview failed");
				writeResponse(rep, contentTypeStr, new ByteArrayInputStream(JSONUtils.toString(result).getBytes()));
			}
		}
	}

	/**
	 * Sets Content-Type and copies inputStream to the response in 8 KB chunks. A null stream
	 * writes nothing, copy errors are only logged, and both streams are closed in every case.
	 */
	private void writeResponse(HttpServletResponse rep, String contentTypeStr,
			InputStream inputStream) throws IOException {
		ServletOutputStream stream = null;
		try{
			if (inputStream != null) {
				// 设置响应类型及编码
				rep.setHeader("Content-Type", contentTypeStr);
				stream = rep.getOutputStream();
				byte[] buffer = new byte[8192];
				int len = 0;
				while ((len = inputStream.read(buffer)) > 0) {
					stream.write(buffer, 0, len);
				}
			}
		}catch(Exception e){
			log.error(e);
		}finally {
			if (inputStream != null) {
				inputStream.close();
			}
			if (stream != null) {
				stream.close();
			}
		}
	}


	@Override
	public void destroy() {
	}
}
