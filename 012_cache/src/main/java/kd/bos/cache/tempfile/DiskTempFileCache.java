package kd.bos.cache.tempfile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import kd.bos.cache.TempFileCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Temp files on this node's disk, in the folder tempfile.dir (default: the JVM's temp folder's
 * kd-tempfile). A file's modification time is set to when it expires; an expired file is deleted
 * when next asked for.
 */
public class DiskTempFileCache implements TempFileCache {

	private File file(String id) {
		File dir = new File(System.getProperty("tempfile.dir", System.getProperty("java.io.tmpdir") + "/kd-tempfile"));
		dir.mkdirs();
		return new File(dir, new File(id).getName());
	}

	@Override
	public String put(InputStream in, int timeoutSeconds) {
		String id = "tempfile-" + UUID.randomUUID();
		File file = file(id);
		try {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.bOS, "temp file " + file + " cannot be written");
		}
		file.setLastModified(System.currentTimeMillis() + timeoutSeconds * 1000L);
		return id;
	}

	@Override
	public InputStream getInputStream(String id) {
		if (!exists(id)) {
			return null;
		}
		try {
			return new ByteArrayInputStream(Files.readAllBytes(file(id).toPath()));
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.bOS, "temp file " + id + " cannot be read");
		}
	}

	@Override
	public boolean exists(String id) {
		File file = file(id);
		if (file.exists() && file.lastModified() < System.currentTimeMillis()) {
			file.delete();
		}
		return file.exists();
	}

	@Override
	public void remove(String id) {
		file(id).delete();
	}
}
