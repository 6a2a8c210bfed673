/*
 * Provides FileService operations (upload, download, delete, zipped batch download and preview) by
 * delegating to a FileStorageService that FileStorageSPIFactory caches per service type. The
 * constructor hands the given config to that shared instance, so every FileServiceImpl of the same
 * type works through one storage object. Paths pass through getValidFileName before reaching
 * storage, except in exists, which only checks segments. Upload, delete, the two direct downloads
 * and the extension lookups close the storage service in finally. The stream-returning calls,
 * getTicket, exists and batch download leave it open. Most methods rethrow KDException as is and
 * wrap other failures with an operation-specific error code.
 */
package kd.bos.fileservice.spiimpl;

import com.alibaba.fastjson.JSON;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.fileservice.preview.PreviewServiceFactory;
import kd.bos.fileservice.utils.FileUtil;
import kd.bos.filestorage.spi.FileStorageConfig;
import kd.bos.filestorage.spi.FileStorageService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

public class FileServiceImpl implements FileService {

	private static final String FILESERVICE_AUTH_KEY = "ecivreselif-1210chilove";

	private static final String FILESERVICE_AUTH_VALUE = "<FILESERVICE_AUTH_VALUE>";

	private final static String USER_AGENT = "USER-AGENT";
	private final static String STATUS_CODE = "statusCode";
	private final static String INPUT_STREAM = "inputStream";
	private final static String UTF_8 = "utf-8";
	private final static String ERROR = "error";
	private final static String COOKIE = "Cookie";
	private static final String FAILED = " failed:";
	private static final String DOWNLOAD_FILE = "download file ";
	private static final String FILENAME = ". Filename:";
	private static final String BOS_FILESERVICE_SDK = "bos-fileservice-sdk";

	private String authType;

	private String httpUrlPrefix;

	private boolean isPreviewcacheEnable;
	private String previewUrlPrefix;
	private static Log logger = LogFactory.getLog(FileServiceImpl.class);
	/**
	 * Kept so getMaxUploadSize can answer from the config without calling storage.
	 */
	private FileStorageConfig fileStorageConfig;
	private FileStorageService fileStorageService;
	@Override
	public int getMaxUploadSize() {
		return fileStorageConfig.getMaxUploadSize();
	}

	public FileServiceImpl(FileStorageConfig fileStorageConfig,String fileServiceType,String fileStorageClassName){
		this.fileStorageConfig = fileStorageConfig;
		// The factory returns a cached instance per fileServiceType, so fileStorageClassName only
		// matters on the first call for that type. setConfig then replaces the config seen by
		// every holder of that shared instance.
		this.fileStorageService = FileStorageSPIFactory.getFileStorageService(fileServiceType,fileStorageClassName);
		this.fileStorageService.setConfig(fileStorageConfig);

		this.authType = fileStorageConfig.getAuthType();
		this.httpUrlPrefix = fileStorageConfig.getFileServerHttpUrl();
		this.isPreviewcacheEnable = fileStorageConfig.isPreviewCacheEnable();
		this.previewUrlPrefix =fileStorageConfig.getPreviewUrl();
	}

	/**
	 * 上传文件，路径为文件全路径名，即：文件目录-文件名
	 *
	 * @param fileItem
	 * @return 文件url
	 */
	@Override
	public String upload(FileItem fileItem) {
		// Passes null headers and autoCloseHttpClient true, so the storage service is closed after
		// this single upload.
		return upload(fileItem,null,true);
	}

	/**
	 * Normalises the path, streams the item's content to storage and returns the storage URL.
	 * autoCloseHttpClient decides whether the finally block closes the storage service. The item
	 * itself is closed whether the upload succeeds or fails.
	 */
	private String upload(FileItem fileItem,Map<String,String> headers,boolean autoCloseHttpClient) {
		try {
			String path = getValidFileName(fileItem.getPath());
			String url =fileStorageService.upload(fileItem.getInputStream(),path,fileItem.getFileName(),fileItem.isCreateNewFileWhenExists(),headers);
			fileItem.close();
			return url;
		} catch (KDException e) {
			logger.error("upload file " + fileItem.getPath() + FAILED + e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			// Any other failure, including the IllegalArgumentException for a ".." path segment,
			// is logged and rethrown as uploadFailed.
			logger.error("upload file " + fileItem.getPath() + FAILED + e.getMessage(), e);
			throw new KDException(e, BosErrorCode.uploadFailed, "upload " + fileItem.getPath() + " failed.");
		} finally {
			fileItem.close();
			if(autoCloseHttpClient){
				closeFileStorageService();
			}
		}
	}

	private void closeFileStorageService() {
		try {
			this.fileStorageService.close();
		}catch (Exception ex){
			logger.error(ex);
		}
	}

	/**
	 * 上传多个文件，路径为文件全路径名，即：文件目录-文件名
	 *
	 * @param fileItems
	 * @return 文件url列表
	 */
	@Override
	public List<String> upload(FileItem[] fileItems) {
		// Uploads the items in order and collects their URLs; fileItems must not be null. Because
		// the single-item upload turns every failure into a KDException, any failed item triggers
		// the rollback below. For example, with three items and a failure on the third, the first
		// two URLs are deleted before the exception is rethrown. A failed delete is logged and the
		// remaining deletes still run.
		List<String> list = new ArrayList<>(fileItems.length);
		try {
			for (FileItem item : fileItems) {
				String url = upload(item);
				list.add(url);
			}
		} catch (KDException e) {
			for(String url:list){
				try {
					delete(url);
				} catch (KDException e2) {
					logger.error(e.getMessage(), e);
					logger.error("Fail delete url when post error." , e2);
				}
			}
			throw e;
		} finally {
			closeFileStorageService();
		}

		return list;
	}

	/**
	 * 根据Url下载文件
	 *
	 * @param path
	 * @param out
	 */
	@Override
	public void download(String path, OutputStream out,String userAgent) {
		// Normalises the path and lets storage write the file into out; the caller supplies and
		// owns out.
		try {
			path = getValidFileName(path);
			fileStorageService.download(path,out,userAgent);
		} catch (KDException e) {
			logger.error(DOWNLOAD_FILE + path + FAILED + e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			logger.error(DOWNLOAD_FILE + path + FAILED + e.getMessage(), e);
			throw new KDException(e, BosErrorCode.downloadFailed, ERROR + "-" + e.getMessage() + FILENAME + path);
		} finally {
			closeFileStorageService();
		}
	}

	@Override
	public void download(String path, HttpServletResponse servletResponse,String userAgent) {
		try {
			path = getValidFileName(path);
			OutputStream outputStream = servletResponse.getOutputStream();
			fileStorageService.download(path,outputStream,userAgent);
			// Status 200 is set only after storage returns without throwing.
			servletResponse.setStatus(200);
		} catch (KDException e) {
			logger.error(DOWNLOAD_FILE + path + FAILED + e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			logger.error(DOWNLOAD_FILE + path + FAILED + e.getMessage(), e);
			throw new KDException(e, BosErrorCode.downloadFailed, ERROR + "-" + e.getMessage() + FILENAME + path);
			} finally {
			closeFileStorageService();
		}
	}

	@Override
	public Map<String, Object> download(String url,String userAgent, String ext) {
		// Returns a map holding the open stream under "inputStream" and statusCode 200. For ext
		// "txt" (any case) the map also holds the detected charset under the CHARSET parameter
		// name. The storage service is not closed here, and the caller owns the stream.
		try {
			Map<String, Object> result = new HashMap<>();
			url = getValidFileName(url);
			InputStream inputStream = fileStorageService.getInputStream(url,userAgent);
			// 这里不能关闭流,业务关闭,markSupported为false的有问题
			if ("txt".equalsIgnoreCase(ext)) {
				BufferedInputStream bfIn = new BufferedInputStream(inputStream);
				// The mark sits at the first byte, so the reset after charset detection gives the
				// caller a stream that starts again at the beginning, including the bytes the
				// detector read.
				bfIn.mark(0);
				String fileCharset = FileUtil.getFilecharset(bfIn);
				result.put(PreviewParams.CHARSET.getEnumName(), fileCharset);
				bfIn.reset();
				result.put(INPUT_STREAM, bfIn);
			} else {
				result.put(INPUT_STREAM, inputStream);
			}
			result.put(STATUS_CODE, 200);
			return result;
		} catch (KDException e) {
			logger.error(DOWNLOAD_FILE + url + FAILED + e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			logger.error(DOWNLOAD_FILE + url + FAILED + e.getMessage(), e);
			throw new KDException(e, BosErrorCode.downloadFailed, ERROR + "-" + e.getMessage() + FILENAME + url);
		}
	}

	@Override public InputStream download(String path, Map<String, String> header, Map<String, String> resHeader) {
		// ext is taken from the raw path before normalisation: "docs/a.TXT" gives "TXT", and a
		// path without a dot yields the whole path. A null path throws NullPointerException here,
		// outside the try.
		String ext = path.substring(path.lastIndexOf('.') + 1);
		try {
			// The storage call's second argument is this fixed browser user-agent string, unless
			// header is non-empty. In that case the whole header map is sent as JSON instead.
			String headerStr = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/87.0.4280.88 Safari/537.36";
			if (header != null && header.size() != 0) {
				headerStr = JSON.toJSONString(header);
			}
			path = getValidFileName(path);
			InputStream inputStream = this.fileStorageService.getInputStream(path, headerStr);
			// 这里不能关闭流,业务关闭,markSupported为false的有问题
			InputStream tempIn;
			// Only txt streams that lack mark support are wrapped, so a returned txt stream always
			// supports mark and reset.
			if ("txt".equalsIgnoreCase(ext) && !inputStream.markSupported()) {
				tempIn = new BufferedInputStream(inputStream);
			} else {
				tempIn = inputStream;
			}
			return tempIn;
		} catch (KDException e) {
			logger.error(DOWNLOAD_FILE + path + FAILED + e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			logger.error(DOWNLOAD_FILE + path + FAILED + e.getMessage(), e);
			throw new KDException(e, BosErrorCode.downloadFailed, ERROR + "-" + e.getMessage() + FILENAME + path);
		}
	}

	@Override
	public InputStream getInputStream(String path) {
		// Like the header-based download, but it sends a null second argument and does no txt
		// wrapping; the caller must close the returned stream.
		try {
			path = getValidFileName(path);
			return fileStorageService.getInputStream(path,null);
		} catch (KDException e) {
			logger.error(DOWNLOAD_FILE + path + FAILED + e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			logger.error(DOWNLOAD_FILE + path + FAILED + e.getMessage(), e);
			throw new KDException(e, BosErrorCode.downloadFailed, ERROR + "-" + e.getMessage() + FILENAME + path);
		}
	}

	/**
	 * 删除URL文件
	 *
	 * @param path: url
	 */
	@Override
	public void delete(String path) {
		// Normalises the path and deletes it. This is also what the batch-upload rollback calls,
		// and there each failure is logged rather than rethrown.
		try {
			path = getValidFileName(path);
			fileStorageService.delete(path);
		} catch (KDException e) {
			logger.error("delete file " + path + FAILED + e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			logger.error("delete file " + path + FAILED + e.getMessage(), e);
			throw new KDException(e, BosErrorCode.deleteFailed, ERROR + "-" + e.getMessage() + FILENAME + path);
		} finally {
			closeFileStorageService();
		}
	}

	/**
	 * 批量文件下载
	 */
	@Override
	public void batchDownload(BatchDownloadRequest request, OutputStream out, String userAgent) {
		// Writes one zip archive to out, with loose files at the archive root first and then each
		// directory tree. The first failing file aborts the batch, and entries already written
		// stay in the output. zout is closed in finally either way.
		ZipOutputStream zout = null;
		try {
			zout = new ZipOutputStream(out);
			// 处理中文名称的文件件
			zout.setEncoding("gbk");
			// 处理文件
			filesZip(request.getFiles(), zout, userAgent, "");
			// 处理文件夹
			DirsZip(request.getDirs(), zout, userAgent, "");
		}catch (Exception e){
			throw e;
		} finally {
			if (zout != null) {
				try {
					zout.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
		}
	}

	/**
	 * 批量文件下载
	 */
	@Override
	public void batchDownload(BatchDownloadRequest request, HttpServletResponse servletResponse,String userAgent) {
		// Takes the servlet output stream and delegates to the stream-based batchDownload. An
		// IOException from getOutputStream becomes downloadFailed, and out is closed in finally.
		OutputStream out =  null;
		try {
			out =  servletResponse.getOutputStream();
			batchDownload(request, out,userAgent);
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.downloadFailed);
		}finally{
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
		}
	}

	@Override
	public List<String> getForbiddenExtensions() {
		try {
			// Non-KDException failures are wrapped as downloadFailed here but as
			// uploadExtentionNotAllowed in getAllowExtensions below.
			return fileStorageService.getForbiddenExtensions();
		} catch (KDException e){
			throw e;
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.downloadFailed);
		}finally {
			closeFileStorageService();
		}
	}

	@Override
	public List<String> getAllowExtensions() {
		try {
			return fileStorageService.getAllowExtensions();
		} catch (KDException e){
			throw e;
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.uploadExtentionNotAllowed);
		}
		finally {
			closeFileStorageService();
		}
	}

	/**
	 * 压缩文件
	 *
	 * @param files
	 * @param out
	 */
	private void filesZip(BatchDownloadRequest.File[] files, ZipOutputStream out, String userAgent, String path) {
		// A null array or a null element is skipped. Each remaining file becomes one entry under
		// path, where "" means the archive root.
		if (files != null) {
			for (BatchDownloadRequest.File file : files) {
				if (file != null) {
					simpleFileZip(file, out, userAgent, path);
				}
			}
		}
	}

	/**
	 * 压缩文件夹
	 *
	 * @param dirs
	 * @param out
	 */
	private void DirsZip(BatchDownloadRequest.Dir[] dirs, ZipOutputStream out, String userAgent, String path) {
		// Recurses through simpleDirZip, so the nesting depth follows the request's directory
		// tree.
		if (dirs != null) {
			for (BatchDownloadRequest.Dir dir : dirs) {
				simpleDirZip(dir, out, userAgent, path);
			}
		}
	}

	/**
	 * 批量操作,压缩单个dir
	 *
	 * @param dir
	 * @param out
	 */
	private void simpleDirZip(BatchDownloadRequest.Dir dir, ZipOutputStream out, String userAgent, String path) {
		// The child path joins the parent with "/": parent "" and dir "a" give "a", and parent "a"
		// with dir "b" gives "a/b". A directory's own files are zipped before its subdirectories.
		// A directory with no files anywhere below it produces no entry at all.
		String dirname = dir.getName();
		// 先处理当前Dir中的file
		filesZip(dir.getFiles(), out, userAgent, "".equals(path) ? dirname : (path + "/" + dirname));
		// 再处理当前Dir中的dir
		DirsZip(dir.getDirs(), out, userAgent, "".equals(path) ? dirname : (path + "/" + dirname));
	}

	/**
	 * 批量操作,压缩单个file
	 *
	 * @param file
	 * @param out
	 */
	private void simpleFileZip(BatchDownloadRequest.File file, ZipOutputStream out, String userAgent, String path) {

		String entryName = file.getName();
		String url = file.getUrl();
		// This runs outside the try, so an invalid URL's IllegalArgumentException escapes
		// unwrapped. Failures while reading or zipping become downloadFailed and stop the whole
		// batch.
		url = getValidFileName(url);
		InputStream in = null;
		try {
			in = fileStorageService.getInputStream(url,userAgent);
			doZip(in, out, path, entryName);
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.downloadFailed, url + "error");
		} finally {
			if (in!=null) {
				try {
					in.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
		}
	}

	/**
	 * Entry names are dir + "/" + name, for example "docs" and "x.pdf" give "docs/x.pdf". Each 8
	 * KB chunk is flushed. Closing bufferedIn also closes in, which the caller closes again.
	 */
	private void doZip(InputStream in, ZipOutputStream out, String dir, String entryName) throws IOException {
		if (!"".equals(dir)) {
			entryName = dir + "/" + entryName;
		}
		ZipEntry entry = new ZipEntry(entryName);
		out.putNextEntry(entry);
		int len = 0;
		byte[] buffer = new byte[8 * 1024];
		BufferedInputStream bufferedIn = new BufferedInputStream(in);
		while ((len = bufferedIn.read(buffer)) > 0) {
			out.write(buffer, 0, len);
			out.flush();
		}
		out.closeEntry();
		bufferedIn.close();
	}

	/**
	 * Removes every space, turns each "//" into "/", then rejects ".." segments; for example "a//b
	 * c.txt" becomes "a/bc.txt". The replacement is a single pass, so "a///b" becomes "a//b". A
	 * null name throws NullPointerException.
	 */
	public static String getValidFileName(String name) {
		if (name.contains(" ")) {
			name = name.replace(" ", "");
        }
		if (name.contains("//")) {
			name = name.replace("//", "/");
        }
		checkPathSegments(name);
        return name;
    }

	/**
	 * Splits on both "/" and "\" and rejects only a segment that is exactly "..". So "a/../b" and
	 * "a\..\b" throw IllegalArgumentException, while "a/..b" passes.
	 */
	private static void checkPathSegments(String name) {
		for (String segment : name.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				throw new IllegalArgumentException("invalid path: " + name);
			}
		}
	}

	@Override
	public String getTicket(){
		try {
			// The storage service is left open. Non-KDException failures become downloadFailed.
			return fileStorageService.getTicket();
		} catch (KDException e){
			throw e;
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.downloadFailed);
		}
	}

	@Override
	public boolean exists(String path) {
		try {
			// Only the segment check runs, so spaces and "//" are kept. Any exception, including a
			// KDException or the IllegalArgumentException from checkPathSegments, is wrapped as
			// downloadFailed.
			checkPathSegments(path);
			return this.fileStorageService.exists(path);
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.downloadFailed, String
					.format("call FileServiceImpl#exist err found, path: %s",
							path));
		}
	}

	@Override
	public String compressPicUpload(FileItem fileItem, long capacity) {
		// Delegates to the single-item upload, which also closes the storage service.
		return FileServiceImpl.this.upload(fileItem);
	}

	@Override
	public Map<String, Object> preview(String fileName, String path,String userAgent) {
		// Each preview method gets a preview service from PreviewServiceFactory, passing this
		// instance, and forwards its arguments unchanged.
		return PreviewServiceFactory.getPreviewService(this).preview(fileName, path,userAgent);
	}

	@Override
	public void removePreview(String id) {
		PreviewServiceFactory.getPreviewService(this).removePreview(id);
	}

	@Override
	public Map<String, Object> previewFromCache(String fileName, String path,String userAgent,InputStream cacheIn) {
		return PreviewServiceFactory.getPreviewService(this).previewFromCache(fileName, path,userAgent,cacheIn);
	}

	@Override
	public Map<String, Object> previewWPS(String fileName, String path,String userAgent, Map<String, String> config) {
		return PreviewServiceFactory.getPreviewService(this).previewWPS(fileName, path,userAgent,config);
	}

	@Override
	public Map<String, Object> previewFromCacheWPS(String fileName, String path,String userAgent,InputStream cacheIn, Map<String, String> config) {
		return PreviewServiceFactory.getPreviewService(this).previewFromCacheWPS(fileName, path,userAgent,cacheIn,config);
	}

	@Override
	public void deletePreviewCacheWps(String id, Map<String, String> config) {
		PreviewServiceFactory.getPreviewService(this).deletePreviewCacheWps(id, config);
	}

	@Override
	public void deletePreviewWps(String path, Map<String, String> config) {
		PreviewServiceFactory.getPreviewService(this).deletePreviewWps(path, config);
	}
}
