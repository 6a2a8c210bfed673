/*
 * Keeps key-value sets on the local file system, one folder per id and one file per key. create
 * writes an expiry marker before returning a writer; open reads that marker first and deletes
 * expired sets; get() lazily builds one shared instance.
 */
package kd.bos.algo.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import kd.bos.algo.config.AlgoConfiguration;

/**
 * The "file" KV storage: a set is a folder under algo.io.tmp.dirs/kvcache, a value a file in it
 * (written to a temporary name, then moved in place). A set past its timeout counts as absent and
 * is deleted when opened.
 */
public class FileKVStorage implements KVStorage {

	public static final String NAME = "file";

	/**
	 * Marker holding the expiry as epoch millis; without it, open treats the set as absent.
	 */
	private static final String EXPIRE = ".expire";

	private static volatile FileKVStorage instance;

	private final Path root;

	public FileKVStorage(Path root) {
		this.root = root;
	}

	public static FileKVStorage get() {
		if (instance == null) {
			synchronized (FileKVStorage.class) {
				if (instance == null) {
					// Only the first comma-separated entry is used, so "/a, /b" roots the storage
					// at /a/kvcache.
					String dir = AlgoConfiguration.IO_TMP_DIRS.getString().split(",")[0].trim();
					instance = new FileKVStorage(new File(dir, "kvcache").toPath());
				}
			}
		}
		return instance;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public KVWriter create(String id, long timeout) throws IOException {
		Path dir = dir(id);
		Files.createDirectories(dir);
		// The expiry is absolute: with a 60000 ms timeout, open returns null and deletes the set
		// once a minute has passed.
		put(dir, EXPIRE, String.valueOf(System.currentTimeMillis() + timeout).getBytes());
		return new KVWriter() {
			@Override
			public void put(String key, byte[] value) throws IOException {
				FileKVStorage.put(dir, key, value);
			}

			@Override
			public void flush() {
				// every put is on disk already
			}
		};
	}

	@Override
	public KVReader open(String id) throws IOException {
		Path dir = dir(id);
		Path expire = dir.resolve(EXPIRE);
		if (!Files.exists(expire)) {
			return null;
		}
		if (Long.parseLong(new String(Files.readAllBytes(expire)).trim()) < System.currentTimeMillis()) {
			delete(id);
			return null;
		}
		return key -> {
			Path p = dir.resolve(key);
			return Files.exists(p) ? Files.readAllBytes(p) : null;
		};
	}

	@Override
	public void delete(String id) throws IOException {
		Path dir = dir(id);
		if (Files.exists(dir)) {
			try (Stream<Path> paths = Files.walk(dir)) {
				for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
					Files.deleteIfExists(p);
				}
			}
		}
	}

	private Path dir(String id) {
		// Rejects ids like "../x", "a/b" or the empty id, which would resolve outside the root or
		// onto the root itself.
		if (id.isEmpty() || id.contains("/") || id.contains("\\") || id.startsWith(".")) {
			throw new IllegalArgumentException("Illegal cache id: " + id);
		}
		return root.resolve(id);
	}

	private static void put(Path dir, String key, byte[] value) throws IOException {
		// The temp file sits in the same folder as the target, so the move can be atomic: a reader
		// sees the old value or the new one, never a partial one.
		Path tmp = Files.createTempFile(dir, key, ".tmp");
		Files.write(tmp, value);
		Files.move(tmp, dir.resolve(key), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}
}
