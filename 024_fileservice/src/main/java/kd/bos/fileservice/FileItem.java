/*
 * Holds one uploaded file: its name, target path, content stream and optional app and file ids,
 * plus any temporary files created while it was parsed. Calling close releases the stream and then
 * removes those temporary files, so it should be the last call made on an item.
 */
package kd.bos.fileservice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.FileUtils;

/**
 * 文件项模型，请勿擅自修改
 *
 */
public class FileItem {

	private static Log logger = LogFactory.getLog(FileItem.class);

	private String appId;
	private String fId;
	private String fileName;
	private String path;
	/**
	 * Content stream; stays null when the parsed request carried no file part.
	 */
	private InputStream in;
	/**
	 * Temporary files that close deletes; null when none were recorded.
	 */
	private File[] tempFiles;
	private boolean createNewFileWhenExists = false;

	public void close() {
		if (in != null) {
			try {
				in.close();
			}
			catch (IOException e) {
				logger.error(e);
			}
		}
		// Runs even if closing the stream failed, because that IOException is only logged.
		deleteTempFiles();
	}

	private void deleteTempFiles() {
		if (tempFiles != null) {
			for (File temp : tempFiles)
				if (!temp.delete())
					logger.warn("删除文件失败！文件路径:" +
							FileUtils.checkFileUrl(temp.getAbsolutePath()));
		}
	}

	public FileItem(String fileName, String path, InputStream in) {
		this.fileName = fileName;
		this.path = path;
		this.in = in;
	}

	public void setTempFiles(File[] tempFiles) {
		this.tempFiles = tempFiles;
	}

	public InputStream getInputStream() {
		return in;
	}

	public String getFileName() {
		return fileName;
	}

	public String getPath() {
		return path;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isCreateNewFileWhenExists() {
		return createNewFileWhenExists;
	}

	public void setCreateNewFileWhenExists(boolean createNewFileWhenExists) {
		this.createNewFileWhenExists = createNewFileWhenExists;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getFId() {
		return fId;
	}

	public void setFId(String fId) {
		this.fId = fId;
	}
}
