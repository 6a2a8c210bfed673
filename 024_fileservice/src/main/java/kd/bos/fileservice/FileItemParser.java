/*
 * Turns a multipart HTTP upload into a single FileItem using Apache Commons FileUpload. Parts are
 * buffered by a disk-backed factory in a temp directory that is created on demand. The form fields
 * url, createNewFileWhenExists, appId and fId are copied onto the item, and the file part supplies
 * its stream and name. Disk files backing the parts are attached to the item so that its close
 * deletes them.
 */
package kd.bos.fileservice;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * 文件项解析类，请勿擅自修改
 */
public class FileItemParser {

	private static Log logger = LogFactory.getLog(FileItemParser.class);

	private static String uploadTempDir;

	static {
		// Default repository: the JVM temp directory plus /ierpupload, resolved once at class
		// load.
		uploadTempDir = System.getProperty("java.io.tmpdir") + "/ierpupload";
	}

	public static FileItem parseHttpRequest(HttpServletRequest request) {
		return parseHttpRequest(request, uploadTempDir);
	}

	public static FileItem parseHttpRequest(HttpServletRequest request, String uploadTempDir) {
		DiskFileItemFactory factory = new DiskFileItemFactory();
		// Parts up to 100 * 1024 = 102400 bytes stay in memory; larger ones are written into the
		// repository directory.
		factory.setSizeThreshold(100 * 1024);
		Path tempDir = Paths.get(uploadTempDir);
		if (!tempDir.toFile().exists()) {
			try {
				Files.createDirectories(tempDir);
			}
			catch (Exception ex) {
				logger.error("createDirectories error", ex);
				throw new KDException(ex, BosErrorCode.createDirectoryFailed,
						new Object[] { "can't create directory, path:'" + uploadTempDir + "'" });
			}
		}

		factory.setRepository(tempDir.toFile());
		ServletFileUpload upload = new ServletFileUpload(factory);
		List<File> tempFiles = new ArrayList<File>();
		try {
			List<org.apache.commons.fileupload.FileItem> fileItems = upload.parseRequest(request);
			String appId = null;
			String fId = null;
			String fileName = null;
			String url = null;
			String createNewFileWhenExistsStr = null;
			InputStream in = null;
			for (org.apache.commons.fileupload.FileItem fileItem : fileItems) {
				if (fileItem instanceof DiskFileItem) {
					File tempfile = ((DiskFileItem) fileItem).getStoreLocation();
					// In-memory parts have no file on disk, so only store locations that exist are
					// collected for later deletion.
					if (tempfile != null && tempfile.exists())
						tempFiles.add(tempfile);
				}
				if (fileItem.isFormField()) {
					String name = fileItem.getFieldName();
					if (name.equals("url"))
						url = fileItem.getString("UTF-8");
					else if (name.equals("createNewFileWhenExists"))
						createNewFileWhenExistsStr = fileItem.getString("UTF-8").trim();
					else if (name.equals("appId"))
						appId = fileItem.getString("UTF-8");
					else if (name.equals("fId"))
						fId = fileItem.getString("UTF-8");
				}
				else {
					// If several file parts arrive, the earlier stream is closed and the last part
					// wins.
					if (in != null)
						in.close();
					in = fileItem.getInputStream();
					fileName = fileItem.getName();
					// Backslashes become slashes and only the text after the last slash is kept,
					// so a name sent as C:\docs\a.txt ends up as a.txt.
					fileName = fileName.replaceAll("\\\\", "/");
					int index = -1;
					if ((index = fileName.lastIndexOf('/')) != -1)
						fileName = fileName.substring(index + 1);
				}
			}
			FileItem fileItem = new FileItem(fileName, url, in);
			if (!tempFiles.isEmpty())
				fileItem.setTempFiles(tempFiles.toArray(new File[tempFiles.size()]));
			if (createNewFileWhenExistsStr != null)
				fileItem.setCreateNewFileWhenExists(Boolean.parseBoolean(createNewFileWhenExistsStr));
			if (!StringUtils.isBlank(appId))
				fileItem.setAppId(appId);
			if (!StringUtils.isBlank(fId))
				fileItem.setFId(fId);
			return fileItem;
		}
		catch (Exception e) {
			// Parsing and stream failures are rethrown as an upload error; directory creation
			// failures above carry their own code.
			throw new KDException(e, BosErrorCode.uploadFailed, new Object[] { "parse HttpRequest FileItem error." });
		}
	}

}
